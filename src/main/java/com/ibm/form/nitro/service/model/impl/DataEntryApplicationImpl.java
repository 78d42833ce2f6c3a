/*
 * Data-entry application backed by a datastore IApp record. Deployed forms and app pages are
 * stored through the static factory RootModelImpl.sDataStoreFactory. Each getter wraps the records
 * it finds in new FormImpl or AppPageImpl objects, so the lists it returns are fresh and callers
 * may edit them. The DataEntryAppDeployedInfoImpl built in the constructor does the publishing by
 * calling back into the add, remove and get methods here.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IApplicationWithServices;
import com.ibm.form.nitro.datastore.model.IFormData;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IDataEntryAppDeployedInfo;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplicationAccess;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IRootModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class DataEntryApplicationImpl extends ApplicationImpl<IDataEntryApplicationAccess> implements IDataEntryApplication {

    /**
     * Created once per application and bound to this instance.
     */
    private IDataEntryAppDeployedInfo mDeployedInfo;

    public DataEntryApplicationImpl(IApp pDbApp, IRootModel pContainer) {
        super(pDbApp, pContainer);
        mDeployedInfo = new com.ibm.form.nitro.service.model.impl.DataEntryAppDeployedInfoImpl(this, pContainer);
    }

    @Override
    public IDataEntryAppDeployedInfo getDeployedInfo() {
        return mDeployedInfo;
    }

    /**
     * Only appending is supported: pAfterForm must be null. The record starts with empty alias and
     * label, flag false and order 0, and the publishing code then sets the real values and saves.
     */
    @Override
    public IForm addDeployedForm(IForm pAfterForm, String pFormId) {

        // Inserting after a given form is not supported
        if (pAfterForm != null) {
            throw new NotImplementedException();
        }

        com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory
                .createForm(getOrg().getOrgId(), getUid(), pFormId, "", "", false, 0);
        RootModelImpl.sDataStoreFactory.getFormData().createForm(form);
        return new FormImpl(form, mContainer, this);
    }

    @Override
    public void removeDeployedForm(IForm pForm) {
        IFormData formData = RootModelImpl.sDataStoreFactory.getFormData();
        // The record is looked up by the app's uuid and the form id; if it is already gone,
        // nothing happens.
        com.ibm.form.nitro.datastore.model.IForm f = formData.getForm(mDbApp.getUuid(), pForm.getFormId());
        if (f != null) {
            formData.deleteForm(f);
        }
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public List<IForm> getDeployedForms() {
        // A new list is built on each call, so callers such as the publisher may remove entries
        // without touching stored data.
        List resultList = new ArrayList();
        java.util.Iterator<com.ibm.form.nitro.datastore.model.IForm> i = RootModelImpl.sDataStoreFactory.getFormData().getFormsByApp(getUid());
        while (i.hasNext()) {
            resultList.add(new FormImpl(i.next(), mContainer, this));
        }
        return resultList;
    }

    @Override
    public Collection<IAppPage> getDeployedAppPages() {
        List<IAppPage> resultList = new ArrayList<IAppPage>();
        Iterator<com.ibm.form.nitro.datastore.model.IAppPage> i = RootModelImpl.sDataStoreFactory.getAppPageData().getAppPagesByApp(getUid());
        while (i.hasNext()) {
            resultList.add(new AppPageImpl(i.next(), this));
        }
        return resultList;
    }

    @Override
    public IForm getForm(String pFormId) {
        // Returns null instead of throwing when the app has no form with this id.
        com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory.getFormData().getForm(getUid(), pFormId);
        if (form == null) {
            return null;
        } else {
            return new FormImpl(form, mContainer, this);
        }
    }
    
    @Override
    public IForm getFormByName(String pFormName) {
        // Same lookup as getForm but matched on the form's alias.
        com.ibm.form.nitro.datastore.model.IForm form = RootModelImpl.sDataStoreFactory.getFormData().getFormByAlias(getUid(), pFormName);
        if (form == null) {
            return null;
        } else {
            return new FormImpl(form, mContainer, this);
        }
    }

    @Override
    public IDataEntryApplicationAccess getApplicationAccess() {
        // Created on first call and cached in the inherited mAppAccess, so later calls return the
        // same instance.
        if (mAppAccess == null) {
            mAppAccess = new DataEntryApplicationAccess(this, mContainer);
        }
        return mAppAccess;
    }

    @Override
    public boolean isExposeServicesDataAvailable() {
        // Only a datastore record that is an IApplicationWithServices carries expose flags; for
        // any other record isExposeRead and isExposeWrite also report false.
        if (mDbApp instanceof IApplicationWithServices) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isExposeRead() {
        if (mDbApp instanceof IApplicationWithServices) {
            return ((IApplicationWithServices)mDbApp).isExposeRead();
        }
        return false;
    }

    @Override
    public boolean isExposeWrite() {
        if (mDbApp instanceof IApplicationWithServices) {
            return ((IApplicationWithServices)mDbApp).isExposeWrite();
        }
        return false;
    }

    @Override
    public String getDeployedDefaultLaunchId() {
        return mDbApp.getDeployedDefaultLaunchId();
    }

    @Override
    public IAppPage addDeployedAppPage(String pAppPageUid, String pAlias, String pLabel, int pOrder) {
        // The page record is created and persisted at once with its real alias, label and order,
        // unlike addDeployedForm, which starts with empty values.
        com.ibm.form.nitro.datastore.model.IAppPage dbAppPage = RootModelImpl.sDataStoreFactory.createAppPage(getOrg().getOrgId(), getUid(),
                pAppPageUid, pAlias, pLabel, pOrder);
        RootModelImpl.sDataStoreFactory.getAppPageData().createAppPage(dbAppPage);
        return new AppPageImpl(dbAppPage, this);
    }

    @Override
    public void removeDeployedAppPage(IAppPage pDeployedAppPage) {
        // Deletion goes by the app's uuid and the page id, with no existence check here.
        RootModelImpl.sDataStoreFactory.getAppPageData().deleteAppPage(mDbApp.getUuid(), pDeployedAppPage.getId());
    }

}
