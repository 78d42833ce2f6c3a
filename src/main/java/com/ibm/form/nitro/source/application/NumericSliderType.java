package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A numeric slider element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NumericSliderType extends BaseUIType {

}
