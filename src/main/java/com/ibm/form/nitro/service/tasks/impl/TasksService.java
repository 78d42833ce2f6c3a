package com.ibm.form.nitro.service.tasks.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.tasks.ITasksService;

/**
 * Holds only the data store factory, which is set through setModelFactory before use.
 */
public class TasksService implements ITasksService {

    /** The data store factory **/
    private volatile IDataStoreFactory mDataStoreFactory;

    /**
     * Setter function for the modelFactory
     *
     * @param pDataStoreFactory
     */
    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
        this.mDataStoreFactory = pDataStoreFactory;
    }
}
