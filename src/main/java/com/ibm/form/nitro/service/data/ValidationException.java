/*
 * Signals a field value that failed validation. It carries an ApplicationFailure for the client
 * made of a failure code, the message values that name the field, and a review action.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.freedom.ApplicationFailure;
import com.ibm.freedom.FreedomException;

import java.util.List;

/**
 * A field value of a record failed its validation. The failure's message values name the field
 * (label first, then name).
 */
public class ValidationException extends FreedomException {

    private static final long serialVersionUID = 1L;

    private static final String INVALID_CODE = "ERR_DATA_FIELD_INVALID";
    /**
     * Every failure built by this class proposes this action, whatever its code.
     */
    private static final String REVIEW_ACTION = "ACT_REVIEW_DATA";

    /** An invalid value of the field the values name. */
    public ValidationException(List<String> pMessageValues) {
        // Builds a failure with no message text, only the invalid-field code and the field's
        // values.
        this(null, null, INVALID_CODE, pMessageValues);
    }

    /**
     * @param pMessage the message, or null
     * @param pArgs the values bound to the message, or null
     * @param pCode the failure code reported to the client
     * @param pMessageValues the values of the failure's message
     */
    public ValidationException(LocalizedString pMessage, Object[] pArgs, String pCode, List<String> pMessageValues) {
        // The message is bound only when one is given, so pArgs is ignored when pMessage is null;
        // the failure's final list is always null here.
        super(pMessage == null ? null : LocalizedStringFormat.bind(pMessage, pArgs), null,
                new ApplicationFailure(pCode, pMessageValues, REVIEW_ACTION, (List<String>) null));
    }
}
