/*
 * Stand-in for an outside JSON library (not served by any registry): the (checked) error of a JSON read,
 * parse or build.
 */
package com.ibm.json.saj;

public class SajException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SajException(String pMessage)
	{
		super(pMessage);
	}

	public SajException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
}
