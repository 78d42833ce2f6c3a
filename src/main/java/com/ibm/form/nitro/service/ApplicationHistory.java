/*
 * Holds one history record of a change to an application: who made it, when, a change type, a
 * message code and a free-text description. The static codes table maps each message code to a
 * localized message. getLocalizedType maps each type constant to a localized label, so callers
 * turn stored values into display text through these two lookups. Dates are copied on the way in
 * and on the way out, so callers cannot change a record's date through a Date they passed in or
 * received. The no-argument constructor fills only a fresh id and the current time, and the other
 * fields are set through setters.
 */
package com.ibm.form.nitro.service;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApplicationHistory {
    
    /**
     * Change type values kept in the type field; getLocalizedType recognises exactly these six
     * strings.
     */
    public static final String TYPE_CREATE = "CREATE";
    public static final String TYPE_UPDATE = "UPDATE";
    public static final String TYPE_DELETE = "DELETE";
    public static final String TYPE_COMPILE = "COMPILE";
    public static final String TYPE_PUBLISH = "PUBLISH";
    public static final String TYPE_UNPUBLISH = "UNPUBLISH";
    
    /**
     * Message codes kept in the code field; each of these seven has an entry in codes, and the
     * unpublish-for-upgrade code has no matching TYPE_ constant.
     */
    public static final String CODE_CREATE_APPLICATION = "CLFNI0990I";
    public static final String CODE_UPDATE_APPLICATION = "CLFNI0991I";
    public static final String CODE_DELETE_APPLICATION = "CLFNI0992I";
    public static final String CODE_COMPILE_APPLICATION = "CLFNI0993I";
    public static final String CODE_PUBLISH_APPLICATION = "CLFNI0994I";
    public static final String CODE_UNPUBLISH_APPLICATION = "CLFNI0995I";
    public static final String CODE_UNPUBLISH_FOR_UPGRADE_APPLICATION = "CLFNI1020I";
    
    /**
     * Filled once when the class loads, keyed by the CODE_ constants above.
     */
    public static final Map<String, LocalizedString> codes = new HashMap<String, LocalizedString>();
    static {
        codes.put(CODE_CREATE_APPLICATION, Messages.ApplicationHistory_CLFNI0990I_create_application);
        codes.put(CODE_UPDATE_APPLICATION, Messages.ApplicationHistory_CLFNI0991I_update_application);
        codes.put(CODE_DELETE_APPLICATION, Messages.ApplicationHistory_CLFNI0992I_delete_application);
        codes.put(CODE_COMPILE_APPLICATION, Messages.ApplicationHistory_CLFNI0993I_compile_application);
        codes.put(CODE_PUBLISH_APPLICATION, Messages.ApplicationHistory_CLFNI0994I_publish_application);
        codes.put(CODE_UNPUBLISH_APPLICATION, Messages.ApplicationHistory_CLFNI0995I_unpublish_application);
        codes.put(CODE_UNPUBLISH_FOR_UPGRADE_APPLICATION, Messages.ApplicationHistory_CLFNI1020I_unpublish_for_upgrade_application);
    }
    
    private String appId;
    private String historyId;
    private String code;
    private String author;
    private String authorDisplayName;
    private String type;
    private String description;
    private Date date;
    
    /**
     * Looks the stored code up in codes, so a null code or an unregistered code yields null.
     */
    public LocalizedString getLocalizedDescription() {
        return codes.get(code);
    }
    
    /**
     * Calls equals on type, so type must be set before this is called; any string other than the
     * six TYPE_ constants falls through to the final return null.
     */
    public LocalizedString getLocalizedType() {
        if (type.equals(TYPE_CREATE)) {
            return Messages.ApplicationHistory_NON_CLF_create;
        } else if (type.equals(TYPE_UPDATE)) {
            return Messages.ApplicationHistory_NON_CLF_update;
        } else if (type.equals(TYPE_DELETE)) {
            return Messages.ApplicationHistory_NON_CLF_delete;
        } else if (type.equals(TYPE_COMPILE)) {
            return Messages.ApplicationHistory_NON_CLF_compile;
        } else if (type.equals(TYPE_PUBLISH)) {
            return Messages.ApplicationHistory_NON_CLF_publish;
        } else if (type.equals(TYPE_UNPUBLISH)) {
            return Messages.ApplicationHistory_NON_CLF_unpublish;
        }
        return null;
    }
    
    /**
     * Builds a record from values read back from storage; pChangeDesc becomes description, and the
     * author pair fills author and authorDisplayName.
     */
    public ApplicationHistory(String pHistoryId, String pAppId, Date pChangeDate, String pChangeType, String pChangeCode, String pChangeDesc, String pChangeAuthor, String pChangeAuthorDisplayName) {
        historyId = pHistoryId;
        appId = pAppId;
        type = pChangeType;
        // Copies the date so later changes to the caller's Date object do not alter this record; a
        // null date stays null.
        date = ( pChangeDate == null ) ? null : new Date(pChangeDate.getTime());
        code = pChangeCode;
        author = pChangeAuthor;
        authorDisplayName = pChangeAuthorDisplayName;
        description = pChangeDesc;
    }
    
    /**
     * Starts a new record with a generated id and the current time; the application id, type,
     * code, description and author stay null until set.
     */
    public ApplicationHistory() {
        historyId = UuidUtilities.getUuid();
        date = new Date();
    }
    
    public String getAppId() {
        return appId;
    }
    
    public void setAppId(String pAppId) {
        appId = pAppId;
    }
    
    public String getHistoryId() {
        return historyId;
    }
    
    public void setHistoryId(String pHistoryId) {
        historyId = pHistoryId;
    }
    
    public String getCode() {
        return code;
    }
    
    public void setCode(String pCode) {
        code = pCode;
    }
    
    public String getAuthor() {
        return author;
    }
    
    public void setAuthor(String pAuthor) {
        author = pAuthor;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String pType) {
        type = pType;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String pDescription) {
        description = pDescription;
    }
        
    /**
     * Returns a copy, so changing the result leaves this record untouched; date must not be null
     * here because getTime is called on it.
     */
    public Date getDate() {
        return new Date(date.getTime());
    }
    
    public void setDate(Date pTimestamp) {
        // Same copying rule as the constructor: keeps a private copy, or null.
        date = ( pTimestamp == null ) ? null : new Date(pTimestamp.getTime());
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String pDisplayName) {
        authorDisplayName = pDisplayName;
    }
}
