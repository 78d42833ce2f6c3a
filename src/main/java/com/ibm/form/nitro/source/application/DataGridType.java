package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data grid element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataGridType extends BaseUIType {

}
