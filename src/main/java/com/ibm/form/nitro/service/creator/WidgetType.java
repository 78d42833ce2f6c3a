/*
 * Lists the kinds of form widgets; each constant carries a description string that getDesc
 * returns, and DataColumns stores one of these per column number.
 */
package com.ibm.form.nitro.service.creator;

public enum WidgetType
{
    ATTACHMENT("ATTACHMENT"),
    BUTTON("BUTTON"),
    CHECKBOX("CHECKBOX"),
    CHOICESLIDER("CHOICESLIDER"),
    CURRENCY("CURRENCY"),
    DATE("DATE"),
    DROPDOWN("DROPDOWN"),
    EMAILADDRESS("EMAILADDRESS"),
    HORIZONTALLINE("HORIZONTALLINE"),
    HTMLAREA("HTMLAREA"),
    IMAGE("IMAGE"),
    MEDIA("MEDIA"),
    NAVIGATOR("NAVIGATOR"),
    NUMBER("NUMBER"),
    NUMERICSLIDER("NUMERICSLIDER"),
    PASSWORD("PASSWORD"),
    PROCESSINGINSTRUCTION("PROCESSINGINSTRUCTION"),
    REFERENCE("REFERENCE"),
    RICHTEXTAREA("RICHTEXTAREA"),
    SECTION("SECTION"),
    SELECTMANY("SELECTMANY"),
    SELECTONE("SELECTONE"),
    STATICWEBLINK("STATICWEBLINK"),
    SURVEYQUESTION("SURVEYQUESTION"),
    SURVEY("SURVEY"),
    TABFOLDER("TABFOLDER"),
    TABLE("TABLE"),
    TEXTAREA("TEXTAREA"),
    TEXTFIELD("TEXTFIELD"),
    TIMESTAMP("TIMESTAMP"),
    TIME("TIME"),
    WEBLINK("WEBLINK"),
    NOT_APPLICABLE("NOT_APPLICABLE");
    
    /**
     * Set once by the constructor; every constant passes its own name, so this text matches name()
     * exactly.
     */
    private String desc;
    
    WidgetType( String pDesc ) {
        this.desc = pDesc;
    }
    
    /**
     * Returns the same text as name(), so a rename must keep both in step.
     */
    public String getDesc() {
        return this.desc;
    }
    
}
