package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A choice slider element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChoiceSliderType extends BaseUIType {

}
