package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A rich text element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RichTextAreaType extends BaseUIType {

}
