/*
 * Names the three ways a reminder due date is given, and turns the stored string form back into a
 * constant.
 */
package com.ibm.form.nitro.service.reminders;

/**
 * How the due date of a stage reminder is given. Each constant carries the string form used in the
 * application source and in the reminder meta data.
 */
public enum DueDateType {
    /** The due date is a number of days after the record entered the stage */
    IDLE_VALUE("idleValue"),
    /** The due date is a fixed calendar date */
    CALENDAR_DATE("calendarDate"),
    /** The due date is the value of a field of the record */
    FIELD_VALUE("fieldValue");

    /**
     * The string form that value() returns and valueFrom matches against.
     */
    private final String mValue;

    DueDateType(String pValue) {
        mValue = pValue;
    }

    /**
     * The match is exact; null for an unknown or null argument.
     */
    public static DueDateType valueFrom(String pValue) {
        // Compares against the string form, not the constant names: valueFrom("calendarDate")
        // gives CALENDAR_DATE, but "CALENDAR_DATE" gives null.
        for (DueDateType type : values()) {
            if (type.mValue.equals(pValue)) {
                return type;
            }
        }
        return null;
    }

    public String value() {
        return mValue;
    }
}
