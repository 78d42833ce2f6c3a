/*
 * Adds blockInput="false" to every serviceMapping under serviceMappings that lacks the attribute,
 * then passes the document to setEndVersion and returns its result.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every service mapping the blockInput attribute, false where it was missing.
 */
public class UpgradeV58toV59_AddBlockInputAttr
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "serviceMappings/serviceMapping")) {
            // Presence is checked, not value, so an existing blockInput="true" is kept.
            if (!e.hasAttribute("blockInput")) {
                e.setAttribute("blockInput", "false");
            }
        }
        return setEndVersion(pDocument);
    }
}
