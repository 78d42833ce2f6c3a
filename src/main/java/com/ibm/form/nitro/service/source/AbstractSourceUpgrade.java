/*
 * Gives upgrade components a shared way to stamp the upgraded document's root with the target
 * version and to walk child elements by a simple path. activate reads the end version from the
 * OSGi component properties, and setEndVersion and toString read it later, so activate has to run
 * before any upgrade writes its result.
 */
package com.ibm.form.nitro.service.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the source upgrade components: keeps the end version from the component properties
 * and writes it to the root element of each document it upgrades.
 *
 * @param <I> the input form of the document
 * @param <O> the output form of the document
 */
public abstract class AbstractSourceUpgrade<I, O>
    implements ISourceUpgrade<I, O> {

    /**
     * Null until activate runs or when the property is absent; volatile, so threads doing upgrades
     * see the value set at activation.
     */
    private volatile String mEndVersion;

    /**
     * Component activate method.
     *
     * @param pContext is the component context, whose properties hold endVersion
     */
    public void activate(
        final ComponentContext pContext) {
        final Dictionary<String, Object> props = pContext.getProperties();
        mEndVersion = (String) props.get("endVersion");
    }

    /**
     * Sets the version attribute of the root element to the end version of this upgrade.
     *
     * @param pDocument the upgraded document
     * @return pDocument
     */
    protected Document setEndVersion(
        final Document pDocument) {
        pDocument.getDocumentElement().setAttribute("version", mEndVersion);
        return pDocument;
    }

    /**
     * @param pParent an element
     * @param pPath child element names separated by '/'; '*' matches any name
     * @return the elements at the end of the path, in document order
     */
    protected static List<Element> children(
        final Element pParent,
        final String pPath) {
        List<Element> current = Collections.singletonList(pParent);
        for (final String name : pPath.split("/")) {
            final List<Element> next = new ArrayList<Element>();
            for (final Element parent : current) {
                for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && ("*".equals(name) || name.equals(n.getNodeName()))) {
                        next.add((Element) n);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " -> " + mEndVersion;
    }
}
