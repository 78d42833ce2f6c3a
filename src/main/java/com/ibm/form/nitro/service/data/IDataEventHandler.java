/*
 * Declares the callbacks a form handler runs around a request, plus a context map they share.
 */
package com.ibm.form.nitro.service.data;

import java.util.Map;

/**
 * Callbacks run by a form handler around the handling of a web request.
 */
public interface IDataEventHandler {

    Map<String, Object> getContext();

    void onRequestBegin();

    void onRequestEnd();

    void onSecure();

    void onLog();
}
