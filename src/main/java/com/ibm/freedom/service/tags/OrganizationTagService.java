/*
 * Returns an organization's tag cloud from the data store, passing the max query parameter through
 * and using 30 when it is absent. setModelFactory must be called first.
 */
package com.ibm.freedom.service.tags;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.ITag;
import com.ibm.form.nitro.service.model.IOrg;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import java.util.Iterator;

public class OrganizationTagService
{
	private IDataStoreFactory	mDataStoreFactory;

	@GET
	public Iterator<ITag> getTagCloud(@Context IOrg pOrg, @QueryParam("max") @DefaultValue("30") int maxEntries)
	{
		return mDataStoreFactory.getTagData().getTagCloud(pOrg.getOrgId(), maxEntries);
	}

	public void setModelFactory(IDataStoreFactory pDataStoreFactory)
	{
		mDataStoreFactory = pDataStoreFactory;
	}
}
