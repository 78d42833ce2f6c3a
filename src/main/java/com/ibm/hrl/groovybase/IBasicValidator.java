/*
 * Contract for a single yes-or-no check on an arbitrary object.
 */
package com.ibm.hrl.groovybase;

public interface IBasicValidator {

	boolean validate(Object o);

}
