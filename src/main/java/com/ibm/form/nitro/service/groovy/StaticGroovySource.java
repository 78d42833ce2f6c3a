package com.ibm.form.nitro.service.groovy;

import java.net.URL;

/**
 * A folder of Groovy scripts that ship with the server.
 */
public interface StaticGroovySource
{
    /** The URL of the folder, ending with "/". */
    URL getURL();
}
