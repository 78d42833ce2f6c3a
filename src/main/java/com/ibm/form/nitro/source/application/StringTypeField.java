/*
 * Binds a text field of a type: length and format attributes, flags, and an optional options
 * element listing allowed values. Numeric attributes are stored as raw strings and parsed on every
 * call. Malformed text therefore does not fail unmarshalling; it reads as null. The flags here
 * return Boolean rather than boolean, so null means absent and callers must choose a default
 * themselves.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A text field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StringTypeField extends BaseType {
	@XmlAttribute(name = "length")
	protected String length;
	@XmlAttribute(name = "format")
	protected String format;
	@XmlAttribute(name = "formatPatterns")
	protected String formatPatterns;
	@XmlAttribute(name = "formatRegEx")
	protected Boolean formatRegEx;
	@XmlAttribute(name = "formatErrorMessage")
	protected String formatErrorMessage;
	@XmlAttribute(name = "isUppercase")
	protected Boolean isUppercase;
	@XmlAttribute(name = "optionsLabel")
	protected String optionsLabel;
	@XmlElement(name = "options")
	protected StringTypeField.Options options;

	/**
	 * @return the number, or null when the attribute is absent or not a number
	 */
	public Long getLength() {
		// The value is trimmed first, so " 40 " parses to 40. Text such as "40px", or a number
		// beyond the long range, throws NumberFormatException; that is caught below and the method
		// returns null.
		if (length != null) {
			try {
				return Long.valueOf(length.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return null;
	}

	public String getFormat() {
		return format;
	}

	public String getFormatPatterns() {
		return formatPatterns;
	}

	/**
	 * Returns the raw Boolean, which is null when absent. Unboxing it directly would throw
	 * NullPointerException.
	 */
	public Boolean isFormatRegEx() {
		return formatRegEx;
	}

	public String getFormatErrorMessage() {
		return formatErrorMessage;
	}

	/**
	 * Follows the same null rule as isFormatRegEx.
	 */
	public Boolean isIsUppercase() {
		return isUppercase;
	}

	public String getOptionsLabel() {
		return optionsLabel;
	}

	public StringTypeField.Options getOptions() {
		return options;
	}

	/**
	 * Binds the options element: the source of the list, selection limits and data size, and the
	 * option list itself.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Options extends ExtensibleType {
		@XmlAttribute(name = "kind")
		protected String kind;
		@XmlAttribute(name = "serviceId")
		protected String serviceId;
		/**
		 * The flags here also return null when absent, like those of the outer class.
		 */
		@XmlAttribute(name = "useService")
		protected Boolean useService;
		@XmlAttribute(name = "validateAgainstList")
		protected Boolean validateAgainstList;
		@XmlAttribute(name = "selectNumMin")
		protected String selectNumMin;
		@XmlAttribute(name = "selectNumMax")
		protected String selectNumMax;
		@XmlAttribute(name = "dataSize")
		protected String dataSize;
		@XmlElement(name = "option")
		protected List<StringTypeField.Options.Option> option;

		public String getKind() {
			return kind;
		}

		public String getServiceId() {
			return serviceId;
		}

		public Boolean isUseService() {
			return useService;
		}

		public Boolean isValidateAgainstList() {
			return validateAgainstList;
		}

		/**
		 * @return the number, or null when the attribute is absent or not a number
		 */
		public BigInteger getSelectNumMin() {
			// BigInteger has no upper bound, so any trimmed integer text parses; for example " 3 "
			// gives 3 and "-1" gives -1. Non-numeric text yields null.
			if (selectNumMin != null) {
				try {
					return new BigInteger(selectNumMin.trim());
				} catch (NumberFormatException ex) {
					// not a number
				}
			}
			return null;
		}

		/**
		 * @return the number, or null when the attribute is absent or not a number
		 */
		public BigInteger getSelectNumMax() {
			// Parsed the same way as selectNumMin, but separately. Neither getter checks that min
			// is not above max.
			if (selectNumMax != null) {
				try {
					return new BigInteger(selectNumMax.trim());
				} catch (NumberFormatException ex) {
					// not a number
				}
			}
			return null;
		}

		/**
		 * @return the number, or null when the attribute is absent or not a number
		 */
		public BigInteger getDataSize() {
			// Parsed the same way: trimmed, and null when absent or not an integer.
			if (dataSize != null) {
				try {
					return new BigInteger(dataSize.trim());
				} catch (NumberFormatException ex) {
					// not a number
				}
			}
			return null;
		}

		/**
		 * Created on first call, so it is never null.
		 */
		public List<StringTypeField.Options.Option> getOption() {
			if (option == null) {
				option = new ArrayList<StringTypeField.Options.Option>();
			}
			return option;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Option {
			/**
			 * The element's text content, separate from the optionValue attribute. Either of the
			 * two can be null on its own.
			 */
			@XmlValue
			protected String value;
			@XmlAttribute(name = "optionValue")
			protected String optionValue;

			public String getValue() {
				return value;
			}

			public String getOptionValue() {
				return optionValue;
			}
		}
	}
}
