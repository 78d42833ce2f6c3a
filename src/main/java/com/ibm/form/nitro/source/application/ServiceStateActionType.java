/*
 * Binds a named action that leaves a stage, together with the branches it may take, in document
 * order.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An action that leaves a stage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceStateActionType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlElement(name = "branch")
	protected List<ServiceStateActionBranchType> branch;

	public String getName() {
		return name;
	}

	/**
	 * Creates the list on first call. An action with no branch elements gives an empty list, never
	 * null, and callers can add branches to it directly.
	 */
	public List<ServiceStateActionBranchType> getBranch() {
		if (branch == null) {
			branch = new ArrayList<ServiceStateActionBranchType>();
		}
		return branch;
	}
}
