/*
 * Holds a key string and a list of values as an IUpdateFragment, copying the given values into its
 * own list when built.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IUpdateFragment;

import java.util.ArrayList;
import java.util.Collection;

public class UpdateFragmentBuilder implements IUpdateFragment
{
	private String mKeys;
	private ArrayList<Object> mValues;

	public UpdateFragmentBuilder(String pKeys, Collection<? extends Object> pValues)
	{
		mKeys = pKeys;
		// A null collection makes this ArrayList copy constructor throw NullPointerException.
		mValues = new ArrayList<Object>(pValues);
	}

	public String getKeys( )
	{
		return mKeys;
	}

	public Collection<? extends Object> getValues( )
	{
		return mValues;
	}
}
