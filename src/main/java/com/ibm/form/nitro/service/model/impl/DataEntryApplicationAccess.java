/*
 * Data-entry variant of ApplicationAccess that inherits all its behaviour and adds
 * isUserAuthorized, which always throws NotImplementedException.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplicationAccess;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;

import org.apache.commons.lang.NotImplementedException;

public class DataEntryApplicationAccess extends ApplicationAccess implements IDataEntryApplicationAccess {

    @SuppressWarnings("rawtypes")
    public DataEntryApplicationAccess(IApplication<?> pApp, IRootModel pContainer) {
        super(pApp, pContainer);
    }

    /**
     * Callers cannot use this check for a decision: every call throws.
     */
    public boolean isUserAuthorized(IForm pForm, IStage pStage, IUser pUser, IPermission pPermission) {
        throw new NotImplementedException();

    }

}
