/*
 * Base for character large-object attributes stored in a CLOB(2k) column, with a maximum length of
 * 2048 characters kept in a field that subclasses can change. Writes accept only Strings. Reads
 * turn a java.sql.Clob into a String by draining its character stream and pass Strings through
 * unchanged. Ordering on the column is allowed only when the configuration's isDomino() check
 * holds.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.DBNamesGenerator;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public abstract class CLOBHandler extends SimpleDBTypeBase implements IObjectClosure
{

    public final static String BASE_DB_TYPE = "CLOB";
    private final static String DB_TYPE = BASE_DB_TYPE + "(2k)";

    /**
     * Reported through maxLength(); it is separate from the DB_TYPE string, so changing one does
     * not change the other.
     */
    protected int mNumberOfChars = 2048;

    /**
     * Package-private, so only classes in this package can create these handlers.
     */
    CLOBHandler(String pAttributeName)
    {
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
    }

    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException
    {
        super.getRs2BusinessObject(pBusinessObject, pRs, this);
    }

    public Object convertFromBusinessObject(Object pObject)
    {
        // Anything other than null or a String, such as a byte array, is rejected with a localized
        // error that names the value's class.
        if (pObject == null)
            return null;
        else if (pObject instanceof String)
            return pObject;
        else
            throw new ServicesPlatformException(Messages.CLOBHandler_CLFNI0017E_OnlyStringSupported, new Object[]{pObject.getClass().getName()});
    }

    public Object convertToBusinessObject(Object pObject) throws FreedomException
    {
        if (null != pObject)
        {
            // Convert a clob into a String
            if (pObject instanceof String)
                return pObject;

            Reader reader = null;
            try
            {
                // An input that is neither a String nor a Clob fails this cast with
                // ClassCastException.
                reader = ((Clob) pObject).getCharacterStream();
            }
            catch (SQLException ex)
            {
                throw new ServicesPlatformException(ex);
            }
            StringBuffer sb = new StringBuffer();
            // Reads in chunks of 2048 characters until read returns -1, appending only the len
            // characters actually filled on each pass.
            char[] ch = new char[2048];
            int len = 0;
            try
            {
                while ((len = reader.read(ch)) != -1)
                    sb.append(ch, 0, len);
            }
            catch (IOException ex)
            {
                throw new ServicesPlatformException(ex);
            }
            return sb.toString();
        }
        return null;
    }

    public int maxLength()
    {
        return mNumberOfChars;
    }

    public String generateOrderByFragment()
    {
        // In every other configuration this throws NotImplementedException, so callers must not
        // ask to order by a CLOB column there.
        if (!RootModelImpl.sConfig.isDomino())
            throw new NotImplementedException();

        return super.generateOrderByFragment();
    }

}
