/*
 * Supplies database configuration as a JNDI-style URL built from a configured resource name, with
 * fixed empty user and password values.
 */
package com.ibm.freedom.service.data.connection.impl;

import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.freedom.service.data.IDatabaseConfiguration;

import org.osgi.service.component.ComponentContext;

public class JndiDatabaseConfiguration implements IDatabaseConfiguration {

    private String mJndiName;

    @SuppressWarnings("unchecked")
    protected void activate(ComponentContext pContext) {
        // On OSGi component activation, passes this object and the component's properties to
        // PropertyUtils.updateProperties, skipping the default skip set.
        PropertyUtils.updateProperties(this, pContext.getProperties(), PropertyUtils.DEFAULT_SKIP_PROPERTIES, null);
    }

    /**
     * @param pJndiName
     *            the JNDI resource name which is bound on the server
     */
    public void setJndiName(final String pJndiName) {
        this.mJndiName = pJndiName;
    }

    private static final String JNDI_URL_PREFIX = "jndi:"; //$NON-NLS-1$

    @Override
    public String getUrl() {
        // Example: a JNDI name of jdbc/forms yields jndi:jdbc/forms.
        return JNDI_URL_PREFIX + mJndiName;
    }

    @Override
    public String getPassword() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public String getUser() {
        return ""; //$NON-NLS-1$
    }

}
