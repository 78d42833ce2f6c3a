/*
 * Lets the service manager ask one catalog for descriptions by id or by filter, and group catalogs
 * by type and by group id.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Collection;
import java.util.Locale;

/**
 * A source of service descriptions.
 */
public interface IServiceCatalog
{
    /** Where a catalog's descriptions come from. */
    enum CatalogType
    {
        /**
         * These names are the exact catalogType values that AbstractServiceCatalog accepts.
         */
        builtIn, file, inApp
    }

    CatalogType getCatalogType();

    /**
     * May be null; ServiceManager lists no group for such a catalog.
     */
    String getGroupId();

    /** The description with pServiceDescriptionId, or null when this catalog has none. */
    IServiceDescription getServiceDescription(IServiceManager pManager, IOrg pOrg, IUser pUser,
            String pServiceDescriptionId);

    /**
     * All descriptions of the catalog, with no filter applied.
     */
    Collection<IServiceDescription> getServiceDescriptions(IServiceManager pManager, IOrg pOrg, IUser pUser);

    /** The descriptions that pass the filters; a null filter passes everything. */
    Collection<IServiceDescription> getServiceDescriptions(IServiceManager pManager, IOrg pOrg, IUser pUser,
            String pFilterCatalog, String pFilterStatus, String pFilterText, boolean pFilterIncludesDesc,
            Locale pFilterLocale);
}
