/*
 * Turns an attachment into XML, an Atom entry or JSON for upload responses. toATOM embeds the XML
 * from toXML as text/xml content under a localized title. toJSON builds the success reply and
 * generateJSONError builds the failure reply. In both, isForTinyMCE picks between the editor's
 * shape and the default shape.
 */
package com.ibm.form.nitro.service.attachment;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.common.JSONCommonUtils;
import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.json.saj.JSONValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.abdera.model.Entry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttachmentWriter {

    /**
     * Name of the root element written by toXML.
     */
    public static final String XML_ROOT = "attachment";
    public static final String ATTACHMENT_ID_URL = "url";
    public static final String ATTACHMENT_ID_UPLOADED = "uploaded";
    public static final String ATTACHMENT_MESSAGE = "message";
    public static final String ATTACHMENT_ERROR = "error";
    public static final String ATTACHMENT_lOCATION = "location";


    public static Entry toATOM(IAttachment pAttachment, String pUri,
                               String pAuthor) {
        Entry entry =
            AtomUtilities.createEntry(pUri);

        entry.setTitle(Messages.AttachmentWriter_NON_CLF_ATOM_Title.toStringAsRequest());

        entry.addAuthor(pAuthor);

        entry.setContent(toXML(pAttachment), "text/xml");

        return entry;
    }

    /**
     * Writes id, fileName and uid elements under the root. String.valueOf turns a null value into
     * the text "null".
     */
    public static String toXML(IAttachment pAttachment) {
        Document doc = XMLUtils.newDocument();
        Node root = doc.appendChild(doc.createElement(XML_ROOT));


        Element element = doc.createElement("id");
        element.setTextContent(String.valueOf(pAttachment.getId()));
        root.appendChild(element);

        element = doc.createElement("fileName");
        element.setTextContent(String.valueOf(pAttachment.getFileName()));
        root.appendChild(element);

        element = doc.createElement("uid");
        element.setTextContent(String.valueOf(pAttachment.getUuid()));
        root.appendChild(element);
        
        return XMLUtils.writeDocument(doc);
        
    }
    
    /**
     * Always includes id, fileName and uid. With a URL, the editor shape adds only "location",
     * while the default shape adds "url" and uploaded "1". With a null URL, neither is added.
     */
    public static String toJSON(IAttachment pAttachment, String pAttachmentURL, boolean isForTinyMCE) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", pAttachment.getId());
        map.put("fileName", pAttachment.getFileName());
        map.put("uid", pAttachment.getUuid());
        if (pAttachmentURL != null) {
            if (isForTinyMCE) {
                map.put(ATTACHMENT_lOCATION, pAttachmentURL);
            } else {
                map.put(ATTACHMENT_ID_URL, pAttachmentURL);
                map.put(ATTACHMENT_ID_UPLOADED, "1"); //do not modify
            }
        }
        
        JSONValue value = JSONCommonUtils.convertSimpleMapToJson(map);
        return JSONCommonUtils.toString(value);
    }
    
    /**
     * The editor shape carries only "message", so a null errorMessage yields an empty object. The
     * default shape carries fileName, uploaded "0" and, when a message exists, a nested error
     * object holding it.
     */
    public static String generateJSONError(String fileName, String errorMessage, boolean isForTinyMCE) {
        Map<String, Object> map = new HashMap<String, Object>();
                    
        if (isForTinyMCE) {
            if (errorMessage != null) {
                map.put(ATTACHMENT_MESSAGE, errorMessage);
            }
        } else {
            map.put("fileName", fileName);
            map.put(ATTACHMENT_ID_UPLOADED, "0"); //do not modify
            if (errorMessage != null) {
                Map<String, Object> errMessageMap = new HashMap<String, Object>();
                errMessageMap.put(ATTACHMENT_MESSAGE, errorMessage);
                map.put(ATTACHMENT_ERROR, errMessageMap);
            }
        }

        // Converted through the general object converter, since the default shape may hold a
        // nested map.
        JSONValue value = JSONCommonUtils.convertObjectToJSON(null, map, null).getValue();
        return JSONCommonUtils.toString(value);
    }
}
