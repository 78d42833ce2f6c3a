/*
 * Declares a per-record filter with one check for each operation; each check returns true to drop
 * the record. The user it judges for is supplied either as a name through setUser or as a user
 * object through setIUser.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Map;

/**
 * Decides, record by record, whether the current user is kept from creating, reading, updating
 * or deleting it; true means the record is filtered out.
 */
public interface IRowLevelFilter {

    boolean isFilteredCreate(Data pConnection, String pFormUID, String pAppUID, Map<String, Object> pBusinessObject);

    boolean isFilteredRead(Data pConnection, String pFormUID, String pAppUID, Map<String, Object> pBusinessObject);

    /**
     * Unlike the other checks, the update check also receives the record as it was before the
     * change.
     */
    boolean isFilteredUpdate(Data pConnection, String pFormUID, String pAppUID, Map<String, Object> pBusinessObject,
                             Map<String, Object> pPrevBusinessObject);

    boolean isFilteredDelete(Data pConnection, String pFormUID, String pAppUID, Map<String, Object> pBusinessObject);

    void setUser(String pUser);

    void setIUser(IUser pUser);

    IUser getIUser();
}
