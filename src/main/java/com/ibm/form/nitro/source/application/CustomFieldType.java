/*
 * Binds a custom widget element through JAXB field access: widgetId and widgetVersion come from
 * attributes and props from a child element. All three are returned as raw strings, with no
 * parsing or defaults, and are null when absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An element shown by a custom widget.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldType extends BaseUIType {
	@XmlAttribute(name = "widgetId")
	protected String widgetId;
	@XmlAttribute(name = "widgetVersion")
	protected String widgetVersion;
	@XmlElement(name = "props")
	protected String props;

	public String getWidgetId() {
		return widgetId;
	}

	public String getWidgetVersion() {
		return widgetVersion;
	}

	public String getProps() {
		return props;
	}
}
