/*
 * Contract of a plug-in form widget: its id and client class path, the CSS classes of its
 * container, whether it supports side labels, and emitWidgetHTML, which writes one field's HTML to
 * pOut.
 */
package com.ibm.form.nitro.generic.widget;

import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.BaseUIType;

import java.io.PrintWriter;

/**
 * A widget that a plug-in adds to forms: the field kind it renders and the HTML it writes.
 */
public interface IGenericWidget
{
    String getWidgetId();

    /** The path of the widget's client class, such as "my/widget/Rating". */
    String getSolutionPath();

    /** Extra CSS class names of the field's container. */
    String getFieldClassNames();

    boolean supportSideLabels();

    void emitWidgetHTML(PrintWriter pOut, BaseUIType pField, String pLayoutContainerId, BaseType pType,
            boolean pSideLabels, boolean pSecureJS);
}
