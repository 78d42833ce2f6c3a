package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A dropdown element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DropdownType extends BaseUIType {

}
