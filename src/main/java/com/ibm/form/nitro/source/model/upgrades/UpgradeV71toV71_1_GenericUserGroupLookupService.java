/*
 * Copies each external user's text content into a new userId attribute where there is none, then
 * applies setEndVersion to the document.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every external user of a role the userId attribute, its login where it was missing, for the user look-up service.
 */
public class UpgradeV71toV71_1_GenericUserGroupLookupService
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element user : children(application, "security/roles/role/external/user")) {
            if (!user.hasAttribute("userId")) {
                // getTextContent joins all text beneath the element and keeps surrounding
                // whitespace, so " user1 " becomes a userId of " user1 ".
                user.setAttribute("userId", user.getTextContent());
            }
        }
        return setEndVersion(pDocument);
    }
}
