/*
 * Answers a GET with the JSON in the classpath resource tasks/tasksSampleResponseData.json, read
 * as UTF-8 and parsed anew on each request into a JSONValue. Any failure during reading or parsing
 * becomes an empty 500 response. The tasks service is held through a getter and setter for
 * injection.
 */
package com.ibm.form.nitro.endpoints.tasks;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tasks.ITasksService;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.parser.JSONParser;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TasksEntryPoint implements StandardVerifiers {

    private ITasksService mTasksService;

    public ITasksService getTasksService() {
        return mTasksService;
    }

    public void setTasksService(ITasksService pTasksService) {
        mTasksService = pTasksService;
    }
            
    /**
     * Returns the User tasks information, read from a bundled sample resource.
     * 
     */
    @GET
    @Produces("application/json")
    public Response getUserTasks(@Context IOrg pOrg, @Context IUser pUser) {
        // Resolved from the classpath root; a missing resource yields null, which makes the reader
        // constructor throw and ends in the 500 below.
        InputStream is = TasksEntryPoint.class.getClassLoader().getResourceAsStream("tasks/tasksSampleResponseData.json");
        try{
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            JSONValue tasks = new JSONValue(new JSONParser(isr).parse());
            return Response.ok(tasks).build();
        }catch(Exception e){
            // Covers a missing resource, an unsupported encoding and malformed JSON alike,
            // returning no body.
            return Response.serverError().build();
        }
    }

}
