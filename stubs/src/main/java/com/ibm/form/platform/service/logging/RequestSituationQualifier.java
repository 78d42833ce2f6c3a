/*
 * Stand-in for the outside platform's logging API (not served by any registry): the situation a
 * request-scoped log line describes.
 */
package com.ibm.form.platform.service.logging;

public enum RequestSituationQualifier
{
	REQUEST_INITIATED
}
