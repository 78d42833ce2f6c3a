/*
 * Binds per-stage visibility settings as a list of State entries, each naming a stage by uid and
 * name with shown and editable flags. The getters turn absent flags into false, so an entry with
 * no flags reports the item as neither shown nor editable.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Per stage visibility of a page or field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FormStatesType extends ExtensibleType {
	@XmlElement(name = "state")
	protected List<FormStatesType.State> state;

	/**
	 * Lazily created and returned live, so entries added here are marshalled with the element.
	 */
	public List<FormStatesType.State> getState() {
		if (state == null) {
			state = new ArrayList<FormStatesType.State>();
		}
		return state;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class State extends ExtensibleType {
		@XmlAttribute(name = "uid")
		protected String uid;
		@XmlAttribute(name = "name")
		protected String name;
		@XmlAttribute(name = "shown")
		protected Boolean shown;
		@XmlAttribute(name = "editable")
		protected Boolean editable;

		public String getUid() {
			return uid;
		}

		public String getName() {
			return name;
		}

		public boolean isShown() {
			// The Boolean field separates an absent attribute from an explicit false, but this
			// getter merges both into false.
			return shown == null ? false : shown;
		}

		public boolean isEditable() {
			return editable == null ? false : editable;
		}
	}
}
