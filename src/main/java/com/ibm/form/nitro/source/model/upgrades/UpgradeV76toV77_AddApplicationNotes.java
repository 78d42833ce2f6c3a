/*
 * Appends an empty notes element as the last child of the root element when the root has no notes
 * child, then stamps the end version.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives the application an empty notes element where it has none.
 */
public class UpgradeV76toV77_AddApplicationNotes
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        // An existing notes element, even one with content, is kept, so running the step twice
        // still leaves one.
        if (children(application, "notes").isEmpty()) {
            application.appendChild(pDocument.createElement("notes"));
        }
        return setEndVersion(pDocument);
    }
}
