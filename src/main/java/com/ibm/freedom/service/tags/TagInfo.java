/*
 * Mutable holder for a tag name and an integer weight, which ApplicationTagFeedsHelper turns into
 * an entry title and a link length.
 */
package com.ibm.freedom.service.tags;

/**
 * This represents tag information for tag clouds
 */
public class TagInfo
{	private String name = null;
	private int weight = 0;
	public TagInfo(String pTag, int pSize) {
		name = pTag;
		weight = pSize;
	}
	public String getName() 
	{	return name;
	}
	public void setName(String pName) 
	{	name = pName;
	}
	public int getWeight() 
	{	return weight;
	}
	public void setWeight(int pWeight) 
	{	weight = pWeight;
	}
}
