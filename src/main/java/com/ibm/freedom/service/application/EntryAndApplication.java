package com.ibm.freedom.service.application;

import org.apache.abdera.model.Entry;

/**
 * The wrapper of an Entry and Domino Form Nitro Application Document.
 */
public class EntryAndApplication {
    /**
     * A valid instance holds the entry and document. An invalid one holds only the message and
     * cause, leaving the entry and document null.
     */
    private Entry mEntry;
    private Object mApplicationDoc;
    private String mInvalidMsg;
    private Throwable mInvalidCause;

    /**
     * Empty constructor.
     */
    public EntryAndApplication() { }
    
    /**
     * Constructor with parameters.
     * @param pEntry the target entry
     * @param pApplicationDoc the domino form Nitro application document
     */
    public EntryAndApplication(Entry pEntry, Object pApplicationDoc) {
        mEntry = pEntry;
        mApplicationDoc = pApplicationDoc;
    }
    
    /**
     * Constructor to represent an invalid entry and application document.
     * @param pInvalidMsg the message explaining why this is invalid
     * @param pInvalidCause the exception explaining why this is invalid
     */
    public EntryAndApplication(String pInvalidMsg, Throwable pInvalidCause) {
        mInvalidMsg = pInvalidMsg;
        mInvalidCause = pInvalidCause;
    }

    /**
     * Get the Domino Form Nitro application document.
     * @param <T> the return type
     * @param pClass the return class
     * @return application document
     */
    @SuppressWarnings("unchecked")
    public <T> T getApplicationDoc(Class<T> pClass) {
        // A missing document gives null for any requested class.
        if (mApplicationDoc == null) {
            return null;
        }
        // A type mismatch fails here rather than as a ClassCastException at the caller.
        if (!pClass.isInstance(mApplicationDoc)) {
            throw new IllegalStateException();
        }
        
        // The unchecked cast is backed by the isInstance test above.
        return (T)mApplicationDoc;
    }
    
    /**
     * Get the Entry.
     * @return the target entry
     */
    public Entry getEntry() {
        return mEntry;
    }
    
    /**
     * Get a message explaining why this does not contain a valid Entry or Application Document.
     * @return the invalid message, or null if this is valid
     */
    public String getInvalidMsg() {
        return mInvalidMsg;
    }
    
    /**
     * Get an exception explaining why this does not contain a valid Entry or Application Document.
     * @return the exception, or null if this is valid
     */
    public Throwable getInvalidCause() {
        return mInvalidCause;
    }
}
