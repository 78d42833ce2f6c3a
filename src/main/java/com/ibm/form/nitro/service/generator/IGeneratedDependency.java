/*
 * A name and version pair: together the two strings identify which version of a part an
 * application was generated against.
 */
package com.ibm.form.nitro.service.generator;

/**
 * A versioned part that generated applications depend on, such as the database layout or the
 * Groovy templates; an application generated against another version must be upgraded.
 */
public interface IGeneratedDependency
{
    String getDependencyName();

    String getDependencyVersion();
}
