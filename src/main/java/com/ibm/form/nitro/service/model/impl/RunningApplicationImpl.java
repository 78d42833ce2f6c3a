/*
 * Adapts a datastore running-app record to the service-level running application interface. Most
 * properties are read straight from the wrapped record, and setter changes are persisted through
 * the shared datastore factory. Setters write through at once while auto-commit is on; turning it
 * off lets several changes be written by a single save(), which also turns auto-commit back on.
 * Forms, app pages, design users and groups are fetched from the datastore on each call and
 * wrapped in new service-model objects that carry the same root model. Status and activity come
 * from the record's type and its optional active date window.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IFormData;
import com.ibm.form.nitro.datastore.model.IGroupData;
import com.ibm.form.nitro.datastore.model.IRole;
import com.ibm.form.nitro.datastore.model.IRunningApp;
import com.ibm.form.nitro.service.deployer.DeploySettings;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IDataEntryApplicationAccess;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.freedom.common.utils.TransformingCollection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.NotImplementedException;

public class RunningApplicationImpl implements IRunningApplication
{
    /**
     * Wrapped datastore record; getters read from it, and setters change it in place before any
     * write.
     */
    protected IRunningApp mDbApp;
    /**
     * When true, each setter persists the record immediately; it is set to true at construction
     * and again by save().
     */
    protected boolean mAutoCommit;
    /**
     * Created by getApplicationAccess on first use and reused for the life of this object.
     */
    protected IDataEntryApplicationAccess mAppAccess;
    protected IRootModel mContainer;
    
    /**
     * Auto-commit starts on, so a new wrapper writes through on every set until
     * setAutoCommit(false) is called.
     */
    protected RunningApplicationImpl(IRunningApp pDbApp, IRootModel pContainer)
    {
        mDbApp = pDbApp;
        mContainer = pContainer;
        mAutoCommit = true;
    }

    public IRootModel getContainer()
    {
        return mContainer;
    }
    
    public void setAutoCommit(boolean pValue)
    {
        mAutoCommit = pValue;
    }
    
    /**
     * Writes the whole wrapped record, so one call persists every pending change, not just the
     * last one set.
     */
    private void internalUpdate()
    {
        RootModelImpl.sDataStoreFactory.getRunningAppData().updateRunningApp(mDbApp);
    }
    
    /**
     * Persists pending changes and re-enables auto-commit; for example, setAutoCommit(false),
     * setName, setDescription, save() gives one datastore update instead of two.
     */
    public void save()
    {
        internalUpdate();
        mAutoCommit = true;
    }

    /**
     * Throws IllegalStateException on every call, as do getLabel, setContent, setLabel and
     * setStatus.
     */
    public String getContent()
    {
        throw new IllegalStateException();
    }

    public Timestamp getCreated()
    {
        return mDbApp.getCreated();
    }

    public String getDescription()
    {
        return mDbApp.getDescription();
    }

    public String getLabel()
    {
        throw new IllegalStateException();
    }

    public String getName()
    {
        return mDbApp.getName();
    }

    public IEnhancedOrg getOrg()
    {
        // Resolves the org by the record's org id through the user model on every call, so no org
        // object is held here.
        return mContainer.getUserModel().getOrg(mDbApp.getOrgId());
    }

    /**
     * Type 0 yields publish-stopped and any other type value yields published; isActive treats
     * type 0 the same way.
     */
    public String getStatus()
    {
        String status = "published";
        if (mDbApp.getType() == 0)
        {
            status = "publish-stopped";
        }
        return status;
    }

    public String getTags()
    {
        return mDbApp.getTags();
    }

    public String getUid()
    {
        return mDbApp.getAppId();
    }

    public Timestamp getUpdated()
    {
        return mDbApp.getUpdated();
    }

    public String getUppercaseName()
    {
        return mDbApp.getUppercaseName();
    }

    public void setContent(String pContent)
    {
        throw new IllegalStateException();
    }

    public void setCreated(Timestamp pCreated)
    {
        mDbApp.setCreated(pCreated);
        if (mAutoCommit) internalUpdate();
    }

    public void setDescription(String pDescription)
    {
        mDbApp.setDescription(pDescription);
        if (mAutoCommit) internalUpdate();
    }

    public void setLabel(String pLabel)
    {
        throw new IllegalStateException();
    }

    public void setName(String pName)
    {
        mDbApp.setName(pName);
        if (mAutoCommit) internalUpdate();
    }

    public void setOrg(IEnhancedOrg pOrg)
    {
        // pOrg must not be null; only its org id is stored on the record.
        mDbApp.setOrgId(pOrg.getOrgId());
        if (mAutoCommit) internalUpdate();
    }

    public void setStatus(String pStatus)
    {
        throw new IllegalStateException();
    }

    public void setUpdated(Timestamp pUpdated)
    {
        mDbApp.setUpdated(pUpdated);
        if (mAutoCommit) internalUpdate();
    }

    public void setUppercaseName(String pUppercaseName)
    {
        mDbApp.setUppercaseName(pUppercaseName);
        if (mAutoCommit) internalUpdate();
    }

    public void setSourceVersion(int pVersion)
    {
        mDbApp.setSourceVersion(pVersion);
        if (mAutoCommit) internalUpdate();
    }
    public int getSourceVersion()
    {
        return mDbApp.getSourceVersion();
    }
    
    public int getAppVersion()
    {
        return mDbApp.getAppVersion();
    }

    /**
     * Builds a new settings object from this application on each call.
     */
    public IDeploySettings getDeploySettings()
    {
        return DeploySettings.fromApplication(this);
    }

    public IForm addDeployedForm(IForm pAfterForm, String pFormId)
    {
        // Only a null pAfterForm is accepted; any other value throws NotImplementedException
        // before anything is created.
        if (pAfterForm != null)
        {
            throw new NotImplementedException();
        }

        // The record is keyed by this app's org id and uid plus the caller's form id; it is stored
        // immediately and then wrapped.
        com.ibm.form.nitro.datastore.model.IForm form =
            RootModelImpl.sDataStoreFactory.createForm(getOrg().getOrgId(), getUid(), pFormId, "", "", false, 0);
        RootModelImpl.sDataStoreFactory.getFormData().createForm(form);
        
        return new FormImpl(form, mContainer, this);     
    }

    public void removeDeployedForm(IForm pForm)
    {
        IFormData formData = RootModelImpl.sDataStoreFactory.getFormData();
        com.ibm.form.nitro.datastore.model.IForm f = formData.getForm(mDbApp.getAppId(), pForm.getFormId());
        // A form that is not found leaves nothing to delete, so the call returns quietly.
        if (f == null) return;
        formData.deleteForm(f);
    }

    /**
     * Returns a new list of new FormImpl wrappers on each call; adding to or removing from the
     * list does not touch the datastore.
     */
    public List<IForm> getDeployedForms()
    {
        ArrayList<IForm> resultList = new ArrayList<IForm>();
        Iterator<com.ibm.form.nitro.datastore.model.IForm> i = RootModelImpl.sDataStoreFactory.getFormData().getFormsByApp(getUid());
        while (i.hasNext())
        {
            resultList.add(new FormImpl(i.next(), mContainer, this));
        }
        return resultList;
    }

    public IForm getForm(String pFormId)
    {
        com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory.getFormData().getForm(getUid(), pFormId);
        // Null when no form with this id exists for the app.
        if (form == null) return null;
        return new FormImpl(form, mContainer, this);
    }
    
    public IForm getFormByName(String pFormName)
    {
        // Looks the form up by alias through the root model's transaction cache, so mContainer
        // must be a RootModelImpl or the cast fails.
        com.ibm.form.nitro.datastore.model.IForm form =
            ((RootModelImpl)mContainer).getTransactionCache().getFormByAlias(getUid(), pFormName);
        if (form == null) return null;
        return new FormImpl(form, mContainer, this);
    }

    public IDataEntryApplicationAccess getApplicationAccess()    
    {
        if (mAppAccess == null)
        {
            mAppAccess = new DataEntryApplicationAccess(this, mContainer);
        }
        return mAppAccess;
    }


    public Collection<IUser> getDesignUsers()
    {
        // Copying into a HashSet drops users the datastore returns more than once, as judged by
        // their equals.
        Collection<com.ibm.form.nitro.datastore.model.IUser> designUsers =
            new HashSet<com.ibm.form.nitro.datastore.model.IUser>(
        RootModelImpl.sDataStoreFactory.getUserData().getDesignUsersByAppId(mDbApp.getOrgId(),
                mDbApp.getAppId()));
        // The decorated collection exposes each stored datastore user through the transformer,
        // which wraps it in a new UserImpl sharing this root model.
        return TransformingCollection.decorate(designUsers, new Transformer()
        {
            public Object transform(Object pInput)
            {
                com.ibm.form.nitro.datastore.model.IUser user = (com.ibm.form.nitro.datastore.model.IUser)pInput;
                return new UserImpl(user, mContainer);
            }
            
        }, null);
    }

    public Collection<IGroup> getDesignGroups()
    {
        // Collects the groups of every design role of the app; a group reached through two roles
        // appears once, since the set is a HashSet.
        Iterator<IRole> designRoleIter =
            RootModelImpl.sDataStoreFactory.getRoleData().getDesignRolesByApp(mDbApp.getOrgId(), mDbApp.getAppId());
        
        Collection<com.ibm.form.nitro.datastore.model.IGroup> designGroups = new HashSet<com.ibm.form.nitro.datastore.model.IGroup>();
        IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
        while (designRoleIter.hasNext())
        {
            // IteratorUtils.toList drains the group iterator into a list so it can be added to the
            // set in one step.
            @SuppressWarnings("unchecked")
            List<com.ibm.form.nitro.datastore.model.IGroup> roleGroups = IteratorUtils.toList(
                    groupData.getGroupsByRoleId(mDbApp.getOrgId(), mDbApp.getAppId(), designRoleIter.next().getRoleId()));
            designGroups.addAll(roleGroups);
        }
        
        return TransformingCollection.decorate(designGroups, new Transformer()
        {            
            public Object transform(Object pInput)
            {
                com.ibm.form.nitro.datastore.model.IGroup group = (com.ibm.form.nitro.datastore.model.IGroup)pInput;
                return new GroupImpl(group, mContainer);
            }
            
        }, null);
    }

    /**
     * Like getDeployedForms, wraps each stored page in a new AppPageImpl bound to this
     * application.
     */
    public Collection<IAppPage> getDeployedAppPages()
    {
        Collection<IAppPage> resultList = new ArrayList<IAppPage>();
        Iterator<com.ibm.form.nitro.datastore.model.IAppPage> i = RootModelImpl.sDataStoreFactory.getAppPageData().getAppPagesByApp(getUid());
        while (i.hasNext())
        {
            resultList.add(new AppPageImpl(i.next(), this));
        }
        return resultList;
    }
    
    /**
     * Active needs a non-zero type and the current time inside the optional window, and a null
     * date leaves that side open. For example, a start date of tomorrow gives false, while no
     * start date and an end date next week gives true.
     */
    public boolean isActive()
    {
        if (mDbApp.getType() == 0) return false;
        Date now = new Date();
        Date date = mDbApp.getActiveStartDate();
        if (date != null && date.after(now)) return false;
        date = mDbApp.getActiveEndDate();
        if (date != null && date.before(now)) return false;
        return true;
    }
    
    public String getInactiveMessage()
    {
        return mDbApp.getInactiveMessage();
    }
    
    /**
     * Same value as getName.
     */
    public String getDisplayName()
    {
        return mDbApp.getName();
    }
    
    public String getDeployedDefaultLaunchId()
    {
    	return mDbApp.getDeployedDefaultLaunchId();
    }

    /**
     * Null when the record has no creator; otherwise a new UserImpl wrapper.
     */
    public IUser getCreatedBy()
    {
    	IUser returnUser = null;
    	com.ibm.form.nitro.datastore.model.IUser user = mDbApp.getCreatedBy();
    	if (user != null)
    	{
    		returnUser = new UserImpl(user, mContainer);
    	}
        return returnUser;
    }

    /**
     * Same as getCreatedBy, for the last modifier.
     */
    public IUser getLastModifiedBy()
    {
    	IUser returnUser = null;
    	com.ibm.form.nitro.datastore.model.IUser user = mDbApp.getLastModifiedBy();
    	if (user != null)
    	{
    		returnUser = new UserImpl(user, mContainer);
    	}
        return returnUser;
    }
}
