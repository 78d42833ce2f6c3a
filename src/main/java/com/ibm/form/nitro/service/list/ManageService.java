/*
 * Serves a GET request that lists the applications the calling user may edit, as a paged feed.
 * There are three paths. When a group id is given, the query values are verified and the group is
 * looked up in the user's org, with 404 if it is missing; that group's applications are then
 * filtered by state, counted and paged here. When the name filter is a UUID, the one matching
 * application is fetched directly. Otherwise the user model pages the results, and the pages are
 * filtered by state here unless the state is "all".
 */
package com.ibm.form.nitro.service.list;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.service.common.FeedInfo;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.service.application.FilterAndSortApplicationService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.RolesAllowed;

public class ManageService implements StandardVerifiers {

	/**
	 * Used only to choose the single-application path: a null result from verify means the name
	 * filter is a non-empty UUID; a failing value is not rejected.
	 */
	private final static IVerifier<String> sNameFilterIsUUIDQueryVerifier =
			Verification.newVerifierBuilder().setQueryParam("name_filter").setNotEmpty().addUUIDVerifier().toVerifier();
			
	/**
	 * Checked only on the group path; on the other paths the state is not verified.
	 */
	private final static IVerifier sStateNameQueryVerifier = Verification.newVerifierBuilder().setQueryParam("state")
			.addRestrictedValues(new String[] { "all", "active", "stop", "draft", "incomplete", "complete" }).toVerifier();

	private final static IVerifier sSortByQueryVerifier = Verification.newVerifierBuilder().setQueryParam("sortBy").setNotEmpty()
			.addRestrictedValues(new String[] { "name", "updated", "status" }).toVerifier();
	
	/**
	 * Set through the setter; only the group path and the non-"all" state path use it.
	 */
	private FilterAndSortApplicationService mFilterAndSortApplicationService;

	public void setFilterAndSortApplicationService(FilterAndSortApplicationService pService) {
		this.mFilterAndSortApplicationService = pService;
	}

	@GET
	@RolesAllowed({ "EditApplicationsUsers", "AdministrativeUsers", "SuperAdminUsers" })
	public Response getEditableApplications(
			@QueryParam("sortBy") @DefaultValue("name") String sortBy,
			@QueryParam("order") @DefaultValue("asc") String order,
			@QueryParam("tag_equals") String tagEquals,
			@QueryParam("name_filter") String pNameFilter,
			@Context IUser user, @QueryParam("page") @DefaultValue("1") int pageNumber,
			@QueryParam("pageSize") @DefaultValue("10") int pageSize,
			@QueryParam("groupId") String externalGroupId,
			@QueryParam("state") @DefaultValue("all") String pState,
			@Context RESTHttpHeaders pHttpHeaders,
			@Context UriInfo pUriInfo) {

		// A missing or empty tag_equals gives no tags; "a,b" gives ["a", "b"].
		String[] tags = ((tagEquals == null) || (tagEquals.length() == 0)) ? new String[0] : tagEquals.split(",");
		List<String> tagsList = Arrays.asList(tags);

		FeedInfo<IApplication> feedInfo;
		
		// -1 means the total is unknown; the check before building the feed picks the constructor
		// that takes no total.
		int totalNumber = -1;
		
		List<IApplication> usableApplication = new ArrayList<IApplication>();
		
		Iterator<IApplication> usableApplicationIterator = null;
		if (externalGroupId != null) {
    		
        	// The page and order verifiers come from StandardVerifiers; all four checks run only
        	// on this path.
        	Verification.inputVerification(sPageNumberQueryVerifier, pageNumber, sPageSizeQueryVerifier, pageSize);
        	Verification.inputVerification(sStateNameQueryVerifier, pState);
        	Verification.inputVerification(sSortByQueryVerifier, sortBy);
    		Verification.inputVerification(sOrderQueryVerifier, order);
    		
    		// The external id is resolved within the caller's org, so a group id from another org
    		// finds nothing.
    		IGroup group = RootModelImpl.sDataStoreFactory.getGroupData().getGroupByExternalId(
    				user.getOrg().getOrgId(), externalGroupId);
    		if (group == null) {
    			throw new WebApplicationException(Response.Status.NOT_FOUND);
    		}
    		String groupId = group.getGroupId();

    		// Find all application owned by user + group
    		usableApplication = user.getEditableApplicationsByGroupId(
    				sortBy, order, tagsList, pNameFilter, groupId);
    		IHttpHelper httpHelperWrapper =
   			     new RESTHttpHelperWrapper(user.getOrg(), user, true, pHttpHeaders, pUriInfo);
    		// The same map goes to both the state filter and the paging call, so both share one
    		// creation-time cache.
    		HashMap<String, Timestamp> cachedCreationTime = new HashMap<String, Timestamp>();
    		
    		usableApplication = mFilterAndSortApplicationService.filterApplicationsByState(
    				usableApplication, pState, user, httpHelperWrapper, cachedCreationTime);
    		// Counted after state filtering but before paging, so the total covers every matching
    		// application, not only this page.
    		totalNumber = usableApplication.size();
    		
    		usableApplication = mFilterAndSortApplicationService.pagingApplications(
    				usableApplication, pageNumber, pageSize, user, httpHelperWrapper, cachedCreationTime);
    		
    		usableApplicationIterator = usableApplication.iterator();
    		
		} else if (null == sNameFilterIsUUIDQueryVerifier.verify(pNameFilter, false)) {
			// fast path
			IApplication app = user.getEditableApplication(pNameFilter);
			if (app != null) {
				usableApplication.add(app);
			}
			// Total is 0 or 1 here.
			totalNumber = usableApplication.size();
			usableApplicationIterator = usableApplication.iterator();
		} else {
			// Any state other than "all", compared without case, needs the loop below, because the
			// user model pages before the state filter runs.
			if (!pState.equalsIgnoreCase("all")) {
				IHttpHelper httpHelperWrapper =
			   			     new RESTHttpHelperWrapper(user.getOrg(), user, true, pHttpHeaders, pUriInfo);
				HashMap<String, Timestamp> cachedCreationTime = new HashMap<String, Timestamp>();
				int count = 0;
				boolean doContinue = true;
				int page = pageNumber;
				// Pages are read starting at the requested page until pageSize items pass the filter. A short page
				// ends the loop once it has been processed, and an empty page ends it at once.
				while (doContinue && count < pageSize) {
					usableApplicationIterator = user.getEditableApplicationsWithOneMoreItem(
							sortBy, order, tagsList, pNameFilter, page, pageSize);
					
					List<IApplication> filterApplications = new ArrayList<IApplication>();
					while (usableApplicationIterator.hasNext()) {
						filterApplications.add(usableApplicationIterator.next());
					}
					
					int size = filterApplications.size();
					
					if (size == 0) {
						break;
					}
					
					// A page shorter than pageSize is taken as the last one; it is still filtered
					// and added before the loop stops.
					if (size < pageSize) 
					{
						doContinue = false;
					}
					
					filterApplications = mFilterAndSortApplicationService.filterApplicationsByState(
							filterApplications, pState, user, httpHelperWrapper, cachedCreationTime);
					
					// The count grows only by the items that passed the filter, so later pages are
					// read to fill the gap.
					size = filterApplications.size();
					
					if (size > 0) {
						usableApplication.addAll(filterApplications);
						count += size;
					}
					page++;
				}
				
				// Trims extra items from the end. With pageSize 10, if 4 items pass on one page
				// and 8 on the next, count is 12, and two removals leave 10.
				while (count > pageSize) {
					count--;
					usableApplication.remove(count);
				}
				// Here the total is the size of this trimmed page, not of all matching
				// applications.
				totalNumber = usableApplication.size();
				usableApplicationIterator = usableApplication.iterator();
				
			} else {
				// The iterator goes to the feed as returned, and totalNumber stays -1.
				usableApplicationIterator = user.getEditableApplicationsWithOneMoreItem(
						sortBy, order, tagsList, pNameFilter, pageNumber, pageSize);
			}
		}
		
		if (totalNumber == -1) {
			feedInfo = new FeedInfo<IApplication>("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed",
					Messages.Service_NON_CLF_PagingListService_String, null, pageNumber, pageSize,
					usableApplicationIterator, true);
		} else {
			feedInfo = new FeedInfo<IApplication>("urn:uuid:1225c695-cfb8-4ebb-bbbb-80da344efa6afeed",
					Messages.Service_NON_CLF_PagingListService_String, null, pageNumber, pageSize,
					usableApplicationIterator, true, totalNumber);
		}

		// The feed is returned with status OK as a response marked not to be cached.
		return ResponseBuilderUtils.getOKNoCacheResponse(feedInfo, null).build();
	}
}
