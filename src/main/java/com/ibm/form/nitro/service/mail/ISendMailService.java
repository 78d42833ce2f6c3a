package com.ibm.form.nitro.service.mail;

import com.ibm.form.nitro.service.web.IHttpHelper;

import java.util.List;
import java.util.Map;

/**
 * Sends e-mail.
 */
public interface ISendMailService {

    /**
     * Sends the email message.
     *
     * @param pHttpHelper the http helper used to look up attachments, may be null
     * @param pEmailTarget a comma separated list of addresses
     * @param pCCTarget a comma separated list of addresses for the CC field
     * @param pBCCTarget a comma separated list of addresses for the BCC field
     * @param pSubject the subject to display in the email
     * @param pAttachments mime attachments list that at least contains the UUID for the attachment
     * @param pContent the content of the email, mapping of content type to content value
     * @param pReplyTo a comma separated list of addresses for the "Reply-To" field
     */
    void sendMail(IHttpHelper pHttpHelper, String pEmailTarget, String pCCTarget, String pBCCTarget, String pSubject,
                  List pAttachments, Map<String, Object> pContent, String pReplyTo);
}
