/*
 * Keeps the widget services as plug-ins register and unregister them. Every widget goes into an
 * ordered list, and a widget that has a fieldClass property is also indexed by that class name, so
 * a field's class finds its renderer. Both collections are concurrent, so lookups may run while
 * widgets come and go.
 */
package com.ibm.form.nitro.generic.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the widget services. Each widget is registered with the property "fieldClass", the
 * name of the source-model class of the fields it renders.
 */
public class GenericWidgetCatalog implements IGenericWidgetCatalog
{

    private final List<IGenericWidget>        mWidgets       = new CopyOnWriteArrayList<IGenericWidget>();

    private final Map<String, IGenericWidget> mWidgetByClass = new ConcurrentHashMap<String, IGenericWidget>();

    public void addGenericWidget(IGenericWidget pWidget, Map<String, Object> pProperties)
    {
        mWidgets.add(pWidget);
        // A widget without fieldClass is listed but can never be found by class, and a second
        // widget with the same fieldClass replaces the first in the index.
        Object fieldClass = pProperties.get("fieldClass");
        if (fieldClass != null)
            mWidgetByClass.put(fieldClass.toString(), pWidget);
    }

    public void removeGenericWidget(IGenericWidget pWidget, Map<String, Object> pProperties)
    {
        mWidgets.remove(pWidget);
        // Removes by value rather than by the fieldClass property, so every class entry that maps
        // to this widget goes, whatever properties are passed.
        mWidgetByClass.values().remove(pWidget);
    }

    @Override
    public List<IGenericWidget> getWidgetList()
    {
        // A copy, so callers cannot change the catalog through the list.
        return new ArrayList<IGenericWidget>(mWidgets);
    }

    @Override
    public boolean containsGenericWidget(Class<?> pFieldClass)
    {
        return getGenericWidget(pFieldClass) != null;
    }

    @Override
    public IGenericWidget getGenericWidget(Class<?> pFieldClass)
    {
        // Looks up by exact class name, so a subclass of a registered field class has no widget.
        return mWidgetByClass.get(pFieldClass.getName());
    }
}
