/*
 * Bound model of the application element, read and written through the javax.xml.bind annotations
 * on its fields. Plain settings are attributes or text child elements kept as strings. Each larger
 * section is a nested static class that wraps one or more repeated child elements. Section getters
 * return null when their element is absent. The list getters inside every section create and keep
 * an empty list on the first call, so the returned list is the live one and additions to it are
 * written out. ApplicationSource extends this class as the root element.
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
 * The application element: its attributes and the sections of the document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationType extends ExtensibleType {
	/**
	 * Every attribute is held as raw text with no conversion or check; an absent attribute leaves
	 * its field null.
	 */
	@XmlAttribute(name = "version")
	protected String version;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "lang")
	protected String lang;
	@XmlAttribute(name = "orgId")
	protected String orgId;
	@XmlAttribute(name = "publishedName")
	protected String publishedName;
	@XmlAttribute(name = "status")
	protected String status;
	@XmlAttribute(name = "theme")
	protected String theme;
	@XmlAttribute(name = "defaultLaunchUid")
	protected String defaultLaunchUid;
	@XmlAttribute(name = "baseUid")
	protected String baseUid;
	/**
	 * Label, description and design are child elements carrying text rather than attributes.
	 */
	@XmlElement(name = "label")
	protected String label;
	@XmlElement(name = "description")
	protected String description;
	@XmlElement(name = "design")
	protected String design;
	/**
	 * Each section field stays null when its element is missing from the document.
	 */
	@XmlElement(name = "types")
	protected ApplicationType.Types types;
	@XmlElement(name = "services")
	protected ApplicationType.Services services;
	@XmlElement(name = "security")
	protected ApplicationType.Security security;
	@XmlElement(name = "serviceMappings")
	protected ServiceMappingsType serviceMappings;
	/**
	 * Holds the forms and app pages that ApplicationSource.sanitize walks.
	 */
	@XmlElement(name = "ui")
	protected ApplicationType.Ui ui;
	@XmlElement(name = "bindings")
	protected ApplicationType.Bindings bindings;
	@XmlElement(name = "rules")
	protected ApplicationType.Rules rules;
	@XmlElement(name = "files")
	protected ApplicationType.Files files;
	@XmlElement(name = "serviceDescriptions")
	protected ApplicationType.ServiceDescriptions serviceDescriptions;
	@XmlElement(name = "compose")
	protected ApplicationType.Compose compose;

	/**
	 * Version has a setter but no getter in this class; the value set here is written back as the
	 * version attribute.
	 */
	public void setVersion(String value) {
		this.version = value;
	}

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
	 * Lang can be read but has no setter in this class.
	 */
	public String getLang() {
		return lang;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String value) {
		this.orgId = value;
	}

	public String getPublishedName() {
		return publishedName;
	}

	public void setPublishedName(String value) {
		this.publishedName = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String value) {
		this.theme = value;
	}

	public String getDefaultLaunchUid() {
		return defaultLaunchUid;
	}

	public void setDefaultLaunchUid(String value) {
		this.defaultLaunchUid = value;
	}

	public String getBaseUid() {
		return baseUid;
	}

	public void setBaseUid(String value) {
		this.baseUid = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	/** @return the description, or the empty text when the source has none, as the feeds write it */
	public String getDescription() {
		// The field itself stays null, so writing the document back still leaves the description
		// element out; only callers of this getter see the empty text.
		return description == null ? "" : description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getDesign() {
		return design;
	}

	public void setDesign(String value) {
		this.design = value;
	}

	public ApplicationType.Types getTypes() {
		return types;
	}

	public ApplicationType.Services getServices() {
		return services;
	}

	public ApplicationType.Security getSecurity() {
		return security;
	}

	public ServiceMappingsType getServiceMappings() {
		return serviceMappings;
	}

	/**
	 * Returns null when the document has no ui element, so callers check it before asking for
	 * forms or app pages.
	 */
	public ApplicationType.Ui getUi() {
		return ui;
	}

	public ApplicationType.Bindings getBindings() {
		return bindings;
	}

	public ApplicationType.Rules getRules() {
		return rules;
	}

	public ApplicationType.Files getFiles() {
		return files;
	}

	public ApplicationType.ServiceDescriptions getServiceDescriptions() {
		return serviceDescriptions;
	}

	public ApplicationType.Compose getCompose() {
		return compose;
	}

	/**
	 * Each section class is declared with an empty type name, so it maps to an anonymous type
	 * local to its element rather than to a named type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Types extends ExtensibleType {
		@XmlElement(name = "type")
		protected List<TypeType> type;

		/**
		 * Lazy creation means this never returns null: with no type elements, the first call
		 * stores and returns an empty list. The same pattern holds for every list getter in this
		 * file.
		 */
		public List<TypeType> getType() {
			if (type == null) {
				type = new ArrayList<TypeType>();
			}
			return type;
		}
	}

	/**
	 * Wraps the repeated service elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Services extends ExtensibleType {
		@XmlElement(name = "service")
		protected List<ServiceType> service;

		public List<ServiceType> getService() {
			if (service == null) {
				service = new ArrayList<ServiceType>();
			}
			return service;
		}
	}

	/**
	 * Wraps the repeated binding elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Bindings extends ExtensibleType {
		@XmlElement(name = "binding")
		protected List<BindingType> binding;

		public List<BindingType> getBinding() {
			if (binding == null) {
				binding = new ArrayList<BindingType>();
			}
			return binding;
		}
	}

	/**
	 * Wraps the repeated file elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Files extends ExtensibleType {
		@XmlElement(name = "file")
		protected List<FileType> file;

		public List<FileType> getFile() {
			if (file == null) {
				file = new ArrayList<FileType>();
			}
			return file;
		}
	}

	/**
	 * Wraps the repeated serviceDescription elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ServiceDescriptions extends ExtensibleType {
		@XmlElement(name = "serviceDescription")
		protected List<ServiceDescriptionType> serviceDescription;

		public List<ServiceDescriptionType> getServiceDescription() {
			if (serviceDescription == null) {
				serviceDescription = new ArrayList<ServiceDescriptionType>();
			}
			return serviceDescription;
		}
	}

	/**
	 * Wraps the repeated composer elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Compose extends ExtensibleType {
		@XmlElement(name = "composer")
		protected List<ComposerType> composer;

		public List<ComposerType> getComposer() {
			if (composer == null) {
				composer = new ArrayList<ComposerType>();
			}
			return composer;
		}
	}

	/**
	 * Forms and app pages go into two separate lists, each in document order, so the model keeps
	 * no order between a form and an app page.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Ui extends ExtensibleType {
		@XmlElement(name = "form")
		protected List<FormType> form;
		@XmlElement(name = "appPage")
		protected List<AppPageType> appPage;

		public List<FormType> getForm() {
			if (form == null) {
				form = new ArrayList<FormType>();
			}
			return form;
		}

		public List<AppPageType> getAppPage() {
			if (appPage == null) {
				appPage = new ArrayList<AppPageType>();
			}
			return appPage;
		}
	}

	/**
	 * Rules has two optional wrappers of its own, and either getter may return null even when the
	 * rules element exists.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Rules extends ExtensibleType {
		@XmlElement(name = "ruleDefs")
		protected ApplicationType.Rules.RuleDefs ruleDefs;
		@XmlElement(name = "ruleRefs")
		protected ApplicationType.Rules.RuleRefs ruleRefs;

		public ApplicationType.Rules.RuleDefs getRuleDefs() {
			return ruleDefs;
		}

		public ApplicationType.Rules.RuleRefs getRuleRefs() {
			return ruleRefs;
		}

		/**
		 * Wraps the repeated ruleDef elements.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class RuleDefs extends ExtensibleType {
			@XmlElement(name = "ruleDef")
			protected List<RuleDefType> ruleDef;

			public List<RuleDefType> getRuleDef() {
				if (ruleDef == null) {
					ruleDef = new ArrayList<RuleDefType>();
				}
				return ruleDef;
			}
		}

		/**
		 * Wraps the repeated ruleRef elements.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class RuleRefs extends ExtensibleType {
			@XmlElement(name = "ruleRef")
			protected List<RuleRefType> ruleRef;

			public List<RuleRefType> getRuleRef() {
				if (ruleRef == null) {
					ruleRef = new ArrayList<RuleRefType>();
				}
				return ruleRef;
			}
		}
	}

	/**
	 * Roles sit under one wrapper element, while stateSecurity and appPageSecurity repeat directly
	 * under security with no wrapper; that is why two of the three getters return lists.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Security extends ExtensibleType {
		@XmlElement(name = "roles")
		protected ApplicationType.Security.Roles roles;
		@XmlElement(name = "stateSecurity")
		protected List<ApplicationType.Security.StateSecurity> stateSecurity;
		@XmlElement(name = "appPageSecurity")
		protected List<ApplicationType.Security.AppPageSecurity> appPageSecurity;

		public ApplicationType.Security.Roles getRoles() {
			return roles;
		}

		public List<ApplicationType.Security.StateSecurity> getStateSecurity() {
			if (stateSecurity == null) {
				stateSecurity = new ArrayList<ApplicationType.Security.StateSecurity>();
			}
			return stateSecurity;
		}

		public List<ApplicationType.Security.AppPageSecurity> getAppPageSecurity() {
			if (appPageSecurity == null) {
				appPageSecurity = new ArrayList<ApplicationType.Security.AppPageSecurity>();
			}
			return appPageSecurity;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Roles extends ExtensibleType {
			@XmlElement(name = "role")
			protected List<RoleType> role;

			public List<RoleType> getRole() {
				if (role == null) {
					role = new ArrayList<RoleType>();
				}
				return role;
			}
		}

		/**
		 * Permissions for one state, named by the state attribute.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class StateSecurity extends ExtensibleType {
			@XmlAttribute(name = "state")
			protected String state;
			@XmlAttribute(name = "anonSubmit")
			protected Boolean anonSubmit;
			@XmlElement(name = "permission")
			protected List<ApplicationType.Security.StateSecurity.Permission> permission;

			public String getState() {
				return state;
			}

			/**
			 * Returns the boxed value, which is null when the attribute is absent; unboxing it
			 * into a boolean without a check throws NullPointerException.
			 */
			public Boolean isAnonSubmit() {
				return anonSubmit;
			}

			public List<ApplicationType.Security.StateSecurity.Permission> getPermission() {
				if (permission == null) {
					permission = new ArrayList<ApplicationType.Security.StateSecurity.Permission>();
				}
				return permission;
			}

			/**
			 * A role's rights within the enclosing state. Every flag is a boxed Boolean returned
			 * as it is, so callers can tell an absent attribute (null) from an explicit false and
			 * must handle null.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Permission extends ExtensibleType {
				@XmlAttribute(name = "role")
				protected String role;
				@XmlAttribute(name = "allowCreate")
				protected Boolean allowCreate;
				@XmlAttribute(name = "allowRead")
				protected Boolean allowRead;
				@XmlAttribute(name = "allowUpdate")
				protected Boolean allowUpdate;
				@XmlAttribute(name = "allowDelete")
				protected Boolean allowDelete;
				@XmlAttribute(name = "allowLimitedRead")
				protected Boolean allowLimitedRead;

				public String getRole() {
					return role;
				}

				public Boolean isAllowCreate() {
					return allowCreate;
				}

				public Boolean isAllowRead() {
					return allowRead;
				}

				public Boolean isAllowUpdate() {
					return allowUpdate;
				}

				public Boolean isAllowDelete() {
					return allowDelete;
				}

				public Boolean isAllowLimitedRead() {
					return allowLimitedRead;
				}
			}
		}

		/**
		 * Display rights per role for the page named by the appPageUid attribute.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class AppPageSecurity extends ExtensibleType {
			@XmlAttribute(name = "appPageUid")
			protected String appPageUid;
			@XmlElement(name = "pagePermission")
			protected List<ApplicationType.Security.AppPageSecurity.PagePermission> pagePermission;

			public String getAppPageUid() {
				return appPageUid;
			}

			public List<ApplicationType.Security.AppPageSecurity.PagePermission> getPagePermission() {
				if (pagePermission == null) {
					pagePermission = new ArrayList<ApplicationType.Security.AppPageSecurity.PagePermission>();
				}
				return pagePermission;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class PagePermission extends ExtensibleType {
				@XmlAttribute(name = "role")
				protected String role;
				@XmlAttribute(name = "allowDisplay")
				protected Boolean allowDisplay;

				public String getRole() {
					return role;
				}

				/**
				 * Role is held as text; nothing here checks it against the roles section.
				 */
				public void setRole(String value) {
					this.role = value;
				}

				/**
				 * Unlike the Permission flags, an absent attribute reads as false here: a
				 * pagePermission that carries only a role reads as not displayable.
				 */
				public boolean isAllowDisplay() {
					return allowDisplay == null ? false : allowDisplay;
				}

				/**
				 * Passing null drops the attribute on the next write, and the getter then reads
				 * false.
				 */
				public void setAllowDisplay(Boolean value) {
					this.allowDisplay = value;
				}
			}
		}
	}
}
