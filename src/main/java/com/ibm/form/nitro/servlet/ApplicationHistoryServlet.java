/*
 * Servlet that answers only GET requests by wrapping the request and response in a
 * ServletHttpHelper and passing it to the injected ApplicationHistoryService; other HTTP methods
 * fall through to HttpServlet's default handling.
 */
package com.ibm.form.nitro.servlet;

import com.ibm.form.nitro.service.ApplicationHistoryService;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.servlet.ServletHttpHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationHistoryServlet extends HttpServlet {

    private static final long serialVersionUID = 3786317531069818223L;

    private transient ApplicationHistoryService appHistoryService;

    public void setApplicationHistoryService(
            ApplicationHistoryService pAppHistoryService) {
        // Must be set before the first GET arrives, because doGet calls the service directly.
        this.appHistoryService = pAppHistoryService;
    }

    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResp) throws ServletException,
            IOException {

        IHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResp);

        appHistoryService.onGET(httpHelper);
    }
}
