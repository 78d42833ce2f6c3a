package com.ibm.form.nitro.source.application;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Look-ups in an application source. The find methods match names exactly and return the first
 * match; when nothing matches they throw if pRequired is true and return null otherwise.
 */
public class ApplicationModelUtils {

	/**
	 * Finds the binding whose type, UI element and service have the given names; a null name
	 * matches any.
	 */
	public static BindingType findBindingTypeByName(ApplicationSource pApp, String pTypeName,
			String pUiElementName, String pServiceName, boolean pRequired) {
		if (pApp.getBindings() != null) {
			for (BindingType binding : pApp.getBindings().getBinding()) {
				if ((pTypeName == null || pTypeName.equals(binding.getType()))
						&& (pUiElementName == null || pUiElementName.equals(binding.getUiElement()))
						&& (pServiceName == null || pServiceName.equals(binding.getService()))) {
					return binding;
				}
			}
		}
		return notFound(pApp, "binding", pTypeName + "/" + pUiElementName + "/" + pServiceName, pRequired);
	}

	public static FormType findFormTypeByName(ApplicationSource pApp, String pName, boolean pRequired) {
		if (pApp.getUi() != null) {
			for (FormType form : pApp.getUi().getForm()) {
				if (form.getName().equals(pName)) {
					return form;
				}
			}
		}
		return notFound(pApp, "form", pName, pRequired);
	}

	public static ServiceType findServiceTypeByName(ApplicationSource pApp, String pName, boolean pRequired) {
		if (pApp.getServices() != null) {
			for (ServiceType service : pApp.getServices().getService()) {
				if (service.getName().equals(pName)) {
					return service;
				}
			}
		}
		return notFound(pApp, "service", pName, pRequired);
	}

	public static TypeType findTypeTypeByName(ApplicationSource pApp, String pName, boolean pRequired) {
		if (pApp.getTypes() != null) {
			for (TypeType type : pApp.getTypes().getType()) {
				if (type.getName().equals(pName)) {
					return type;
				}
			}
		}
		return notFound(pApp, "type", pName, pRequired);
	}

	private static <T> T notFound(ApplicationSource pApp, String pKind, String pName, boolean pRequired) {
		if (pRequired) {
			throw new ServicesPlatformException(Messages.Application_CLFNI0011E_ParseReferMissing,
				new Object[] { pApp.getName(), pKind, pName });
		}
		return null;
	}

	/**
	 * Returns the types that a binding binds to a form, in document order.
	 */
	public static List<TypeType> getFormTypeTypes(ApplicationSource pApp) {
		List<TypeType> result = new ArrayList<TypeType>();
		if (pApp.getTypes() != null) {
			for (TypeType type : pApp.getTypes().getType()) {
				if (pApp.getBindings() == null) {
					continue;
				}
				for (BindingType binding : pApp.getBindings().getBinding()) {
					if (type.getName().equals(binding.getType()) && binding.getUiElement() != null
							&& findFormTypeByName(pApp, binding.getUiElement(), false) != null) {
						result.add(type);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Maps the names of all elements on the pages of a form, nested ones included, to the
	 * elements, in document order.
	 */
	public static Map<String, BaseUIType> getFormUIElements(FormType pForm) {
		Map<String, BaseUIType> result = new LinkedHashMap<String, BaseUIType>();
		if (pForm.getPages() != null) {
			for (PageType page : pForm.getPages().getPage()) {
				result.putAll(loadUIElementsFromGrid(page.getGridLayout()));
			}
		}
		return result;
	}

	public static Map<String, BaseUIType> getAppPageUIElements(AppPageType pAppPage) {
		return loadUIElementsFromGrid(pAppPage.getGridLayout());
	}

	/**
	 * Maps the names of the elements of a grid to the elements, in document order. Each element
	 * is followed by what it holds: the grids of sections and tabs, and survey questions.
	 */
	public static Map<String, BaseUIType> loadUIElementsFromGrid(GridLayoutType pGrid) {
		Map<String, BaseUIType> result = new LinkedHashMap<String, BaseUIType>();
		for (BaseUIType element : addUIElementsFromGrid(pGrid, new ArrayList<BaseUIType>())) {
			result.put(element.getName(), element);
		}
		return result;
	}

	/**
	 * Adds the elements of a grid to pElements in the order of loadUIElementsFromGrid, and returns
	 * pElements. Unlike that map, the list keeps elements that share a name or have none.
	 */
	public static List<BaseUIType> addUIElementsFromGrid(GridLayoutType pGrid, List<BaseUIType> pElements) {
		if (pGrid != null && pGrid.getRows() != null) {
			for (GridRowType row : pGrid.getRows().getRow()) {
				for (GridCellType cell : row.getCell()) {
					for (BaseUIType element : cell.getAttachmentOrButtonOrCheckbox()) {
						pElements.add(element);
						if (element instanceof SectionType) {
							addUIElementsFromGrid(((SectionType) element).getGridLayout(), pElements);
						} else if (element instanceof TabFolderType && ((TabFolderType) element).getTabs() != null) {
							for (TabType tab : ((TabFolderType) element).getTabs().getTab()) {
								addUIElementsFromGrid(tab.getGridLayout(), pElements);
							}
						} else if (element instanceof SurveyType && ((SurveyType) element).getFields() != null) {
							pElements.addAll(((SurveyType) element).getFields().getQuestion());
						}
					}
				}
			}
		}
		return pElements;
	}

	/**
	 * Finds an element of a form by its uid, or null.
	 */
	public static BaseUIType getFormUIElementByUid(ApplicationSource pApp, String pUid) {
		if (pApp.getUi() != null) {
			for (FormType form : pApp.getUi().getForm()) {
				for (BaseUIType element : getFormUIElements(form).values()) {
					if (pUid.equals(element.getUid())) {
						return element;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds a field of a type by its uid, or null.
	 */
	public static BaseType getTypeFieldByUid(ApplicationSource pApp, String pUid) {
		if (pApp.getTypes() != null) {
			for (TypeType type : pApp.getTypes().getType()) {
				for (BaseType field : getFormTypeElements(type).values()) {
					if (pUid.equals(field.getUid())) {
						return field;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Maps the type field names of a binding to the form field names.
	 */
	public static Map<String, String> getTypeBindings(BindingType pBinding) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (pBinding.getBindingFields() != null) {
			for (BindingFieldType field : pBinding.getBindingFields().getBindingField()) {
				result.put(field.getTypeField(), field.getUiField());
			}
		}
		return result;
	}

	/**
	 * Maps the form field names of a binding to the type field names.
	 */
	public static Map<String, String> getFormBindings(BindingType pBinding) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (pBinding.getBindingFields() != null) {
			for (BindingFieldType field : pBinding.getBindingFields().getBindingField()) {
				result.put(field.getUiField(), field.getTypeField());
			}
		}
		return result;
	}

	/**
	 * Maps the field names of a type to the fields, in document order.
	 */
	public static Map<String, BaseType> getFormTypeElements(TypeType pType) {
		Map<String, BaseType> result = new LinkedHashMap<String, BaseType>();
		if (pType.getFields() != null) {
			for (BaseType field : pType.getFields().getStringAndAggregationAndBoolean()) {
				result.put(field.getName(), field);
			}
		}
		return result;
	}

	/**
	 * Returns the name of the form or app page that defaultLaunchUid names, or null.
	 */
	public static String getDefaultLaunchName(ApplicationSource pApp) {
		String uid = pApp.getDefaultLaunchUid();
		if (uid != null && pApp.getUi() != null) {
			for (FormType form : pApp.getUi().getForm()) {
				if (uid.equals(form.getUid())) {
					return form.getName();
				}
			}
			for (AppPageType appPage : pApp.getUi().getAppPage()) {
				if (uid.equals(appPage.getUid())) {
					return appPage.getName();
				}
			}
		}
		return null;
	}
}
