package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An attachment field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachmentTypeField extends BaseType {

}
