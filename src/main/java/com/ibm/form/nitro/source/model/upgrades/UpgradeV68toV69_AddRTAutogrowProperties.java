/*
 * Sets autoGrow="false" on rich text areas that lack it and keeps any value already set. Only
 * areas placed directly in grid cells of pages under a ui child are reached. setEndVersion is
 * applied afterwards.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every rich text area the autoGrow attribute, false where it was missing, so existing areas keep their size.
 */
public class UpgradeV68toV69_AddRTAutogrowProperties
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "ui/*/pages/page/gridLayout/rows/row/cell/richTextArea")) {
            if (!e.hasAttribute("autoGrow")) {
                e.setAttribute("autoGrow", "false");
            }
        }
        return setEndVersion(pDocument);
    }
}
