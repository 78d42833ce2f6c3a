/*
 * Serves as a JAX-RS resource that reads and replaces the tag set of one application within an
 * organization, checking the org and appId before touching the data store. The update path first
 * sorts tags into those to add and those to remove, then lowers usage counts on the removed ones,
 * then creates or reuses tags for the added ones. A tag's usage count is the number of
 * applications linked to it. setModelFactory must be called before any request, because both
 * handlers go through the factory.
 */
package com.ibm.freedom.service.tags;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IApplicationTag;
import com.ibm.form.nitro.datastore.model.IApplicationTagData;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.datastore.model.ITag;
import com.ibm.form.nitro.datastore.model.ITagData;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.freedom.common.utils.UuidUtilities;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplicationTagService implements StandardVerifiers
{
	/**
	 * Null until setModelFactory runs; a request before then fails with a NullPointerException.
	 */
	private IDataStoreFactory	mDataStoreFactory;

	@GET
	public Iterator<ITag> getTagsByApplication(@Context IOrg pOrg, @PathParam("appId") String appId)
	{
		Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, appId);
		return mDataStoreFactory.getTagData().getTagsByApplication(pOrg.getOrgId(), appId);
	}

	@PUT
	public void updateTags
	( @Context	 IOrg 		pOrg
	, @PathParam("appId")	String 	appId
	, 						String	content 
	)
	{
		Verification.inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, appId);
		
		ITagData				tagData			= mDataStoreFactory.getTagData();
		String[]				tagArray;
		// Null or empty content yields no incoming tags, so every existing tag of the application
		// ends up removed.
		if (content != null && content.length() != 0) {
			// Pieces are not trimmed, so "a, b" gives "a" and " b" as two distinct values.
			tagArray = content.split(",");
		} else {
			tagArray = new String[0];
		}
		Iterator<ITag>			existingTags	= tagData.getTagsByApplicationForUpdate(pOrg.getOrgId(), appId);
		List<ITag>				removeTags		= new ArrayList<ITag>();
		List<String> 			newTags	= new ArrayList<String>();
		// newTags starts with every distinct incoming value; the loop below strikes out those the
		// application already has, leaving only tags to attach.
		for (String incomingTag : tagArray) {
			if (!newTags.contains(incomingTag)) {
				newTags.add(incomingTag);
			}
		}
		
		// Example: existing {a, c} with incoming "a,a,b" gives newTags [a, b]; matching a strikes
		// it, leaving [b], and c is not matched, so it goes to removeTags.
		while ( existingTags.hasNext() )
		{
			ITag	tag			= existingTags.next(); 
			String	existingTag	= tag.getTag();
			boolean	found		= false;
			
			for (String incomingTag : tagArray)
			{
				if (incomingTag.equals(existingTag))
				{
//					The application already has this tag, so it is not a new one
					newTags.remove(incomingTag);
					found = true;
					break;
				}
			}
			if (!found)
			{
//				This existing tag wasn't in the incoming tags so it's to be removed.
				removeTags.add(tag);
			}
		}
		
		IApplicationTagData applicationTagData = mDataStoreFactory.getApplicationTagData();
		for (ITag tag : removeTags)
		{
			// Example: a count of 1 drops to 0 and only deleteTag is called; a count of 3 drops to
			// 2, is saved, and this application's link to the tag is deleted.
			tag.setUsageCount(tag.getUsageCount() - 1);
			
			if (tag.getUsageCount() == 0)
			{
				tagData.deleteTag(tag);
			}
			else
			{
				tagData.updateTag(tag);
				applicationTagData.deleteApplicationTag(appId, tag.getTagId());
			}
		}
		
		for (String tagValue : newTags) {

			// The length check runs inside the loop, so a tag over 255 characters throws 406 only
			// after removals and any earlier additions have already gone to the store.
			if ( tagValue.length() > 255 ) {
				// 406 Not Acceptable
				throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
			}
			
			// Matching is by exact value within the organization, so the same text reuses a single
			// tag across applications.
			ITag	existingTag		= tagData.getTagByValueForUpdate(pOrg.getOrgId(), tagValue);
			
			if (existingTag == null )
			{
				// A fresh tag starts at usage 1, counting this application.
				ITag			newTag			= mDataStoreFactory.createTag(UuidUtilities.getUuid(), pOrg.getOrgId(), tagValue, 1);
				tagData.createTag(newTag);

				IApplicationTag newAppTag	= mDataStoreFactory.createApplicationTag(appId, newTag.getTagId());
				// Locks on this service instance, so only calls on the same object are serialized.
				synchronized (this)
				{
					applicationTagData.createApplicationTag(newAppTag);
				}
			}
			else
			{
				tagData.updateUsageCount(pOrg.getOrgId(), existingTag.getTagId(), existingTag.getUsageCount() + 1);

				IApplicationTag newAppTag	= mDataStoreFactory.createApplicationTag(appId, existingTag.getTagId());
				synchronized (this)
				{
					applicationTagData.createApplicationTag(newAppTag);
				}
			}
		}
	}

	public void setModelFactory(IDataStoreFactory pDataStoreFactory)
	{
		mDataStoreFactory = pDataStoreFactory;
	}
}
