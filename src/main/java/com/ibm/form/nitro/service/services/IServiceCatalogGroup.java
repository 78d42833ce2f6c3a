/*
 * The id and display name of one catalog group, for listing.
 */
package com.ibm.form.nitro.service.services;

/**
 * A group that catalogs of services are listed under.
 */
public interface IServiceCatalogGroup
{
    String getGroupId();

    String getGroupName();
}
