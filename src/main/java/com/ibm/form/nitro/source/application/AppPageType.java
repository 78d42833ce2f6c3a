/*
 * JAXB binding of an application page that adds a labels placement, kept as raw text and turned
 * into an enum when read.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A page of the application outside any form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AppPageType extends BasePageType {
	@XmlAttribute(name = "labelsPlacement")
	protected String labelsPlacement;

	public LabelsPlacementType getLabelsPlacement() {
		final LabelsPlacementType value = LabelsPlacementType.fromValue(labelsPlacement);
		// Whenever fromValue yields null, the placement reads as TOP.
		return value == null ? LabelsPlacementType.TOP : value;
	}
}
