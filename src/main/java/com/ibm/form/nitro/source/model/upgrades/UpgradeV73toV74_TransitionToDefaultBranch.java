/*
 * Replaces each transition of a service stage with a stateAction named after the transition's
 * event. The stateAction holds a defaultBranch that keeps the transition's target and children,
 * and setEndVersion runs at the end.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns every transition of a service stage into a stage action named by its event, with a default branch that takes its target and its children.
 */
public class UpgradeV73toV74_TransitionToDefaultBranch
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element transition : children(application, "services/service/states/state/transition")) {
            final Element stateAction = pDocument.createElement("stateAction");
            stateAction.setAttribute("name", transition.getAttribute("event"));
            final Element branch = pDocument.createElement("branch");
            branch.setAttribute("name", "defaultBranch");
            branch.setAttribute("target", transition.getAttribute("target"));
            // appendChild moves a node away from its old parent, so each pass takes the next first
            // child until the transition is empty, and the children keep their order.
            while (transition.getFirstChild() != null) {
                branch.appendChild(transition.getFirstChild());
            }
            stateAction.appendChild(branch);
            // replaceChild puts the stateAction in the transition's place among its siblings. For
            // example, a transition with event "submit", target "s2" and child x becomes a
            // stateAction "submit" holding a defaultBranch with target "s2" and child x.
            transition.getParentNode().replaceChild(stateAction, transition);
        }
        return setEndVersion(pDocument);
    }
}
