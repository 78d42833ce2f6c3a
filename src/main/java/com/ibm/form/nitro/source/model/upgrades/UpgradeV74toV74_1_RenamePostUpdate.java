/*
 * Walks every step under services/service/actions/action/steps and changes a POST_UPDATE trigger
 * to POST_STORE, then stamps the document with the upgrade's end version through setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renames the step trigger POST_UPDATE to POST_STORE.
 */
public class UpgradeV74toV74_1_RenamePostUpdate
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element step : children(application, "services/service/actions/action/steps/step")) {
            // Steps with any other trigger are left unchanged.
            if ("POST_UPDATE".equals(step.getAttribute("trigger"))) {
                step.setAttribute("trigger", "POST_STORE");
            }
        }
        return setEndVersion(pDocument);
    }
}
