package com.ibm.hrl.groovybase.types;

/**
 * 
 * 
 *         A common interface for handlers that have select behavior (ie multi
 *         and single select)
 */
public interface ISelectHandler {

	/**
	 * Implementers decide how the character count sizes their field.
	 */
	public void setNumberOfChars(int pNumberOfChars);

	public int getNumberOfChars();
}
