/*
 * Reports a failed spreadsheet import through the services platform exception. The message can be
 * plain text or localized, with its bind arguments and an optional cause.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * A spreadsheet could not be imported; the message says which row, cell or sheet failed.
 */
public class WorkbookException extends ServicesPlatformException {

    private static final long serialVersionUID = 1L;

    public WorkbookException(String pMessage) {
        super(pMessage);
    }

    public WorkbookException(LocalizedString pMessage) {
        super(pMessage);
    }

    public WorkbookException(LocalizedString pMessage, String pArg) {
        // A single argument is wrapped in a one-element array, so it binds as the message's first
        // argument.
        super(pMessage, new Object[] { pArg });
    }

    public WorkbookException(LocalizedString pMessage, String pArg, Throwable pCause) {
        // Same wrapping as above, keeping the underlying failure as the cause.
        super(pMessage, new Object[] { pArg }, pCause);
    }

    public WorkbookException(LocalizedString pMessage, String[] pArgs) {
        super(pMessage, pArgs);
    }

    public WorkbookException(LocalizedString pMessage, String[] pArgs, Throwable pCause) {
        super(pMessage, pArgs, pCause);
    }
}
