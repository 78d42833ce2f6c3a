/*
 * Binds a role: its name and uid, four optional flags, and lists of internal and external members.
 * Unlike most bound types here it has setters throughout, so together with the factory's
 * constructors callers can build roles in code as well as unmarshal them. Internal members are a
 * typed list of groups. External members share one mixed list, where JAXB maps each user element
 * to User and each group element to Group, keeping document order.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A role: its members are internal groups, and external users and groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "open")
	protected Boolean open;
	@XmlAttribute(name = "designer")
	protected Boolean designer;
	@XmlAttribute(name = "exposeServiceRead")
	protected Boolean exposeServiceRead;
	@XmlAttribute(name = "exposeServiceWrite")
	protected Boolean exposeServiceWrite;
	@XmlElement(name = "internal")
	protected RoleType.Internal internal;
	@XmlElement(name = "external")
	protected RoleType.External external;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	/**
	 * Each flag getter maps a null field, from an absent attribute, to false. The setters accept
	 * null, which clears the attribute again.
	 */
	public boolean isOpen() {
		return open == null ? false : open;
	}

	public void setOpen(Boolean value) {
		this.open = value;
	}

	public boolean isDesigner() {
		return designer == null ? false : designer;
	}

	public void setDesigner(Boolean value) {
		this.designer = value;
	}

	public boolean isExposeServiceRead() {
		return exposeServiceRead == null ? false : exposeServiceRead;
	}

	public void setExposeServiceRead(Boolean value) {
		this.exposeServiceRead = value;
	}

	public boolean isExposeServiceWrite() {
		return exposeServiceWrite == null ? false : exposeServiceWrite;
	}

	public void setExposeServiceWrite(Boolean value) {
		this.exposeServiceWrite = value;
	}

	public RoleType.Internal getInternal() {
		return internal;
	}

	public void setInternal(RoleType.Internal value) {
		this.internal = value;
	}

	public RoleType.External getExternal() {
		return external;
	}

	public void setExternal(RoleType.External value) {
		this.external = value;
	}

	/**
	 * Wraps the internal element. It has no XML type name, so JAXB binds it only as this anonymous
	 * nested type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Internal extends ExtensibleType {
		@XmlElement(name = "group")
		protected List<InternalGroupType> group;

		/**
		 * Creates the list on first call so it is never null. Callers add groups to the returned
		 * live list, and that list is what gets marshalled.
		 */
		public List<InternalGroupType> getGroup() {
			if (group == null) {
				group = new ArrayList<InternalGroupType>();
			}
			return group;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class External extends ExtensibleType {
		/**
		 * On reading, the element name picks the class. On writing, the object's class picks the
		 * element name. So the list should hold only User and Group instances, the only classes
		 * mapped here.
		 */
		@XmlElements({
			@XmlElement(name = "user", type = RoleType.External.User.class),
			@XmlElement(name = "group", type = RoleType.External.Group.class)
		})
		protected List<Object> userOrGroup;

		/**
		 * The list is created on first call, like the internal group list. Users and groups share
		 * it, so check each entry with instanceof.
		 */
		public List<Object> getUserOrGroup() {
			if (userOrGroup == null) {
				userOrGroup = new ArrayList<Object>();
			}
			return userOrGroup;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class User {
			/**
			 * The element's text content. userId is a separate attribute, so a user element can
			 * carry both.
			 */
			@XmlValue
			protected String value;
			@XmlAttribute(name = "userId")
			protected String userId;

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

			public String getUserId() {
				return userId;
			}

			public void setUserId(String value) {
				this.userId = value;
			}
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Group {
			/**
			 * A group has only text content and no attributes.
			 */
			@XmlValue
			protected String value;

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}
		}
	}
}
