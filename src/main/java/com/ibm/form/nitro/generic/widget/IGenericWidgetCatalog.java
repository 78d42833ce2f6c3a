/*
 * Read side of the widget registry, which lists all plug-in widgets or finds the one for a field
 * class.
 */
package com.ibm.form.nitro.generic.widget;

import java.util.List;

/**
 * The widgets that plug-ins have added, found by the class of the field they render.
 */
public interface IGenericWidgetCatalog
{
    List<IGenericWidget> getWidgetList();

    boolean containsGenericWidget(Class<?> pFieldClass);

    /** The widget for fields of pFieldClass, or null. */
    IGenericWidget getGenericWidget(Class<?> pFieldClass);
}
