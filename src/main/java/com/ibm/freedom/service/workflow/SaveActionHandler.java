/*
 * After a draft is saved, optionally emails the given address a link to the saved data. The
 * subject is built from the application name and form label. The body is sent both as plain text
 * and as a small JSON document carrying the link.
 */
package com.ibm.freedom.service.workflow;

import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.servlet.services.SendMailStep;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.HashMap;
import java.util.Map;

public class SaveActionHandler
{
	/**
	 * Fixed at construction; when it is false, performPostSaveAction does nothing.
	 */
	private boolean mIsEmailOptionOffered;
	
	public SaveActionHandler(boolean isEmailOptionOffered)
	{
    	mIsEmailOptionOffered = isEmailOptionOffered;
	}
	
	public void performPostSaveAction(String targetEmail, String formLabel, String applicationName, String linkToSavedData) 
    {
		// A null address also skips the mail.
		if (mIsEmailOptionOffered && targetEmail != null)
    	{
        	String emailSubject = LocalizedStringFormat.bind(Messages.SendMail_NON_CLF_DraftSavedEmailSubject, applicationName, formLabel);

        	Map<String, Object> mailContent = new HashMap<String, Object>();
      
        	// Plain text body
        	mailContent.put("plain", LocalizedStringFormat.bind(Messages.SendMail_NON_CLF_DraftSavedEmailContent, linkToSavedData));
      
        	// JSON body carrying the link to the saved data
        	String jsonContent = "{\n" +
        	    			 "  \"url\": \"" + linkToSavedData + "\"\n" +
        	    			 "}";
        	// Each mailContent entry is one body variant, keyed by its content type label.
        	mailContent.put("application/embed+json", jsonContent);
      
    		try
    		{ 
    			// Empty strings fill the two arguments between the recipient and the subject.
    			SendMailStep.sendEmail(targetEmail, "", "", emailSubject, mailContent);          		
    		}
    		catch(FreedomException e)
    		{
    			/*
    			 * The email failed. Do not cause the entire action to fail.
    			 */
    		}
    	}    	
    }	
}
