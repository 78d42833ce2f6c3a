/*
 * Drives a form application's workflow from its deployed application source. The constructor loads
 * the source and indexes its services by name and its service mappings by uid. Button ids for a
 * stage come from that state's actions. getTransition checks that the pressed action is allowed,
 * picks a branch from the rule results and resolves the branch target to a state id. runAction
 * runs the configured steps whose trigger matches the transition state: it sends mail or calls an
 * external service through a mapping built from the source. The last computed transition is cached
 * per instance.
 */
package com.ibm.freedom.service.workflow;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationSourceService;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.services.executor.Mapping;
import com.ibm.form.nitro.service.services.executor.ServiceMapping;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.ActionType;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.MappingType;
import com.ibm.form.nitro.source.application.ServiceActionType;
import com.ibm.form.nitro.source.application.ServiceActionsType;
import com.ibm.form.nitro.source.application.ServiceMappingType;
import com.ibm.form.nitro.source.application.ServiceStateActionBranchType;
import com.ibm.form.nitro.source.application.ServiceStateActionType;
import com.ibm.form.nitro.source.application.ServiceStateType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.StepType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.servlet.services.CallServiceStep;
import com.ibm.freedom.util.EmailUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchingWorkflowController extends BaseWorkflowController {

	protected static final Log sLog = LogFactory.getLog(BranchingWorkflowController.class);

	/**
	 * Deployed application source, fetched once in the constructor; it is also passed to mail
	 * steps.
	 */
	private ApplicationSource mAppSource;

	/**
	 * Service definitions keyed by name; every lookup here expects the requested service name to
	 * be present.
	 */
	private HashMap<String, ServiceType> mServices;
	/**
	 * Service mapping definitions keyed by uid; callService resolves a step's first parameter
	 * against this map.
	 */
	private HashMap<String, ServiceMappingType> mServiceMappings;

	/**
	 * Key of the last transition computed by getTransition; it is the empty string until the first
	 * transition is computed.
	 */
	private String mTransitionKey;
    /**
     * Transition that belongs to mTransitionKey; it is assigned at the end of getTransition.
     */
    private SimpleControllerTransition mTransition;

	/**
	 * Bundles the per-call inputs of runAction. form is the same object as bo, cast to HashMap,
	 * and context wraps it together with the base URL under "busobj" and "baseurl".
	 */
	private class ActionArgs {
		Map<String, Object> bo;
		Map<String, Object> metaData;
		IHttpHelper httpHelper;
		
		HashMap<String, Object> form;
		HashMap<String, Object> context;	
	}

	/**
	 * mOrganizationId, mApplicationName and mApplicationLabel are inherited fields; the
	 * application indicator is kept as the name and the source label is kept as the label.
	 */
	public BranchingWorkflowController(String pOrgId, String pAppIndicator, IApplicationSourceService pAppSourceService) {
		mAppSource = pAppSourceService.getDeployedSource(pOrgId, IApplication.uidFromIndicator(pAppIndicator));
		mOrganizationId = pOrgId;
		mApplicationName = pAppIndicator;
		mApplicationLabel = mAppSource.getLabel();

		// Build simple maps for easy service and service mapping lookup
		mServices = new HashMap<String, ServiceType>();
		List<ServiceType> services = mAppSource.getServices().getService();
		for (ServiceType service : services) {
			// If two services share a name, only the last one listed is kept.
			mServices.put(service.getName(), service);
		}
		mServiceMappings = new HashMap<String, ServiceMappingType>();
		List<ServiceMappingType> serviceMappings = mAppSource.getServiceMappings().getServiceMapping();
		for (ServiceMappingType serviceMapping : serviceMappings) {
			mServiceMappings.put(serviceMapping.getUid(), serviceMapping);
		}
		mTransitionKey = "";
	}

	@Override
	public String[] getSubmitButtonIds(String pServiceName, String pCurrentStage) {
		// Return the action names of actions available for this state 
		ServiceStateActionType[] stateActions = getStateActions(pServiceName, pCurrentStage);
		// Returns one button per state action, in source order; a stage that is not found yields
		// an empty array.
		String[] buttons = new String[stateActions.length];
		for (int i = 0; i < stateActions.length; i++)
			buttons[i] = stateActions[i].getName();
		return buttons;
	}

	@Override
	protected void runAction(String pServiceName, String pActionName, Map<String, Object> pBusObj, Map<String, Object> pMetadata, IHttpHelper pHttpHelper, TransitionState pTransitionState) throws FreedomException {
	
		ActionArgs args = new ActionArgs();
		args.bo = pBusObj;
		args.metaData = pMetadata;
		args.httpHelper = pHttpHelper;

		// Create a HashMap "context"
		args.form = (HashMap<String, Object>) pBusObj;
		args.context = new HashMap<String,Object>();
		args.context.put("busobj", args.form);
		args.context.put("baseurl", pHttpHelper.getBaseURL());

		// Retrieve Simple Controller Steps
		List<StepType> steps = new ArrayList<StepType>();
		// Takes the first action of the service with the requested name; if none matches, steps
		// stays empty and nothing runs.
		for (ActionType action : mServices.get(pServiceName).getActions().getAction()) {
			if (action.getName().equals(pActionName)) {
				steps = action.getSteps().getStep();
				break;
			}
		}
		
		for (StepType step : steps) {
			// A step runs only when its trigger text equals pTransitionState.toString() exactly,
			// so each step is bound to one phase of the transition.
			if (!pTransitionState.toString().equals(step.getTrigger()))
				continue;
			// Steps with names other than the three handled here are skipped silently.
			switch (step.getName()) {
			case "sendMail":
				// A mail failure is logged with the record's uid, form name, flow state, pressed
				// button and step title, and the remaining steps still run.
				try {
					EmailUtils.sendMail(step, args.httpHelper, args.bo, mAppSource);
				} catch (Exception ex) {
					sLog.error(new LocalizedStringDelegator(Messages.BranchingWorkflowController_CLFNI0360E_ActionStepFailed,
							new Object[] { pBusObj.get("uid"), pBusObj.get("form_name"), pBusObj.get("flow_state"), pBusObj.get("pressed_button"), step.getTitle() }));
					sLog.error(ex.getMessage());
				}
				break;
			// A failed service call propagates as a ServicesPlatformException, so any later steps
			// do not run.
			case "__CallService":
				callService(step, args);
				break;
			// Role-assignment steps take the same service-call path as __CallService.
			case "__AssignRoles":
				callService(step, args);
				break;
			}
		}
	}

	/**
	 * Validates the pressed button against the old state first. It then returns the cached
	 * transition when the same record, service, old state and action repeat; otherwise it chooses
	 * a branch and builds a new transition.
	 */
	@Override
	protected SimpleControllerTransition getTransition(String pServiceName, Map<String, Object> pBusinessObject, String pOldState, Map<String, Object> pRuleResults) throws FreedomException {
		String actionName = (String) pBusinessObject.get("pressed_button");
		// Rule result keys follow "<oldState>/<action>/<branch>.followed"; for example, old state
		// "draft", action "submit" and branch "approve" give "draft/submit/approve.followed".
		String fullActioName = pOldState + "/" + actionName;

		// Determine whether this state transition is allowed. If it isn't, throw an exception
		assertTransitionAllowed(pServiceName, pOldState, actionName, pRuleResults);

		// This indicates we already calculated this transition for this instance, just return that
		String transitionKey = pBusinessObject.get("uid") + pServiceName + pOldState + actionName;
		if (mTransitionKey.equals(transitionKey)) {
			return mTransition;
		} else {
			mTransitionKey = transitionKey;
		}

		ServiceStateActionBranchType effectiveBranch = null;
		ServiceStateActionBranchType defaultBranch = null;

		// Branches are checked in source order: the first branch whose rule result is true wins,
		// and a missing or false result is passed over. The first listed branch becomes the
		// fallback.
		for (ServiceStateActionBranchType branch : getBranches(pServiceName, pOldState, actionName)) {
			if (defaultBranch == null) {
				// This function assumes there is always at least one branch
				defaultBranch = branch;
			}
			String branchName = branch.getName();
			// The cast expects the rule results to store Boolean values under these keys.
			Boolean doBranch = (Boolean) pRuleResults.get(fullActioName + "/" + branchName + "." + "followed");
			if (doBranch != null && doBranch) {
				effectiveBranch = branch;
				break;
			}
		}

		// If no rule evaluated to 'followed', then follow the default branch
		if (effectiveBranch == null)
			effectiveBranch = defaultBranch;

		// Calculate actions on this branch
		String[] actions = new String[0];
		// A branch with no actions element yields an empty array; otherwise the action names keep
		// their source order.
		ServiceActionsType serviceActions = effectiveBranch.getActions();
		if (serviceActions != null) {
			List<ServiceActionType> actionsList = serviceActions.getAction();
			actions = new String[actionsList.size()];
			for (int i = 0; i < actionsList.size(); i++) {
				actions[i] = actionsList.get(i).getName();
			}
		}
		
		// Calculate new state
		String target = effectiveBranch.getTarget();
		String newStateName = null;
		for (ServiceStateType state : mServices.get(pServiceName).getStates().getState()) {
			if (state.getUid().equals(target)) {
				newStateName = state.getId();
				break;
			}
		}

		// Caches the result under the key stored above.
		return (mTransition = new SimpleControllerTransition(newStateName, actions));
	}

	/**
	 * Returns the branches of the first state action with the given name in the given state, or an
	 * empty array if either the state or the action is not found.
	 */
	private ServiceStateActionBranchType[] getBranches(String pServiceName, String pStateName, String pStatActionName) {
		for (ServiceStateActionType stateAction : getStateActions(pServiceName, pStateName)) {
			if (stateAction.getName().equals(pStatActionName)) {
				List<ServiceStateActionBranchType> branches = stateAction.getBranch();
				return branches.toArray(new ServiceStateActionBranchType[branches.size()]);
			}
		}
		return new ServiceStateActionBranchType[0];
	}

	private ServiceStateActionType[] getStateActions(String pServiceName, String pStateName) {
		// States are matched by id here, unlike branch targets, which are matched by uid.
		for (ServiceStateType state : mServices.get(pServiceName).getStates().getState()) {
			if (state.getId().equals(pStateName)) {
				List<ServiceStateActionType> actions = state.getStateAction();
				return actions.toArray(new ServiceStateActionType[actions.size()]);
			}
		}
		return new ServiceStateActionType[0];
	}

	/**
	 * Converts both directions of a mapping definition, outbound first and then inbound, keeping
	 * source order; it expects both the outbound and the inbound elements to be present.
	 */
	private ServiceMapping buildServiceMapping(ServiceMappingType pServiceMappingType) {
		ServiceMapping serviceMapping = new ServiceMapping();

		List<MappingType> obMappingTypes = pServiceMappingType.getOutbound().getMapping();
		List<Mapping> outboundMappings = buildMappings(obMappingTypes, new ArrayList<Mapping>());
		for (Mapping mapping : outboundMappings) {
			serviceMapping.addOutboundMapping(mapping);
		}

		List<MappingType> ibMappingTypes = pServiceMappingType.getInbound().getMapping();
		List<Mapping> inboundMappings = buildMappings(ibMappingTypes, new ArrayList<Mapping>());
		for (Mapping mapping : inboundMappings) {
			serviceMapping.addInboundMapping(mapping);
		}

		return serviceMapping;
	}

	/**
	 * Appends to and returns pMappings. An entry with a non-empty child list gets a nested list
	 * built by recursion, while a null or empty child list produces a leaf mapping, so the nesting
	 * depth follows the source.
	 */
	private List<Mapping> buildMappings(List<MappingType> pMappingTypes, List<Mapping> pMappings) {
		for (MappingType mapingtype : pMappingTypes) {
			List<MappingType> childMappingTypes = mapingtype.getMapping();
			if (childMappingTypes != null && !childMappingTypes.isEmpty()) {
				pMappings.add(new Mapping(mapingtype.getSource(), mapingtype.getTarget(), buildMappings(childMappingTypes, new ArrayList<Mapping>())));
			} else {
				pMappings.add(new Mapping(mapingtype.getSource(), mapingtype.getTarget()));
			}
		}
		return pMappings;
	}

	/*
	 * Collect metadata based on the service name key
	 */
	private Map<String, Object> buildServiceMetadata(ServiceMappingType pServiceMappingType, ActionArgs pArgs) {

		// Looks up per-service metadata under the mapping's name and uses a fresh map when none is
		// stored. When a map is found, it is the caller's own nested map, so the OAUTH_CODE put
		// below writes into pArgs.metaData's entry.
		Map<String, Object> serviceMetadata = (Map<String,Object>) pArgs.metaData.get(pServiceMappingType.getName());
		if (serviceMetadata == null) {
			serviceMetadata = new HashMap<String, Object>();
		}

		String oAuthKey = "OAUTH_CODE";
		Object oAuthCode = pArgs.metaData.get(oAuthKey);
		// A top-level OAUTH_CODE value is copied into the per-service metadata only when it is
		// present.
		if (oAuthCode != null) {
			serviceMetadata.put(oAuthKey, oAuthCode);
		}

		return serviceMetadata;
	}

	private void callService(StepType pStep, ActionArgs pArgs) {
		StepType.Parameters parameters = pStep.getParameters();
		// Only the first step parameter is read, and it is used as the service mapping uid.
		String serviceMappingUid = parameters.getParameter().get(0).getValue();
		ServiceMappingType serviceMappingType = mServiceMappings.get(serviceMappingUid);
		// The ServiceMapping is rebuilt from its source definition on every call.
		ServiceMapping serviceMapping = buildServiceMapping(serviceMappingType);
		String serviceDescriptionId = serviceMappingType.getServiceId();
		
		try {
			CallServiceStep.callService(pArgs.httpHelper, serviceDescriptionId, serviceMapping, pArgs.bo, buildServiceMetadata(serviceMappingType, pArgs));
		} 
		catch (ServiceAuthenticationException ex) {
			// Before wrapping, an authentication failure is tagged with the mapping's name to
			// record which service configuration it concerns.
			ex.setServiceConfigurationId(serviceMappingType.getName());
			throw new ServicesPlatformException(ex);
		} 
		catch (FreedomException ex) {
			// Other failures are wrapped in the unchecked ServicesPlatformException, which lets
			// callService declare no checked exceptions.
			throw new ServicesPlatformException(ex);
		}			
	}
}
