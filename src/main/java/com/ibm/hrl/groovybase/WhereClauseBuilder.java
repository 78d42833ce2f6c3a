/*
 * Holds a where-clause string, an extra-tables string and a list of values as an IWhereClause. It
 * is built empty or from all three parts, and its setters can change any part later. The value
 * list stays null until a read or a setter creates it.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IWhereClause;

import java.util.ArrayList;
import java.util.Collection;

public class WhereClauseBuilder implements IWhereClause
{
	private String mWhere;
	private String mExtraTables;
	private ArrayList<Object> mValues;
	
	public WhereClauseBuilder( )
	{
		mWhere = "";
		mExtraTables = "";
		mValues = null;
	}
	
	public WhereClauseBuilder( String pWhere, String pExtraTables, Collection<? extends Object> pValues )
	{
		setWhere(pWhere);
		mExtraTables = pExtraTables;
		// Checked here because setValues copies through the ArrayList constructor, which throws on
		// a null collection.
		if( null == pValues )
		{
			mValues = null;
		}
		else
		{
			setValues(pValues);
		}
	}
	
	public String getWhere( )
	{
		return mWhere;
	}

	public String getExtraTables( )
	{
		return mExtraTables;
	}

	public Collection<? extends Object> getValues( )
	{
		// The list is created on first read, so callers never get null.
		if( null == mValues )
		{
			mValues = new ArrayList<Object>();
		}
		return mValues;
	}

	public void setWhere(String pWhere) {
		mWhere = pWhere;
	}

	public void setExtraTables(String pExtraTables) {
		mExtraTables = pExtraTables;
	}

	public void setValues(Collection<? extends Object> pValues) {
		mValues = new ArrayList<Object>(pValues);
	}
	
	public void addValues(Collection<? extends Object> pValues) {
		if( null == mValues )
		{
			mValues = new ArrayList<Object>(pValues);
		}
		else
		{
			mValues.addAll(new ArrayList(pValues));
		}
	}

	public void setWhereClause(IWhereClause pWhereClause) {
	}
}
