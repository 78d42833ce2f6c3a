package com.ibm.form.nitro.service.tasks;

/**
 * The service behind the tasks endpoint.
 */
public interface ITasksService {
}
