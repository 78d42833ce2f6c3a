/*
 * Holds one static helper that form-encodes a value as UTF-8 for a URI query; the private
 * constructor blocks instances.
 */
package com.ibm.form.nitro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URI encoding helpers.
 */
public class URIUtils {

    private URIUtils() {
    }

    /**
     * Encodes a text so that it can stand as one value in the query of a URI; every reserved
     * character, including '/', '?', '&' and '=', is escaped.
     */
    public static String encodeQuery(String pValue) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+', for example "a b&c" gives
            // "a+b%26c".
            return URLEncoder.encode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
