/*
 * Binds a tab folder element, whose tabs wrapper holds the tab list in document order; JAXB sets
 * both fields directly because field access is declared.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tab folder element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TabFolderType extends BaseUIType {
	@XmlElement(name = "tabs")
	protected TabFolderType.Tabs tabs;

	/**
	 * Null when the document has no tabs element. Only the list inside the wrapper is created on
	 * demand.
	 */
	public TabFolderType.Tabs getTabs() {
		return tabs;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Tabs extends ExtensibleType {
		@XmlElement(name = "tab")
		protected List<TabType> tab;

		/**
		 * Created on first call and returned itself, so callers never see null and can add tabs to
		 * the list this object keeps.
		 */
		public List<TabType> getTab() {
			if (tab == null) {
				tab = new ArrayList<TabType>();
			}
			return tab;
		}
	}
}
