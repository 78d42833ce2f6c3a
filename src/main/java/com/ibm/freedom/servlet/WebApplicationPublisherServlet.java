/*
 * Exposes the application publisher service over HTTP. A PUT request, or a POST carrying an
 * X-HTTP-Method-Override header of PUT, is wrapped in a ServletHttpHelper and handed to the
 * wrapped service's onPUT. The service is injected through setWrappedService, which has to run
 * before the first such request.
 */
package com.ibm.freedom.servlet;

import com.ibm.freedom.service.publisher.ApplicationPublisherService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web endpoint for managing application publishing
 *
 */
public class WebApplicationPublisherServlet extends HttpServlet implements Servlet {


    static final long serialVersionUID = 1L;

    /*
     * HTTP Methods
     */
    private static final String PUT_METHOD_NAME = "PUT";
    private static final String DELETE_METHOD_NAME = "DELETE";

    /**
     * The service that deals with requests made to this endpoint.
     */
    private ApplicationPublisherService mWrappedService;



    /**
     * Setter for the wrapped service
     *
     * @param pWrappedService
     *            The service
     */
    public void setWrappedService(ApplicationPublisherService pWrappedService) {
        mWrappedService = pWrappedService;
    }

 // support x-http-method-override HTTP header
    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        // The header match is exact and case-sensitive. A POST without the header, or with any
        // other value, returns without writing anything.
        String xHttpMethod = pRequest.getHeader("X-HTTP-Method-Override");

        if(null != xHttpMethod)
        {
            if (xHttpMethod.equals(DELETE_METHOD_NAME))
            {
                // DELETE is routed to the HttpServlet doDelete inherited by this class.
                doDelete(pRequest, pResponse);
            } else if (xHttpMethod.equals(PUT_METHOD_NAME))
            {
                doPut(pRequest,pResponse);
            }
        }

    }
    @Override
    protected void doPut(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        ServletHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);
        mWrappedService.onPUT(helper);


    }

}
