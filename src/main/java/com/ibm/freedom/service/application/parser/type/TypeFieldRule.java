/*
 * Exposes a rule's operator and its operands. getOperands returns the live list, and getOperand
 * reads by position, throwing IndexOutOfBoundsException outside the list.
 */
package com.ibm.freedom.service.application.parser.type;

import java.util.ArrayList;

/**
 * A rule of a type field: an operator and its operands.
 */
public class TypeFieldRule
{
	private String mOperator;
	private final ArrayList<String> mOperands = new ArrayList<String>();

	public String getOperator()
	{
		return mOperator;
	}

	public ArrayList<String> getOperands()
	{
		return mOperands;
	}

	public String getOperand( int pIndex )
	{
		return mOperands.get( pIndex );
	}
}
