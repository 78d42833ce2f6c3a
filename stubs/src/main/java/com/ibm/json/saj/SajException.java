/*
 * Stand-in for an outside JSON library (not served by any registry): the error of a JSON read,
 * parse or build. Unchecked, so callers may catch it or leave it to their own callers.
 */
package com.ibm.json.saj;

public class SajException extends RuntimeException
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
