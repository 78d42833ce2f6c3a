/*
 * Sets using="true" on each states element of a service where it is missing, leaving any set
 * value, including "false", in place. Services without states are not touched. setEndVersion runs
 * afterwards.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marks the workflow of every service that has stages as used (states using="true") where it was not marked.
 */
public class UpgradeV70toV71_WorkflowSchemaChanges
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "services/service/states")) {
            if (!e.hasAttribute("using")) {
                e.setAttribute("using", "true");
            }
        }
        return setEndVersion(pDocument);
    }
}
