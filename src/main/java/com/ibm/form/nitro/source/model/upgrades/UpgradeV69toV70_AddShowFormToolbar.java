/*
 * Sets showFormToolbar="true" on each form directly under ui where the attribute is absent, so an
 * explicit "false" is preserved. The document is then passed to setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every form the showFormToolbar attribute, true where it was missing.
 */
public class UpgradeV69toV70_AddShowFormToolbar
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "ui/form")) {
            if (!e.hasAttribute("showFormToolbar")) {
                e.setAttribute("showFormToolbar", "true");
            }
        }
        return setEndVersion(pDocument);
    }
}
