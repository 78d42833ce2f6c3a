/*
 * Holds the registered catalogs and answers each lookup by asking them in registration order.
 * addServiceCatalog and removeServiceCatalog keep the list current, and the lookups only read it.
 * The first catalog that knows an id wins, so the order of registration decides between catalogs
 * that share ids.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service manager component: the catalog services, asked in the order they arrived.
 */
public class ServiceManager implements IServiceManager
{

    /**
     * Copy-on-write, so a lookup loop sees a fixed snapshot, and a catalog added or removed
     * meanwhile causes no ConcurrentModificationException.
     */
    private final List<IServiceCatalog> mCatalogs = new CopyOnWriteArrayList<IServiceCatalog>();

    public void addServiceCatalog(IServiceCatalog pCatalog)
    {
        mCatalogs.add(pCatalog);
    }

    public void removeServiceCatalog(IServiceCatalog pCatalog)
    {
        // Removes the first equal entry; a catalog that was never added leaves the list unchanged.
        mCatalogs.remove(pCatalog);
    }

    @Override
    public IServiceDescription getServiceDescription(IOrg pOrg, IUser pUser, String pServiceDescriptionId)
            throws ServiceException
    {
        for (IServiceCatalog catalog : mCatalogs)
        {
            IServiceDescription description = catalog.getServiceDescription(this, pOrg, pUser, pServiceDescriptionId);
            if (description != null)
                return description;
        }
        return null;
    }

    @Override
    public List<IServiceCatalog> getServiceCatalogs(IServiceCatalog.CatalogType pType)
    {
        // A new list on each call, so callers may change it freely.
        List<IServiceCatalog> result = new ArrayList<IServiceCatalog>();
        for (IServiceCatalog catalog : mCatalogs)
            if (catalog.getCatalogType() == pType)
                result.add(catalog);
        return result;
    }

    /**
     * One group per group id of the catalogs; a group is named by its id.
     */
    @Override
    public List<IServiceCatalogGroup> getServiceCatalogGroups(Locale pLocale)
    {
        // LinkedHashMap keeps the first-seen order and one group per id: catalogs with the ids
        // "a", null, "b", "a" give the groups a, then b.
        Map<String, IServiceCatalogGroup> groups = new LinkedHashMap<String, IServiceCatalogGroup>();
        for (IServiceCatalog catalog : mCatalogs)
        {
            final String groupId = catalog.getGroupId();
            if (groupId != null && !groups.containsKey(groupId))
                groups.put(groupId, new IServiceCatalogGroup()
                {
                    @Override
                    public String getGroupId()
                    {
                        return groupId;
                    }

                    @Override
                    public String getGroupName()
                    {
                        return groupId;
                    }
                });
        }
        return new ArrayList<IServiceCatalogGroup>(groups.values());
    }
}
