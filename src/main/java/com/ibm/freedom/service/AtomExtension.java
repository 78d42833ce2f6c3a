package com.ibm.freedom.service;

import javax.xml.namespace.QName;

/**
 * Simple class to hold a Atom QName and its value pair.
 */
public class AtomExtension {

    /** The QName. */
    public QName mQName;

    /** The value. */
    public String mValue;

    /**
     * Constructs an Atom extension.
     * @param pQName
     *            the QName of the extension
     * @param pValue
     *            the value of the extension
     */
    public AtomExtension(QName pQName, String pValue) {
        // Both fields are public and mutable; the no-argument constructor leaves both null.
        this.mQName = pQName;
        this.mValue = pValue;
    }

    /**
     * Constructs an Atom extension.
     */
    public AtomExtension() {

    }
}
