package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.datastore.model.IRoleSelectContext;
import com.ibm.freedom.FreedomException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used to hold selectData calls to generate the xml required to identify the individual roles and their members
 * for a particular PSO.
 * 
 * we assume 1 roledata per role.member e.g. 
 *<roleDatas>
 *  <roleData record="R88471AD6560442E290790108172FA537" role="role2" userId="a"/>
 *  <roleData record="R88471AD6560442E290790108172FA537" role="role2" userId="b"/>
 *  <roleData record="R88471AD6560442E290790108172FA537" role="role2" groupId="group1"/>
 *  <roleData record="R88471AD6560442E290790108172FA537" role="role2" groupId="group2"/>
 *  <roleData record="R88471AD6560442E290790108172FA537" role="role2" ownerId="true"/>
 *</roleDatas>
 *  
 */

public class RoleSelectContext implements IRoleSelectContext {

	private final OutputStream mOutput;

	public RoleSelectContext(OutputStream pOutput) {
		mOutput = pOutput;
	}

	@Override
	public void start() throws FreedomException {
		// Opens the root element; finished must be called after the last addResult to close it.
		try {
			mOutput
					.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><roleDatas version=\"1\">"
							.getBytes("UTF-8"));
		} catch (IOException ioe) {
			throw new FreedomException(ioe);
		}
	}

	@Override
	public void addResult(String pRecordId, String pRoleId, String pMemberId, RoleMemberType pType) throws FreedomException {
		try {
	
			// The member type's string form becomes the attribute name and is not escaped; only
			// the record, role and member values are escaped.
			mOutput.write(("<roleData record=\"" + escapeXml(pRecordId) + "\" role=\"" + escapeXml(pRoleId) + "\" " + pType + "=\"" + escapeXml(pMemberId) + "\"/>")
					.getBytes("UTF-8"));
		} catch (IOException ioe) {
			throw new FreedomException(ioe);
		}
	}

	@Override
	public void finished() throws FreedomException {
		try {
			mOutput.write("</roleDatas>".getBytes("UTF-8"));
		} catch (IOException ioe) {
			throw new FreedomException(ioe);
		}
	}

	/** Escapes a value for use inside a double-quoted XML attribute */
	private static String escapeXml(String pValue) {
		if (pValue == null) {
			// A null value is written as the text null.
			return String.valueOf(pValue);
		}
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time.
		return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
