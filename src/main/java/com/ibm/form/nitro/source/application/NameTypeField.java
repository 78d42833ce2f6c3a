package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A person field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NameTypeField extends BaseType {

}
