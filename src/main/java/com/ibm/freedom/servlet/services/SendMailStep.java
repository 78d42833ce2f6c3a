package com.ibm.freedom.servlet.services;

import com.ibm.form.nitro.service.mail.ISendMailService;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;

import java.util.List;
import java.util.Map;

/**
 * 
 * Class implementing the step for sending Mails.
 *
 */
public class SendMailStep {
    /**
     * Mail service used by every overload. While it is null, all sendEmail variants return without
     * sending and without throwing.
     */
    public static ISendMailService sINSTANCE = null;

    /**
     * Sends an email with an empty Reply To.
     * 
     * @param pEmailTarget - The target address(es)
     * @param pCCTarget - The CC address(es)
     * @param pBCCTarget - The BCC address(es)
     * @param pSubject - The subject
     * @param pContent - The content (body of the message)
     */
	public static void sendEmail(String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, Map<String, Object> pContent)
			throws FreedomException {
		// Passes "" as Reply To rather than null; the chain ends in the eight-argument overload.
		sendEmail(null, pEmailTarget, pCCTarget, pBCCTarget, pSubject, pContent, "");
	}

    /**
     * Sends an email without attachments.
     * 
     * @param pEmailTarget - The target address(es)
     * @param pCCTarget - The CC address(es)
     * @param pBCCTarget - The BCC address(es)
     * @param pSubject - The subject
     * @param pContent - The content (body of the message)
     * @param pReplyTo - The Reply To
     */
	public static void sendEmail(String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, Map<String, Object> pContent, String pReplyTo)
		throws FreedomException {
		// No HTTP helper and no attachments are available on this path, so both are passed as
		// null.
		sendEmail(null, pEmailTarget, pCCTarget, pBCCTarget, pSubject, null, pContent, pReplyTo);
	}

    /**
	 * Sends an email through the mail service; does nothing when no mail service is set.
     * @param pHttpHelper - The HttpHelper
     * @param pEmailTarget - The target address(es)
     * @param pCCTarget - The CC address(es)
     * @param pBCCTarget - The BCC address(es)
     * @param pSubject - The subject
     * @param pAttachments - The list of attachements
     * @param pContent - The content (body of the message)
     * @param pReplyTo - The Reply To
     */
	public static void sendEmail(IHttpHelper pHttpHelper, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, List pAttachments, Map<String, Object> pContent, String pReplyTo)
		throws FreedomException {
        // A null service is a silent no-op, so callers cannot tell whether a mail was sent.
        if (sINSTANCE != null) {
            sINSTANCE.sendMail(pHttpHelper, pEmailTarget, pCCTarget, pBCCTarget, pSubject, pAttachments, pContent, pReplyTo);
        }
	}

    

    /**
	 * Sends an email with an empty Reply To; the controller is not used.
	 * @param pEmailTarget - The target address(es)
	 * @param pCCTarget - The CC address(es)
	 * @param pBCCTarget - The BCC address(es)
	 * @param pSubject - The subject
	 * @param pContent - The content (body of the message)
     */
	public static void sendEmail(IWorkflowController pController, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, Map<String, Object> pContent)
		throws FreedomException {
		// pController is ignored; this is the same as the five-argument form without a controller.
		sendEmail(pEmailTarget, pCCTarget, pBCCTarget, pSubject, pContent, "");
	}

	/**
	 * Sends an email without attachments; the controller is not used.
	 * @param pEmailTarget - The target address(es)
	 * @param pCCTarget - The CC address(es)
	 * @param pBCCTarget - The BCC address(es)
	 * @param pSubject - The subject
	 * @param pContent - The content (body of the message)
	 * @param pReplyTo - The Reply To
     */
	public static void sendEmail(IWorkflowController pController, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, Map<String, Object> pContent, String pReplyTo)
		throws FreedomException {
		// pController is ignored; only the mail fields are forwarded.
		sendEmail(pEmailTarget, pCCTarget, pBCCTarget, pSubject, pContent, pReplyTo);
	}

    /**
	 * Sends an email with attachments; the controller is not used.
	 * @param pHttpHelper - The HttpHelper
	 * @param pEmailTarget - The target address(es)
	 * @param pCCTarget - The CC address(es)
	 * @param pBCCTarget - The BCC address(es)
	 * @param pSubject - The subject
	 * @param pAttachments - The list of attachements
	 * @param pContent - The content (body of the message)
	 * @param pReplyTo - The Reply To
     */
    public static void sendEmail(IWorkflowController pController, IHttpHelper pHttpHelper, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject, List pAttachments, Map<String, Object> pContent, String pReplyTo)
            throws FreedomException {
        // pController is ignored; the helper and attachments are forwarded unchanged.
        sendEmail(pHttpHelper, pEmailTarget, pCCTarget, pBCCTarget, pSubject, pAttachments, pContent, pReplyTo);
    }

}
