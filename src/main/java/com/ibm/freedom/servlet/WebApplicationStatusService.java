/*
 * Answers GET requests by wrapping the request and response in a ServletHttpHelper and passing it,
 * together with the injected root model, to an ApplicationStatusService created in init.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.service.status.ApplicationStatusService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web endpoint for application status
 *
 */
public class WebApplicationStatusService extends HttpServlet implements Servlet {

    static final long serialVersionUID = 1L;

    /**
     * The service that deals with requests made to this endpoint.
     */
    private ApplicationStatusService mWrappedService;

    private IRootModel mRootModel;


    /*  (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        IHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);
        mWrappedService.onGET(helper,mRootModel);
    }

    /**
     * Setter for the root model
     *
     * @param pRootModel RootModel
     */
    public void setRootModel(IRootModel pRootModel) {
        // The root model is handed to the service on every GET. If it was never set, the service
        // receives null.
        mRootModel = pRootModel;
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // The service is created once per servlet instance here, before the container routes any
        // request to it.
        mWrappedService = new ApplicationStatusService();
    }
}
