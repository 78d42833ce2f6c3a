/*
 * Searches the registered catalogs for a description, and lists the catalogs by type along with
 * their groups.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.util.List;
import java.util.Locale;

/**
 * Finds service descriptions in the registered catalogs.
 */
public interface IServiceManager
{
    /** The description with pServiceDescriptionId from the first catalog that has it, or null. */
    IServiceDescription getServiceDescription(IOrg pOrg, IUser pUser, String pServiceDescriptionId)
            throws ServiceException;

    /**
     * The catalogs of one type; ServiceManager returns them in the order they were registered.
     */
    List<IServiceCatalog> getServiceCatalogs(IServiceCatalog.CatalogType pType);

    /** The groups of the registered catalogs, named for pLocale (null for the server's). */
    List<IServiceCatalogGroup> getServiceCatalogGroups(Locale pLocale);
}
