/*
 * An immutable holder for one error message string, which NitroErrorMessageWriter serializes as
 * XML.
 */
package com.ibm.form.nitro.endpoints.data;

/**
 * Represents an error message.
 * 
 */
public class NitroErrorMessage {
	
	/*------------------------------
	 * Members
	 *------------------------------*/
	private final String mMessage;
	
	/*------------------------------
	 * Constructors
	 *------------------------------*/
	public NitroErrorMessage(String pMessage) {
		// Nothing checks the argument, so the message may be null.
		mMessage = pMessage;
	}
	
	/*------------------------------
	 * Properties
	 *------------------------------*/
	public String getMessage() {
		return mMessage;
	}
	
}
