package com.ibm.freedom.service.application;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.nitro.datastore.model.IGroup;
import com.ibm.form.nitro.service.common.FeedInfo;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IPublicGroupTypeFilter;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.PublicGroupTypeFilters;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.util.SwaggerApiUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Manages applications through RESTful services.
 * 
 */
public class AnonApplicationService implements StandardVerifiers {

	/**
	 * Hashtable is synchronized, so lookups can run while services are added or removed.
	 */
	private Map<String, Object> mServices = new Hashtable<String, Object>();
	
	private static final IVerifier sStateNameQueryVerifier = (
			Verification.newVerifierBuilder().setQueryParam("state")
			.addRestrictedValues(new String[] {"all", "active", "stop"})
			.toVerifier()
			);
	
	/**
	 * sortBy must be non-empty and one of name, updated or status.
	 */
	private static final IVerifier sSortByQueryVerifier = (
			Verification.newVerifierBuilder().setQueryParam("sortBy").setNotEmpty()
			.addRestrictedValues(new String[] {"name", "updated", "status"})
			.toVerifier()
			);
	
	private PublicGroupTypeFilters mPublicGroupTypeFiltersService;
	public void setPublicGroupTypeFiltersService(PublicGroupTypeFilters pService) {
		this.mPublicGroupTypeFiltersService = pService;
	}
	
	private FilterAndSortApplicationService mFilterAndSortApplicationService;
	public void setFilterAndSortApplicationService(FilterAndSortApplicationService pService) {
		this.mFilterAndSortApplicationService = pService;
	}

	private NitroConfig mNitroConfig;
	public void setNitroConfig(NitroConfig pNitroConfig) {
		this.mNitroConfig = pNitroConfig;
	}

	@GET
	@Path("swagger.json")
	public Response getAPIDescription(@Context UriInfo pUriInfo) {
		return SwaggerApiUtils.getGenericDescription(pUriInfo, false, true, mNitroConfig);
	}
	
	/**
	 * The appId segment is not read here. An unregistered service name yields null.
	 */
	@Path("{appId}/{service}")
	public Object getService(@PathParam("service") String service) {
		return mServices.get(service);
	}
	
	/**
	 * Hashtable rejects null keys and values, so a missing "service.name" or a null service throws
	 * NullPointerException. Registering the same name again replaces the earlier service.
	 */
	public void addService(Object service, Map<String,Object> parameters) {
		String serviceName = (String) parameters.get("service.name");
		mServices.put(serviceName, service);
	}
	
	/**
	 * Removal goes by name alone; the service object passed in is not checked.
	 */
	public void removeService(Object service, Map<String,Object> parameters) {
		String serviceName = (String) parameters.get("service.name");
		mServices.remove(serviceName);
	}
	
	/**
	 * Output all the deployed applications that have been deployed to a specific group for a specific group type.
	 * 
	 * @param user The IUser object, which represents the user who attempts to access the Applications.
	 * @param sortBy Sort order of the applications, it could be 'name', 'status' or 'updated'.
	 * @param order The paging order, the value should be 'asc' or 'desc'.
	 * @param pageNumber The paging number of applications.
	 * @param pageSize The size of the paging application.
	 * @param groupCategory The group category, mapped to a group type by the public group type filters.
	 * @param externalGroupId The external id of the group.
	 * @param pState The state of the application, it could be 'all', 'active' or 'stop'.
	 * @return FeedInfo the application feed information.
	 * @throws WebApplicationException This exception will be thrown if the query parameter groupId or groupType is missing or not valid.
	 * 		   If they are valid, but the group can't be found, will throw a 404 error.
	 */
	@GET
	@Path("deployed")
	public FeedInfo<IApplication> getDeployedApplications(
			@Context IUser user,
			@QueryParam("sortBy") @DefaultValue("updated") String sortBy,
			@QueryParam("order") @DefaultValue("asc") String order,
			@QueryParam("page") @DefaultValue("1") int pageNumber,
            @QueryParam("pageSize") @DefaultValue("10") int pageSize,
			@QueryParam("groupType") String groupCategory,
			@QueryParam("groupId") String externalGroupId,
			@QueryParam("state") @DefaultValue("all") String pState) {
		// The page, page size and order verifiers are not declared here, so they come from
		// StandardVerifiers. All parameters are checked before any group lookup, so bad input
		// fails before the data store is touched.
		Verification.inputVerification(sPageNumberQueryVerifier, pageNumber, sPageSizeQueryVerifier, pageSize);
		
		Verification.inputVerification(sStateNameQueryVerifier, pState);
		Verification.inputVerification(sSortByQueryVerifier, sortBy);
		Verification.inputVerification(sOrderQueryVerifier, order);
		
		// Both groupId and groupType are required. If either is missing the request fails with
		// 400, and an unknown category also gives 400.
		if (externalGroupId != null && groupCategory != null) {
			IPublicGroupTypeFilter filter = this.mPublicGroupTypeFiltersService.mapGroupCategoryToGroupType(groupCategory);
			if (filter == null) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			
			int groupType = filter.getGroupType();
			
			// The external id is resolved only within the caller's org. The group's own id, not
			// the external one, is used from here on.
			IGroup group = RootModelImpl.sDataStoreFactory.getGroupData().getGroupByExternalId(user.getOrg().getOrgId(), externalGroupId);
			if (group == null) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			String groupId = group.getGroupId();
			List<IApplication> result = user.getDeployedApplicationsByGroupIdAndGroupType(sortBy, order, groupId, groupType);
			result = this.mFilterAndSortApplicationService.filterApplicationsByState(result, pState, user, null, null);
			// The total is taken after the state filter but before paging, so the feed reports how
			// many applications match in all, not how many are on this page.
			int totalNumber = result.size();
			result = this.mFilterAndSortApplicationService.pagingApplications(result, pageNumber, pageSize, user, null, null);
			return new FeedInfo<IApplication>("urn:uuid:" + "1225c695-cfb8-4ebb-bbbb-80da344efa6a" + "feed",
				Messages.Service_NON_CLF_PagingListService_String, null, 
				pageNumber, pageSize, result.iterator(), true, totalNumber);
		} else {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}
}
