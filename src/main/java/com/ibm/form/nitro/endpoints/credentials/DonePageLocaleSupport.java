/*
 * Locale support for the cookie provider's done page, adding nothing.
 */
package com.ibm.form.nitro.endpoints.credentials;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;

public class DonePageLocaleSupport extends LocalizedMapFactory
{

}
