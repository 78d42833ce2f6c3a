/*
 * Holds the entries for an HTML cache manifest. In a debug environment the constructor reads the
 * devmanifest.txt resource beside this class as UTF-8 text, one entry per line; otherwise the list
 * stays empty.
 */
package com.ibm.form.nitro.service.manifest;

import com.ibm.form.platform.service.common.util.EnvUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

public class HTMLManifest {

	private Collection<String> mCacheEntries = new ArrayList<String>();

	public HTMLManifest() {
		if (EnvUtils.isRunningInDebugEnvironment()) {

			// get input stream to the dev manifest resource
			InputStream stream = HTMLManifest.class
					.getResourceAsStream("devmanifest.txt");
			Reader reader = new InputStreamReader(stream,
					Charset.forName("UTF-8"));
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			try {
				// Every line, blank ones included, becomes an entry in file order.
				while ((line = bufferedReader.readLine()) != null) {
					mCacheEntries.add(line);
				}
				bufferedReader.close();
				reader.close();
			} catch (IOException ex) {
				// A read failure is rethrown unchecked, so the constructor fails and no manifest
				// is built.
				throw new ServicesPlatformException(ex);
			}
		}
	}

	/**
	 * @return the cache entries
	 */
	public Collection<String> getCacheEntries() {
		// Returns the field itself, so callers see the same list this object holds.
		return mCacheEntries;
	}

}
