/*
 * Removes each service description under serviceDescriptions whose text content is empty or only
 * whitespace, then applies setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the service descriptions that have no content.
 */
public class UpgradeV74_1toV74_2_PruneDeadServiceDescriptions
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element description : children(application, "serviceDescriptions/serviceDescription")) {
            // Only text counts: a description that has attributes or child elements but no text is
            // still removed.
            if (description.getTextContent().trim().length() == 0) {
                description.getParentNode().removeChild(description);
            }
        }
        return setEndVersion(pDocument);
    }
}
