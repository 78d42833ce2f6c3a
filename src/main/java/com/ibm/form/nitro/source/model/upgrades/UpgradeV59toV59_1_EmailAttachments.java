/*
 * For each step named sendMail under services/service/actions/action/steps, makes sure a
 * parameters child exists and that it holds a parameter named attachments, with no value. The
 * document is then handed to setEndVersion. Steps with other names are untouched, and a second run
 * adds nothing more.
 */
package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives every send mail step an empty attachments parameter where it has none.
 */
public class UpgradeV59toV59_1_EmailAttachments
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element step : children(application, "services/service/actions/action/steps/step")) {
            if ("sendMail".equals(step.getAttribute("name"))) {
                // A missing parameters element is appended first, so the look-up below always
                // finds one.
                if (children(step, "parameters").isEmpty()) {
                    step.appendChild(pDocument.createElement("parameters"));
                }
                // When several parameters elements exist, only the first is checked and extended.
                final Element parameters = children(step, "parameters").get(0);
                if (findParameter(parameters, "attachments") == null) {
                    final Element parameter = pDocument.createElement("parameter");
                    parameter.setAttribute("name", "attachments");
                    parameters.appendChild(parameter);
                }
            }
        }
        return setEndVersion(pDocument);
    }

    private static Element findParameter(
        final Element pParameters,
        final String pName) {
        for (final Element parameter : children(pParameters, "parameter")) {
            // Matching is by exact, case-sensitive name.
            if (pName.equals(parameter.getAttribute("name"))) {
                return parameter;
            }
        }
        return null;
    }
}
