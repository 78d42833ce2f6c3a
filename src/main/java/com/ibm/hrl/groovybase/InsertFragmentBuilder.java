/*
 * Holds the three parts of an insert fragment (key list text, placeholder text and bound values)
 * and returns them through the IInsertFragment getters.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IInsertFragment;

import java.util.ArrayList;
import java.util.Collection;

public class InsertFragmentBuilder implements IInsertFragment
{
    private String mKeys;
    
    private String mPlaceHolders;
    
    private ArrayList<Object> mValues;

    public InsertFragmentBuilder(String pKeys, String pPlaceHolders, Collection<? extends Object> pValues)
    {
        mKeys = pKeys;
        mPlaceHolders = pPlaceHolders;
        // The values are copied into a new list, so later changes to the caller's collection do
        // not reach the fragment; a null collection fails here.
        mValues = new ArrayList<Object>(pValues);
    }
    
    @Override
    public String getKeys()
    {
        return mKeys;
    }

    @Override
    public String getPlaceHolders()
    {
        return mPlaceHolders;
    }

    @Override
    public Collection<? extends Object> getValues()
    {
        return mValues;
    }

}
