/*
 * Links a service id with a form uid and other attributes read from an XML node, plus lists of
 * inbound and outbound Mapping entries. parse must run before getServiceDescription because it
 * stores the service manager that the lookup uses. The lookup combines the stored service id with
 * the user and organisation held in thread-local storage for the current thread.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.IServiceDescription;
import com.ibm.form.nitro.service.services.IServiceManager;
import com.ibm.form.nitro.service.services.ServiceException;
import com.ibm.form.nitro.service.services.ServiceRuntimeException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents service mapping object
 */
public class ServiceMapping
{
	private String mUid = null;
	private String mName = null;
	private String mLabel = null;
	private String mServiceId = null;
	private String mFormUid = null;
	private String mExecutionContext = null;
	private boolean mBlockInput = false;
	private List<Mapping> mInboundMappings = new ArrayList<Mapping>();
	private List<Mapping> mOutboundMappings = new ArrayList<Mapping>();
	private IServiceManager mServiceManager;

	public String getUid() {
		return mUid;
	}

	public String getName() {
		return mName;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public String getFormUid() {
		return mFormUid;
	}

	public String getExecutionContext() {
		return mExecutionContext;
	}

	public List<Mapping> getInboundMappings()
	{
		return mInboundMappings;
	}

	public List<Mapping> getOutboundMappings()
	{
		return mOutboundMappings;
	}

	public boolean getBlockInput()
	{
		return mBlockInput;
	}

	/**
	 * No attribute is required here; only a failing Mapping parse makes this return false. Each
	 * Mapping receives the same pMode.
	 */
	@SuppressWarnings("nls")
	boolean parse( XPath pXpath, Node pServiceNode, String pFileName, int pMode, IServiceManager pServiceManager ) 
	throws XPathExpressionException
	{
		boolean	result = true;
		NodeList nodes;
		String value;
		
		mServiceManager = pServiceManager;

		mUid = Utils.getAttributeValue( "uid", pServiceNode );
		mName = Utils.getAttributeValue( "name", pServiceNode );
		mLabel = Utils.getAttributeValue( "label", pServiceNode );
		mServiceId = Utils.getAttributeValue( "serviceId", pServiceNode );
		mFormUid = Utils.getAttributeValue( "formUid", pServiceNode );
		mExecutionContext = Utils.getAttributeValue( "executionContext", pServiceNode );
		value = Utils.getAttributeValue( "blockInput", pServiceNode );
		// Missing or empty blockInput means false; otherwise only the exact, case-sensitive text
		// "true" turns it on, so "TRUE" or "yes" also give false.
		if ( 0 == value.length() )
		{
			mBlockInput = false;
		}
		else
		{
			mBlockInput = value.equals("true");
		}

		nodes = Utils.getDescendentNodes("inbound/mapping", pServiceNode);
		// Inbound mappings parse first. The loop stops at the first failing mapping, which is not
		// added, and the false result also skips the whole outbound loop below.
		for ( int i=0; i<nodes.getLength() && result; i++ )
		{
			Mapping mapping = new Mapping();
			result = mapping.parse(pXpath, nodes.item(i), pFileName, pMode );
			if ( result )
			{
				mInboundMappings.add( mapping );
			}
		}
		nodes = Utils.getDescendentNodes("outbound/mapping", pServiceNode );
		for ( int i=0; i<nodes.getLength() && result; i++ )
		{
			Mapping mapping = new Mapping();
			result = mapping.parse(pXpath, nodes.item(i), pFileName, pMode );
			if ( result )
			{
				mOutboundMappings.add( mapping );
			}
		}
		
		return result;
	}

	/**
	 * Throws ServiceRuntimeException when no user is stored for the current thread or the user has
	 * no organisation. Otherwise the manager resolves mServiceId for that org and user, so
	 * mServiceManager must have been set by parse.
	 */
	public IServiceDescription getServiceDescription() throws ServiceException
	{
		IUser user = ThreadLocalStorage.getThreadLocal( "NitroCurrentUser", IUser.class);
		if (user == null) {
			throw new ServiceRuntimeException(Messages.ServiceMapping_CLFNI0039E_CannotGetServiceWithoutUserOrOrg);
		}
		IOrg org = user.getOrg();
		if (org == null) {
			throw new ServiceRuntimeException(Messages.ServiceMapping_CLFNI0039E_CannotGetServiceWithoutUserOrOrg);
		}

		// Get the service
		return mServiceManager.getServiceDescription(org, user, mServiceId);
	}

}
