package com.ibm.form.nitro.source.model.upgrades;

import com.ibm.form.nitro.service.source.AbstractSourceUpgrade;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gives buttons and static web links a navigation element holding their link where they have none.
 */
public class UpgradeV65toV66_AddButtonLinkNavigation
    extends AbstractSourceUpgrade<Document, Document> {

    public Document performUpgrade(
        final Document pDocument) {
        final Element application = pDocument.getDocumentElement();
        for (final Element e : children(application, "ui/*/pages/page/gridLayout/rows/row/cell/*")) {
            addNavigation(pDocument, e);
        }
        for (final Element e : children(application, "ui/appPage/gridLayout/rows/row/cell/*")) {
            addNavigation(pDocument, e);
        }
        return setEndVersion(pDocument);
    }

    private static void addNavigation(
        final Document pDocument,
        final Element pElement) {
        final String name = pElement.getNodeName();
        // Skips elements that already have a navigation, so a rerun changes nothing, and those
        // without a link, which would have nothing to copy. Other element names in the same cells
        // are left as they are.
        if (("button".equals(name) || "staticWebLink".equals(name))
            && children(pElement, "navigation").isEmpty() && !children(pElement, "link").isEmpty()) {
            final Element navigation = pDocument.createElement("navigation");
            // Only the first link's text is used. For example, a button whose link reads "page2"
            // gets a navigation reading "page2".
            navigation.setTextContent(children(pElement, "link").get(0).getTextContent());
            pElement.appendChild(navigation);
        }
    }
}
