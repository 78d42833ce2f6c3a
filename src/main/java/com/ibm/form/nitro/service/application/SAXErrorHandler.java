/*
 * Collects the message of every SAX warning, error and fatal error reported during validation into
 * one list instead of rethrowing, so the caller reads all of them afterwards through getErrors.
 */
package com.ibm.form.nitro.service.application;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error Handler for SAX validation.
 * 
 */
public class SAXErrorHandler implements ErrorHandler {

    List<String> errors = new ArrayList<String>(); 

    @Override
    public void error(SAXParseException pArg0) throws SAXException {
        errors.add(pArg0.getMessage());
    }

    @Override
    public void fatalError(SAXParseException pArg0) throws SAXException {
        errors.add(pArg0.getMessage());

    }

    @Override
    public void warning(SAXParseException pArg0) throws SAXException {
        errors.add(pArg0.getMessage());
    }
    
    /**
     * Returns the handler's own list rather than a copy, so it reflects every problem reported so
     * far.
     */
    public List<String> getErrors() {
        return errors;
    }
}
