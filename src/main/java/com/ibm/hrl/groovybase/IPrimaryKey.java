/*
 * Contract for objects that can report their primary key as text.
 */
package com.ibm.hrl.groovybase;

public interface IPrimaryKey {

	String getPrimaryKey();
}
