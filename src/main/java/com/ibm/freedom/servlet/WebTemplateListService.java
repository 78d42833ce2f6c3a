/*
 * Answers GET requests by wrapping the request and response in a ServletHttpHelper and handing it
 * to the onGET of a TemplateListService that init creates.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.service.templates.TemplateListService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web endpoint for listing templates
 *
 */
public class WebTemplateListService extends HttpServlet implements Servlet {

    static final long serialVersionUID = 1L;

    /**
     * The service that deals with requests made to this endpoint.
     */
    private TemplateListService mWrappedService;


    /*  (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        IHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);
        mWrappedService.onGET(helper);
    }


    @Override
    public void init() throws ServletException {
        super.init();
        // Created once in init, so every GET on this servlet instance uses the same service
        // object.
        mWrappedService = new TemplateListService();
    }
}
