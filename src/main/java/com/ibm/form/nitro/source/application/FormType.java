/*
 * Binds a form definition: scalar attributes, label and description elements, and two wrapper
 * elements holding the pages and the workflow stages. Raw attribute strings are kept as read and
 * interpreted on each getter call, with defaults applied for absent values. FormModelUtils reads
 * the states wrapper to map stage uids to ids. The wrappers' lists are live, so edits made through
 * them are marshalled back out.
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
 * A form: its pages and its workflow stages. A form without innerForm is an inner form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FormType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "innerForm")
	protected Boolean innerForm;
	@XmlAttribute(name = "labelsPlacement")
	protected String labelsPlacement;
	@XmlAttribute(name = "customCssClasses")
	protected String customCssClasses;
	@XmlElement(name = "label")
	protected String label;
	@XmlElement(name = "description")
	protected String description;
	@XmlElement(name = "pages")
	protected FormType.Pages pages;
	@XmlElement(name = "states")
	protected FormType.States states;

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public boolean isInnerForm() {
		// Absent reads as true, so only an explicit false marks the form as not inner.
		return innerForm == null ? true : innerForm;
	}

	public LabelsPlacementType getLabelsPlacement() {
		// A missing or unknown value such as "bottom" falls back to TOP rather than null.
		final LabelsPlacementType value = LabelsPlacementType.fromValue(labelsPlacement);
		return value == null ? LabelsPlacementType.TOP : value;
	}

	public String getCustomCssClasses() {
		return customCssClasses;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public FormType.Pages getPages() {
		return pages;
	}

	/**
	 * Null when there is no states element, which is why FormModelUtils checks it before
	 * iterating.
	 */
	public FormType.States getStates() {
		return states;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Pages extends ExtensibleType {
		@XmlElement(name = "page")
		protected List<PageType> page;

		public List<PageType> getPage() {
			if (page == null) {
				page = new ArrayList<PageType>();
			}
			return page;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class States extends ExtensibleType {
		@XmlElement(name = "state")
		protected List<FormStateType> state;

		/**
		 * Lazy creation returns the same live list on every call, so stages appended here are kept
		 * in the form.
		 */
		public List<FormStateType> getState() {
			if (state == null) {
				state = new ArrayList<FormStateType>();
			}
			return state;
		}
	}
}
