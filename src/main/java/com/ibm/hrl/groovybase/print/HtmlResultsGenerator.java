/*
 * Renders a business object as HTML when constructed and returns that HTML as UTF-8 bytes. The
 * constructor gets print bindings for the object from ApplicationPrintService. It then calls
 * generate, which passes the bindings and the other settings to HtmlGenerator and stores the
 * returned string in mResult. getResult only encodes this stored string, so each call re-encodes
 * the same text.
 */
package com.ibm.hrl.groovybase.print;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.application.generator.ApplicationPrintService;
import com.ibm.hrl.groovybase.ApplicationHandlerBase;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HtmlResultsGenerator {
	
	public HtmlResultsGenerator(String pFormName,
            String pFormLabel,
            Object pBo,
            ApplicationHandlerBase.VisibleCalculator pVisibleCalculator,
            IHttpHelper pHttpHelper,
            NitroConfig pConfig,
            IBusinessObjectHandler pBoHelper,
            boolean pIsSimpleComposer,
            Map<String, Object> pPrintUIMap,
            String pOrgId,
            String pAppName,
            boolean pIsInline,
            Map<String, String> pDataLabelMap,
            Map<String, Object> pFileMap,
            Map<String, String> pCustomAttMap
    ) {
        // The bindings are built from the business object, visibility calculator and HTTP helper,
        // and the raw object is not passed on, so HtmlGenerator works only from these bindings.
        Map<String, Object> bindingMap =
                ApplicationPrintService.getInstance().getPrintBindings(pBo, pVisibleCalculator, pHttpHelper);
        generate(pFormName, pFormLabel, bindingMap, pConfig, pBoHelper, pHttpHelper, pIsSimpleComposer, pPrintUIMap, pOrgId, pAppName, pIsInline, pDataLabelMap, pFileMap, pCustomAttMap);
    }

    private void generate(final String pFormName, final String pFormLabel, final Map<String, Object> pBindingMap, final NitroConfig pConfig, final IBusinessObjectHandler pBoHelper, final IHttpHelper pHttpHelper, final boolean pIsSimpleComposer, final Map<String, Object> pPrintUIMap, final String pOrgId, final String pAppName, final boolean pIsInline, final Map<String, String> pDataLabelMap, final Map<String, Object> pFileMap, final Map<String, String> pCustomAttMap) {
        HtmlGenerator htmlGenerator = new HtmlGenerator(pFormName, pFormLabel, pBindingMap, pConfig, pBoHelper, pHttpHelper, pIsSimpleComposer, pPrintUIMap, pOrgId, pAppName, pIsInline, pDataLabelMap, pFileMap, pCustomAttMap);
        // The only assignment of mResult; it runs inside the constructor, so the HTML exists
        // before any getResult call.
        mResult = htmlGenerator.getHtml();
    }

    public byte[] getResult() {
        byte[] result = null;
        try {
            // Java guarantees UTF-8 support, so the checked exception below is only wrapped into
            // ServicesPlatformException for the compiler.
            result = mResult.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new ServicesPlatformException(ex);
        }

        return result;
    }

    private String mResult;
}
