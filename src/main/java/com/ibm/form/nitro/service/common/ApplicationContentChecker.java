/*
 * Validates an application's source DOM and returns the document to use afterwards, which may be
 * rewritten.
 */
package com.ibm.form.nitro.service.common;

import org.w3c.dom.Document;

/**
 * Checks the source document of an application, correcting what it can.
 */
public interface ApplicationContentChecker
{
	Document checkAndRewriteAppContent(Document pDocument);
}
