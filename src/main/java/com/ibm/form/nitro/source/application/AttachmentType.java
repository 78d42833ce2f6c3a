package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An attachment element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachmentType extends BaseUIType {

}
