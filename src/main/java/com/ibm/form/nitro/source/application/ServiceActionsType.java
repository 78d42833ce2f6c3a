/*
 * Binds a list of action elements, kept in document order.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The actions a branch runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceActionsType extends ExtensibleType {
	@XmlElement(name = "action")
	protected List<ServiceActionType> action;

	/**
	 * Creates the list on first call, so callers never see null. Items added to the returned list
	 * are kept and marshalled.
	 */
	public List<ServiceActionType> getAction() {
		if (action == null) {
			action = new ArrayList<ServiceActionType>();
		}
		return action;
	}
}
