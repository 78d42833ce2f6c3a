/*
 * Sets ftIndex="false" on the root element only when the attribute is absent, so a stored "true"
 * stays. The document is then passed to setEndVersion and its result returned.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives the application the ftIndex attribute, false where it was missing, so full text indexing stays off.
 */
public class UpgradeV61toV62_AddIndexOption
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        if (!application.hasAttribute("ftIndex")) {
            application.setAttribute("ftIndex", "false");
        }
        return setEndVersion(pDocument);
    }
}
