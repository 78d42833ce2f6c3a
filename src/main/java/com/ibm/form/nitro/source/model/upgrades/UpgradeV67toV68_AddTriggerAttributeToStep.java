/*
 * Gives each step under services/service/actions/action/steps a trigger of POST_STORE when it has
 * none, while steps that already have a trigger keep it. The document then goes through
 * setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every action step the trigger attribute, POST_STORE where it was missing.
 */
public class UpgradeV67toV68_AddTriggerAttributeToStep
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "services/service/actions/action/steps/step")) {
            if (!e.hasAttribute("trigger")) {
                e.setAttribute("trigger", "POST_STORE");
            }
        }
        return setEndVersion(pDocument);
    }
}
