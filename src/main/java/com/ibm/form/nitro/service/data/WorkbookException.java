package com.ibm.form.nitro.service.data;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.freedom.FreedomException;

/**
 * A spreadsheet could not be imported; the message says which row, cell or sheet failed.
 */
public class WorkbookException extends FreedomException {

    private static final long serialVersionUID = 1L;

    public WorkbookException(String pMessage) {
        super(pMessage);
    }

    public WorkbookException(LocalizedString pMessage) {
        this(pMessage, new String[0], null);
    }

    public WorkbookException(LocalizedString pMessage, String pArg) {
        this(pMessage, new String[] { pArg }, null);
    }

    public WorkbookException(LocalizedString pMessage, String pArg, Throwable pCause) {
        this(pMessage, new String[] { pArg }, pCause);
    }

    public WorkbookException(LocalizedString pMessage, String[] pArgs) {
        this(pMessage, pArgs, null);
    }

    public WorkbookException(LocalizedString pMessage, String[] pArgs, Throwable pCause) {
        super(LocalizedStringFormat.bind(pMessage, (Object[]) pArgs), pCause, null);
    }
}
