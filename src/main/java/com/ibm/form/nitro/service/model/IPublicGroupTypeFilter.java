/*
 * Has a single abstract method, so PublicGroupTypeFilters implements it with lambdas.
 */
package com.ibm.form.nitro.service.model;

/**
 * A category of groups that requests may name, and the group type it stands for.
 */
public interface IPublicGroupTypeFilter
{
	int getGroupType();
}
