/*
 * Binds the fields element of a data type. Each child element becomes the BaseType subclass its
 * name maps to, and all of them go into one list in document order. A string field, then a date,
 * then another string therefore stay in that sequence when read and when written.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * The fields of a type, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeField extends ExtensibleType {
	/**
	 * On reading, the element name picks the class; on writing, the class of each list entry picks
	 * the element name.
	 */
	@XmlElements({
		@XmlElement(name = "string", type = StringTypeField.class),
		@XmlElement(name = "number", type = NumberTypeField.class),
		@XmlElement(name = "currency", type = CurrencyTypeField.class),
		@XmlElement(name = "boolean", type = BooleanTypeField.class),
		@XmlElement(name = "date", type = DateTypeField.class),
		@XmlElement(name = "time", type = TimeTypeField.class),
		@XmlElement(name = "timestamp", type = TimestampTypeField.class),
		@XmlElement(name = "name", type = NameTypeField.class),
		@XmlElement(name = "attachment", type = AttachmentTypeField.class),
		@XmlElement(name = "aggregation", type = AggregationTypeField.class)
	})
	protected List<BaseType> stringAndAggregationAndBoolean;

	/**
	 * Created on first call and returned itself, not a copy, so adding or removing entries changes
	 * what this object holds and what is written out.
	 */
	public List<BaseType> getStringAndAggregationAndBoolean() {
		if (stringAndAggregationAndBoolean == null) {
			stringAndAggregationAndBoolean = new ArrayList<BaseType>();
		}
		return stringAndAggregationAndBoolean;
	}
}
