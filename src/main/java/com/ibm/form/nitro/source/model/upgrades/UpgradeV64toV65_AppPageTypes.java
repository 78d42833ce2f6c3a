/*
 * Adds kind="form" to each type under types that has no kind attribute, while types already
 * carrying any kind keep it. The document then goes through setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marks every type as a form type (kind "form") where it has no kind, now that types can also back app pages.
 */
public class UpgradeV64toV65_AppPageTypes
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "types/type")) {
            if (!e.hasAttribute("kind")) {
                e.setAttribute("kind", "form");
            }
        }
        return setEndVersion(pDocument);
    }
}
