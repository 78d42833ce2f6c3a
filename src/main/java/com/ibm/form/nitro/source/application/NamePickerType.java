package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A person picker element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NamePickerType extends BaseUIType {

}
