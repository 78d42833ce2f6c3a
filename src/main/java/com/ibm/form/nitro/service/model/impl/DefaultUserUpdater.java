/*
 * Copies profile values from an external directory user onto a local IUser, calling each setter
 * only when the value differs. The contact-id property name comes from configuration. As an OSGi
 * ManagedService, updated rebuilds mSametimeProperty and mSametimePropList, and update reads them,
 * possibly on another thread, hence the volatile field and the copy-on-write set.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.IUserUpdater;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.platform.service.common.util.PropertyUtils;

import java.util.Dictionary;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class DefaultUserUpdater implements IUserUpdater, ManagedService {

    private volatile String mSametimeProperty;

    /**
     * Property ids requested when a user is fetched again; it holds at most the one configured
     * property.
     */
    private final Set<String> mSametimePropList = new CopyOnWriteArraySet<String>();

    public String getSametimeProperty() {
        return mSametimeProperty;
    }

    public void setSametimeProperty(String pSametimeProperty) {
        mSametimeProperty = pSametimeProperty;
    }

    @Override
    public void update(IUser pUser, IExternalUser pExtUser) {

        String displayName = pExtUser.getProperty(IExternalMemberProperty.displayName);
        String email = pExtUser.getProperty(IExternalMemberProperty.email);

        // A blank external display name never overwrites the stored one, whereas email is copied
        // even when null or blank, which clears the stored value.
        if (!StringUtils.isBlank(displayName) && !StringUtils.equals(displayName, pUser.getDisplayName())) {
            pUser.setDisplayName(displayName);
        }

        if (!StringUtils.equals(email, pUser.getEmail())) {
            pUser.setEmail(email);
        }

        // With no property configured, the contact id is left as it is.
        if (mSametimeProperty != null && mSametimeProperty.length() > 0) {
            String sametimeId = pExtUser.getPropertyById(mSametimeProperty);
            // The external user may lack this property, so the user is fetched again by id, asking
            // for mSametimePropList. If that also yields nothing, a stored contact id is replaced
            // with null.
            if (sametimeId == null) {
                // See if we can find the sametime id elsewhere
                IExternalUser updatedUser = pExtUser.getMemberManager().getUserByIdentifier(pExtUser.getProperty(IExternalMemberProperty.id),
                        mSametimePropList);
                if (updatedUser != null) {
                    sametimeId = updatedUser.getPropertyById(mSametimeProperty);
                }
            }
            if (!StringUtils.equals(sametimeId, pUser.getSTContactId())) {
                pUser.setSTContactId(sametimeId);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void updated(Dictionary pProperties) throws ConfigurationException {
        // A null dictionary keeps the current configuration.
        if (pProperties == null) {
            return;
        }
        // Both are reset before the new values are applied, so a property dropped from the
        // configuration does not survive from an earlier call.
        mSametimePropList.clear();
        mSametimeProperty = null;
        PropertyUtils.updateProperties(this, pProperties, PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);

        if (mSametimeProperty != null) {
            mSametimePropList.add(mSametimeProperty);
        }
    }

}
