/*
 * Leaves the document content untouched and only stamps the end version, as the step between
 * versions whose document format is the same.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;

/**
 * Changes nothing but the version, for versions whose documents did not change.
 */
public class Upgrade_NoOp
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        return setEndVersion(pDocument);
    }
}
