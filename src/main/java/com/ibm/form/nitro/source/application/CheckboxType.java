package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A checkbox element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckboxType extends BaseUIType {

}
