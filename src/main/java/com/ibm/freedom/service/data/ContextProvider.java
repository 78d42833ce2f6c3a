/*
 * Builds a new mutable context map holding only the given HTTP helper under the key HTTP_HELPER,
 * so each call returns a separate map.
 */
package com.ibm.freedom.service.data;

import com.ibm.form.nitro.service.web.IHttpHelper;

import java.util.HashMap;
import java.util.Map;

public class ContextProvider {
    
    public static final String HTTP_HELPER = "httpHelper";
    
    public Map<String, Object> getContext(IHttpHelper pHttpHelper) {
        
        Map<String, Object> context = new HashMap<String, Object>();
        context.put(HTTP_HELPER, pHttpHelper);
        return context;
    }

}
