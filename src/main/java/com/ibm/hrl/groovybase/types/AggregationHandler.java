/*
 * Groups inner field handlers under one attribute, together with a label, a type string and labels
 * to show before and after the group. It passes null column names and types to ComplexDBTypeBase,
 * so the container has no columns of its own, and getValidator returns null. Inner handlers are
 * added with setInnerFieldList and read back through getList.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AggregationHandler extends ComplexDBTypeBase {
	/**
	 * setInnerFieldList appends, so two calls keep both collections, and getList returns this same
	 * list object, so callers can change it.
	 */
	private List<IDBTypeHandler> mInnerFieldsList = new ArrayList<IDBTypeHandler>();
	
	private String mAggregationType;
	private String mLabel;
	private String mLabelAfter;
	private String mLabelBefore;

	public AggregationHandler(String pAttributeName, String pLabel, String pType){
		// Null names and types: the aggregation maps to no database columns itself.
		super(pAttributeName,null,null);
		this.mAggregationType = pType;
		this.mLabel = pLabel;
	}
	
	public void setInnerFieldList(Collection<IDBTypeHandler> pItem){
		this.mInnerFieldsList.addAll(pItem);
	}
	
	public void setType(String pType){
		this.mAggregationType = pType;	
	}
	
	@Override
	public void setLabel(String pLabel){
		this.mLabel = pLabel;	
	}
	
	public void setLabelAfter(String pElementLabelAfter) {
		this.mLabelAfter = pElementLabelAfter;
	}

	public void setLabelBefore(String pElementLabelBefore) {
		this.mLabelBefore = pElementLabelBefore;
	}
	
	public List<IDBTypeHandler> getList(){
		return mInnerFieldsList;
	}
	
	public String getType(){
		return mAggregationType;
	}
	
	@Override
	public String getLabel(){
		return mLabel;
	}
	
	public String getLabelAfter() {
		return this.mLabelAfter;
	}

	public String getLabelBefore() {
		return this.mLabelBefore;
	}
	
	@Override
    protected IModelPropertyValidation getValidator() {
        return null; //No Validation for Aggregation Container
    }
}
