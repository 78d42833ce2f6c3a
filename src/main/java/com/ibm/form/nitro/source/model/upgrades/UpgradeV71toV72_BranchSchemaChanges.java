/*
 * Appends a branch named defaultBranch to each action of a form stage under
 * ui/form/states/state/actions that has no branch child. Actions that already have a branch keep
 * it unchanged. The document then goes to setEndVersion.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every action of a form stage a default branch where it has no branch.
 */
public class UpgradeV71toV72_BranchSchemaChanges
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element action : children(application, "ui/form/states/state/actions/action")) {
            if (children(action, "branch").isEmpty()) {
                final Element branch = pDocument.createElement("branch");
                // The new branch gets only a name, with no target.
                branch.setAttribute("name", "defaultBranch");
                action.appendChild(branch);
            }
        }
        return setEndVersion(pDocument);
    }
}
