package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the service descriptions that no service mapping calls.
 */
public class UpgradeV66toV661_RemoveOrphanedSDs
    extends AbstractSourceUpgrade<Document, Document> {

    /**
     * Gathers every serviceId named by a service mapping, then removes each service description
     * whose uid is not among them, and passes the document to setEndVersion.
     */
    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        final Set<String> called = new HashSet<String>();
        // The set must be complete before any removal, so all mappings are read first.
        for (final Element mapping : children(application, "serviceMappings/serviceMapping")) {
            called.add(mapping.getAttribute("serviceId"));
        }
        for (final Element description : children(application, "serviceDescriptions/serviceDescription")) {
            // For example, mappings calling A and B with descriptions A, B and C leave only A and
            // B.
            if (!called.contains(description.getAttribute("uid"))) {
                description.getParentNode().removeChild(description);
            }
        }
        return setEndVersion(pDocument);
    }
}
