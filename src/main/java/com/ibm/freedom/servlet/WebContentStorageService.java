/*
 * Serves stored attachments over HTTP. A GET takes the first path segment after the servlet path
 * as the attachment id, loads the attachment through the injected attachment service and streams
 * its bytes back with the stored file name and content type. A missing attachment yields 404. POST
 * is always answered with 400 and an illegal-URL message. Failures during GET are logged and
 * answered with 400 or 500.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web service endpoint for handling file attachments
 */
public class WebContentStorageService extends HttpServlet implements Servlet {

    private static final long serialVersionUID = -419492722343823L;

    /**
     * Injected through setAttachmentService and must be set before the first GET.
     */
    private IAttachmentService mAttachmentService;
    private static Log sLog = LogFactory.getLog(WebContentStorageService.class);


    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
            IOException {
        ServletHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);
        // getURLVar(0) returns null for a missing or blank segment, so the lookup may be asked for
        // a null id. Path info /42 gives 42.
        this.onGET(helper, helper.getURLVar(0));
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException{
        ServletHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);

        String msg = LocalizedStringFormat.bind(Messages.AppACLHttpContext_CLFNI0130I_IllegalURL, pRequest.getRequestURI());

        helper.sendError("onPOST", msg, null, 400);
    }

    /**
     * Setter for attachment service
     *
     * @param pAttachmentService attachment service
     */
    public void setAttachmentService(IAttachmentService pAttachmentService) {
        mAttachmentService = pAttachmentService;
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }



    /**
     * Sends the attachment with the given id
     */
    public void onGET(IHttpHelper pHttpHelper, String pId) {
        sLog.trace("onGET, pId = " + pId);
        try {

            IAttachment attachment = mAttachmentService.getAttachmentById(pHttpHelper, null, pId);
            this.sendFile(pHttpHelper, attachment);


        } catch (NumberFormatException nfe) {
            // A NumberFormatException from the lookup is answered as an invalid id with 400. Any
            // other exception becomes 500. Both cases are logged at fatal level first.
            sLog.fatal(Messages.ContentStorageService_CLFNI0061E_NumberFormatException, new String[]{pId}, nfe);
            pHttpHelper.sendError("onGet", Messages.ContentStorageService_CLFNI0057E_InvalidItemId.toString(), nfe, 400);
        } catch (Exception ex) {
            sLog.fatal(Messages.CLFNI0123E_Exception, null, ex);
            pHttpHelper.sendError("onGET", ex, 500);
        }
    }

    /**
     * Gets the content out of the database and sends the data back in the response
     * @param pHttpHelper helper for the response
     * @param pAttachment the attachment model object
     */
    protected void sendFile(IHttpHelper pHttpHelper, IAttachment pAttachment) throws SQLException, FreedomException {
        if (pAttachment == null) {
            // A null result from the lookup means no such attachment, answered with 404 and a
            // not-found message.
            pHttpHelper.sendStatus(404, Messages.ContentStorageService_CLFNI0060I_NotFound.toString());
        } else {
            byte[] content = pAttachment.getContent();
            String fileName = pAttachment.getFileName();
            String contentType = pAttachment.getContentType();

            // Keep browsers from sniffing a content type other than the declared one
            pHttpHelper.setHeader("X-Content-Type-Options", "nosniff");

            // The length comes from the loaded byte array, so the whole content is held in memory
            // before it is sent.
            pHttpHelper.sendFile(new ByteArrayInputStream(content), content.length, fileName, contentType, true);
        }
    }
}
