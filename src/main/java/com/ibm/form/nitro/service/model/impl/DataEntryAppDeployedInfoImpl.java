/*
 * Writes a published ApplicationSource into the deployed model of one data-entry application:
 * publish runs publishSecurity, then publishAppPages, then publishAppPagePermissions.
 * publishSecurity matches the deployed forms against the source's non-inner forms. It then
 * rebuilds each service form's stages and their role permissions from the state-security section.
 * publishAppPages does the same match, update, create and delete pass for app pages, and
 * publishAppPagePermissions upserts page display permissions per role. All deployed state is
 * reached through mApp and the static datastore factory on RootModelImpl.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IAppPageRole;
import com.ibm.form.nitro.datastore.model.IAppPageRoleData;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IDataEntryAppDeployedInfo;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.source.application.AppPageType;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.ApplicationType.Security;
import com.ibm.form.nitro.source.application.ApplicationType.Security.StateSecurity;
import com.ibm.form.nitro.source.application.ApplicationType.Security.StateSecurity.Permission;
import com.ibm.form.nitro.source.application.FormType;
import com.ibm.form.nitro.source.application.ServiceFinalType;
import com.ibm.form.nitro.source.application.ServiceStateType;
import com.ibm.form.nitro.source.application.ServiceType;
import com.ibm.form.nitro.source.application.ServiceType.States;
import com.ibm.freedom.service.application.ApplicationModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class DataEntryAppDeployedInfoImpl implements IDataEntryAppDeployedInfo {
    /**
     * Application being published; every step reads and writes its deployed forms, pages and
     * stages through it.
     */
    private IDataEntryApplication mApp;

    public DataEntryAppDeployedInfoImpl(IDataEntryApplication pApp, IRootModel pContainer) {
        mApp = pApp;
    }

    @Override
    public void publish(ApplicationSource pAppSource) {
        // The three passes run in this fixed order, so an IllegalStateException thrown in
        // publishSecurity stops the two page passes from running at all.
        publishSecurity(pAppSource);
        publishAppPages(pAppSource);
        publishAppPagePermissions(pAppSource);
    }

    protected void publishAppPages(ApplicationSource pApplication) {
        // getDeployedAppPages builds a fresh list on each call, so the removals below only shrink
        // this local working set. Whatever is left after the loop is the set of pages no longer in
        // the source.
        Collection<IAppPage> deployedAppPages = mApp.getDeployedAppPages();
        List<AppPageType> newAppPages = pApplication.getUi().getAppPage();
        // The list index becomes the page order: the third page in the source gets order 2.
        for (int appPageIndex = 0; appPageIndex < newAppPages.size(); appPageIndex++) {
            AppPageType newAppPage = newAppPages.get(appPageIndex);
            String appPageUid = newAppPage.getUid();
            String alias = newAppPage.getName();
            String label = newAppPage.getLabel();
            IAppPage deployedAppPage = null;
            // A deployed page matched by id is taken out of the working set, which marks it as
            // kept so it is not deleted after the loop.
            for (Iterator<IAppPage> i = deployedAppPages.iterator(); i.hasNext();) {
                IAppPage ap = i.next();
                if (ap.getId().equals(appPageUid)) {
                    deployedAppPage = ap;
                    i.remove();
                    break;
                }
            }
            // New pages are created with alias, label and order already set; the setters below
            // still run, so both paths end in the same save.
            if (deployedAppPage == null) {
                deployedAppPage = mApp.addDeployedAppPage(appPageUid, alias, label, appPageIndex);
            }
            deployedAppPage.setAutoCommit(false);
            deployedAppPage.setAlias(alias);
            deployedAppPage.setLabel(label);
            // Only the page whose uid equals the default launch uid is marked default, so a page
            // that was default before is cleared when the default moves elsewhere.
            deployedAppPage.setDefault(appPageUid.equals(pApplication.getDefaultLaunchUid()));
            deployedAppPage.setOrder(appPageIndex);
            deployedAppPage.save();
        }
        // Deployed pages whose id matched no source page are deleted.
        for (IAppPage deployedAppPage : deployedAppPages) {
            mApp.removeDeployedAppPage(deployedAppPage);
        }
    }

    /**
     * Upserts one record per org, app, page and role from the source's page security, setting only
     * the display flag. Records for pages or roles not named in the source are not touched, and
     * with no security section nothing changes.
     */
    protected void publishAppPagePermissions(ApplicationSource pApplication) {
        IAppPageRoleData appPageRoleData = RootModelImpl.sDataStoreFactory.getAppPageRoleData();
        Security security = pApplication.getSecurity();
        if (security == null) {
            return;
        }
        List<Security.AppPageSecurity> appSecurities = security.getAppPageSecurity();
        for (Security.AppPageSecurity appPageSec : appSecurities) {
            String appPageUid = appPageSec.getAppPageUid();
            List<Security.AppPageSecurity.PagePermission> appPagePermission = appPageSec.getPagePermission();
            for (Security.AppPageSecurity.PagePermission pagePerm : appPagePermission) {
                String roleUid = pagePerm.getRole();
                // A hit on org id, app uid, page uid and role uid is updated in place; a miss is
                // created with the display flag from the source.
                IAppPageRole appPageRole = appPageRoleData.getAppPageRole(mApp.getOrg().getOrgId(), mApp.getUid(), appPageUid, roleUid);
                if (appPageRole == null) {
                    appPageRole = RootModelImpl.sDataStoreFactory.createAppPageRole(mApp.getOrg().getOrgId(), mApp.getUid(), appPageUid, roleUid, pagePerm.isAllowDisplay());
                    appPageRoleData.createAppPageRole(appPageRole);
                } else {
                    appPageRole.setDisplayPerm(pagePerm.isAllowDisplay());
                    appPageRoleData.updateAppPageRole(appPageRole);
                }
            }
        }
    }

    /**
     * Reconciles the deployed forms with the source's forms, hands deployment security to
     * ApplicationModelHelper, then rebuilds each service form's stages. The form pass runs first
     * so forms it adds already exist when the service loop fetches them with mApp.getForm.
     */
    protected void publishSecurity(ApplicationSource pApplication) {
        List<IForm> existingForms = mApp.getDeployedForms();
        List<FormType> forms = pApplication.getUi().getForm();
        for (int formIndex = 0; formIndex < forms.size(); formIndex++) {
            FormType form = forms.get(formIndex);
            boolean isInnerForm = form.isInnerForm();
            // Inner forms are never matched, so a deployed form carrying an inner form's uid is
            // removed after the loop. formIndex still advances, so orders keep gaps: forms A,
            // inner B and C get orders 0 and 2.
            if (isInnerForm) {
                continue;
            }
            String formId = form.getUid();
            String alias = form.getName();
            String label = form.getLabel();
            boolean isDefaultLaunch = form.getUid().equals(pApplication.getDefaultLaunchUid());
            boolean foundMatch = false;
            // Each matched deployed form is updated and taken out of existingForms, a fresh list,
            // which in the end holds only the forms to delete.
            for (Iterator<IForm> i = existingForms.iterator(); i.hasNext();) {
                IForm f = i.next();
                if (f.getFormId().equals(formId)) {
                    f.setAutoCommit(false);
                    f.setAlias(alias);
                    f.setLabel(label);
                    f.setDefault(isDefaultLaunch);
                    f.setFormOrder(formIndex);
                    f.save();
                    i.remove();
                    foundMatch = true;
                    break;
                }
            }
            if (!foundMatch) {
                // addDeployedForm creates the record with empty alias and label, which are filled
                // in here before the save; the null argument is required, since a non-null
                // after-form throws NotImplementedException.
                IForm newForm = mApp.addDeployedForm(null, formId);
                newForm.setAutoCommit(false);
                newForm.setAlias(alias);
                newForm.setLabel(label);
                newForm.setDefault(isDefaultLaunch);
                newForm.setFormOrder(formIndex);
                newForm.save();
            }
        }
        for (IForm f : existingForms) {
            mApp.removeDeployedForm(f);
        }

        ApplicationModelHelper.updateDeploymentSecurity(mApp, pApplication, RootModelImpl.sConfig);

        // Maps a state uid to its permission list; if the source lists the same state twice, the
        // later entry wins.
        Map<String, List<StateSecurity.Permission>> permissionMap = new HashMap<String, List<StateSecurity.Permission>>();
        Security security = pApplication.getSecurity();
        if (security != null) {
            List<StateSecurity> securityArray = security.getStateSecurity();
            if (securityArray != null) {
                for (StateSecurity stateSecurity : securityArray) {
                    String stateId = stateSecurity.getState();
                    permissionMap.put(stateId, stateSecurity.getPermission());
                }
            }
        }
        // Every service must have states in use, else IllegalStateException is thrown; services
        // earlier in the list have already been written by then.
        for (ServiceType serviceType : pApplication.getServices().getService()) {
            States states = serviceType.getStates();
            IForm form = mApp.getForm(serviceType.getUid());
            // Existing stages keyed by stage id; each stage the source still names is taken out of
            // this map, and whatever remains is deleted after the states are processed.
            Map<String, IStage> mapExistingStages = new HashMap<String, IStage>();
            for (IStage existingState : form.getStages()) {
                mapExistingStages.put(existingState.getStageId(), existingState);
            }

            if (states != null && states.isUsing()) {
                for (ServiceStateType state : states.getState()) {
                    String stageId = state.getUid();
                    String stageName = state.getId();
                    boolean isStart = false;
                    // Only a state whose id is ST_Start becomes the start stage.
                    if ("ST_Start".equals(stageName)) {
                        isStart = true;
                    }
                    // When the source defines no state security at all, normal states are skipped
                    // here, so their stages stay in mapExistingStages and are removed below; the
                    // final state is handled either way.
                    if (permissionMap.size() > 0) {
                        List<StateSecurity.Permission> permissions = permissionMap.get(stageId);

                        // associate the stage to form
                        IStage stage = mapExistingStages.remove(stageId);
                        if (stage == null) {
                            stage = form.addStage(stageId, stageName, isStart, false);
                        } else if (false == stage.getStageName().equals(stageName)) {
                            // services file has changed the stage name but the UID remained the same
                            stage.setStageName(stageName);
                        }
                        createStateSecurityRecord2(form, stage, permissions);
                    }
                }
                // The final stage is never a start stage, and unlike normal stages its name is not
                // updated when an existing stage matches its uid.
                ServiceFinalType finalState = states.getFinal();
                if (finalState != null) {
                    String stageId = finalState.getUid();
                    String stageName = finalState.getId();
                    List<StateSecurity.Permission> permissions = permissionMap.get(stageId);
                    // associate the stage to form
                    IStage stage = mapExistingStages.remove(stageId);
                    if (stage == null) {
                        stage = form.addStage(stageId, stageName, false, false);
                    }
                    createStateSecurityRecord2(form, stage, permissions);
                }
                for (IStage stage : mapExistingStages.values()) {
                    form.removeStage(stage);
                }
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Applies each permission entry to the stage for its role. A null list leaves the stage
     * unchanged, and a role id the application access cannot resolve throws IllegalStateException
     * after earlier entries were already applied.
     */
    private void createStateSecurityRecord2(IForm pForm, IStage pStage, List<Permission> pPermissions) {
        if (pPermissions != null) {
            for (StateSecurity.Permission permission : pPermissions) {
                String roleId = permission.getRole();
                IRole role = mApp.getApplicationAccess().getRoleById(roleId);
                if (role == null) {
                    throw new IllegalStateException();
                }
                // Flags are collected in the fixed order CREATE, READ, UPDATE, DELETE,
                // LIMITED_READ; for example allowRead and allowUpdate true with the rest false or
                // absent give [READ, UPDATE].
                List<IPermission> permissionList = new ArrayList<IPermission>();
                if (optionalBoolean(permission.isAllowCreate())) {
                    permissionList.add(IPermission.CREATE);
                }
                if (optionalBoolean(permission.isAllowRead())) {
                    permissionList.add(IPermission.READ);
                }
                if (optionalBoolean(permission.isAllowUpdate())) {
                    permissionList.add(IPermission.UPDATE);
                }
                if (optionalBoolean(permission.isAllowDelete())) {
                    permissionList.add(IPermission.DELETE);
                }
                if (optionalBoolean(permission.isAllowLimitedRead())) {
                    permissionList.add(IPermission.LIMITED_READ);
                }
                // An entry with no flag set clears that role's permissions on the stage rather
                // than setting an empty array.
                if (permissionList.size() > 0) {
                    pStage.setPermissions(role, permissionList.toArray(new IPermission[permissionList.size()]));
                } else {
                    pStage.clearPermissions(role);
                }
            }
        }
    }

    /**
     * An absent flag counts as false.
     */
    private boolean optionalBoolean(Boolean pTest) {
        if (pTest == null) {
            return false;
        }
        return pTest.booleanValue();
    }

    @Override
    public String toString() {
        // Built from the application's uid and display name at call time.
        return "UID = "+mApp.getUid() + ", Display Name = "+mApp.getDisplayName();
    }

}
