/*
 * Keeps the group id and catalog type read from the component properties at activation and serves
 * them to the service manager; subclasses supply the descriptions.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Collection;
import java.util.Map;

/**
 * Base of catalog components. Component properties: groupId, and catalogType (one of
 * IServiceCatalog.CatalogType, default inApp).
 */
public abstract class AbstractServiceCatalog implements IServiceCatalog
{

    private String      mGroupId;

    /**
     * Stays inApp when activation gives no catalogType.
     */
    private CatalogType mCatalogType = CatalogType.inApp;

    public AbstractServiceCatalog() throws ServiceException
    {
        super();
    }

    protected void activate(Map<String, Object> pProperties)
    {
        Object groupId = pProperties.get("groupId");
        // Any non-null value is turned into text with toString, so a property that is not a string
        // still works.
        mGroupId = groupId == null ? null : groupId.toString();
        Object catalogType = pProperties.get("catalogType");
        // valueOf needs the exact constant name: "file" works, but "File" throws
        // IllegalArgumentException.
        if (catalogType != null)
            mCatalogType = CatalogType.valueOf(catalogType.toString());
    }

    @Override
    public CatalogType getCatalogType()
    {
        return mCatalogType;
    }

    @Override
    public String getGroupId()
    {
        return mGroupId;
    }

    @Override
    public Collection<IServiceDescription> getServiceDescriptions(IServiceManager pManager, IOrg pOrg, IUser pUser)
    {
        return getServiceDescriptions(pManager, pOrg, pUser, null, null, null, false, null);
    }
}
