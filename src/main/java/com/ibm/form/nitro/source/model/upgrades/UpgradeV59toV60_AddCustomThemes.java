/*
 * Appends one empty customTheme element as the last child of the root when the root has no
 * customTheme child; an existing one is left untouched. The document then goes to setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives the application an empty customTheme element where it has none.
 */
public class UpgradeV59toV60_AddCustomThemes
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        if (children(application, "customTheme").isEmpty()) {
            application.appendChild(pDocument.createElement("customTheme"));
        }
        return setEndVersion(pDocument);
    }
}
