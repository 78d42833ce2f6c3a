/*
 * Deletes the description elements of branches at two paths, form state actions under ui and the
 * stateAction of service states, then stamps the end version. Description elements anywhere else
 * stay in the document.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the description of every branch, of form stage actions and of service stage actions.
 */
public class UpgradeV79toV80_RemoveDescFromBranch
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element description : children(application, "ui/form/states/state/actions/action/branch/description")) {
            // Removing through the parent node detaches the element together with all of its
            // content.
            description.getParentNode().removeChild(description);
        }
        for (final Element description : children(application, "services/service/states/state/stateAction/branch/description")) {
            description.getParentNode().removeChild(description);
        }
        return setEndVersion(pDocument);
    }
}
