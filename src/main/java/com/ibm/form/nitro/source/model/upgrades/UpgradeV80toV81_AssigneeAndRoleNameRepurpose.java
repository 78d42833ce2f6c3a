/*
 * Copies each role's name into a uid attribute for the roles under security/roles that have none,
 * then stamps the end version. A role that already has a uid keeps it.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every role without a uid its name as uid, now that roles are assigned by uid.
 */
public class UpgradeV80toV81_AssigneeAndRoleNameRepurpose
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element role : children(application, "security/roles/role")) {
            if (!role.hasAttribute("uid")) {
                role.setAttribute("uid", role.getAttribute("name"));
            }
        }
        return setEndVersion(pDocument);
    }
}
