/*
 * Holds the type, content, address and alias of an HTML attribute as plain mutable fields. The
 * type is fixed at construction, and the other three fields are set afterwards. The base class
 * receives null field names and DB types, and getValidator returns null.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

/**
 * Holds an HTML item with its type, content, address and alias.
 */
public class HTMLHandler extends ComplexDBTypeBase {


	private String mType;
	private String mContent;
	private String mAddress;
	private String mAlias;
	
	public HTMLHandler(String pAttributeName, String pType) {

		super(pAttributeName, null, null);
		mType = pType;         
	}

	public String getType() {
		return mType;
	}
	
	public void setContent(String pContent) {
		mContent = pContent;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setAddress(String pAddress) {
		mAddress = pAddress;
	}

	public String getAddress() {
		return mAddress;
	}
	
	public void setAlias(String pAlias) {
		mAlias = pAlias;
	}

	public String getAlias() {
		return mAlias;
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return null;		
	}


}
