/*
 * Describes an application bundled for setup: an id and a localized name to show, an update check
 * that decides whether setup offers it again, and the archive stream to install from.
 */
package com.ibm.form.builder.service.archive;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.io.InputStream;

/**
 * An application that ships with the server and that setup offers to install into an org.
 */
public interface IInternalAppInstallation
{
    String getApplicationId();

    LocalizedString getName();

    /** True when the installed copy is out of date and setup should offer it again. */
    boolean checkIfUpdateNeeded();

    /** The application archive; the caller closes the stream. */
    InputStream getArchive();
}
