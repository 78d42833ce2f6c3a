package com.ibm.form.nitro.service.data;

/**
 * How a record is written. The defaults are those of a user saving a record through the data
 * endpoints; imports and drafts change some of them.
 */
public class UpdateOptions {

    /** Write the form's own (non-reference) values. */
    public boolean mDoNonReference = true;

    /** Write the values of reference fields. */
    public boolean mDoReferences = true;

    /** Store the record in the stage it names, without the stage's access check. */
    public boolean mForceStage = false;

    /** A refused update throws instead of returning false. */
    public boolean mPermissionFailuresThrowExceptions = true;

    /** Return only the uid of the written record. */
    public boolean mReturnOnlyUid = false;

    /** Read the written record back and return it. */
    public boolean mReturnUpdatedBO = true;

    /** Sanitize the values (rich text and the like) before they are written. */
    public boolean mSanitizeData = false;

    /** The record is saved as a draft. */
    public boolean mSavingDraft = false;

    /** The server sets the creation and update dates, whatever the record carries. */
    public boolean mServerOverridesCreationAndUpdatedDates = true;

    /** Validate the values before they are written. */
    public boolean mValidateData = true;
}
