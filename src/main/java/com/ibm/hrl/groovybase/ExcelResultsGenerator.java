/*
 * Adapts ExcelGenerator to the IResultsGenerator contract. generate builds a sheet named after the
 * handler's form, hands the selected business objects to the handler's BO-to-Excel generator and
 * keeps the workbook bytes for getResult to return afterwards.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBO2ExcelGenerator;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.ISelectContext;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Class used to generate list in excel.
 *
 */
public class ExcelResultsGenerator implements IResultsGenerator {
    private IBusinessObjectHandler mHelper;
    private String mFormName;
    private String mApplicationUID;
    private IHttpHelper mHttpHelper;
    /**
     * Null until generate succeeds; each successful generate call replaces it with a new workbook.
     */
    private byte[] mResult;

    public ExcelResultsGenerator(IBusinessObjectHandler pHelper, String pFormName, String pApplicationUID,
            IHttpHelper pHttpHelper) {
        this.mHelper = pHelper;
        this.mFormName = pFormName;
        this.mApplicationUID = pApplicationUID;
        this.mHttpHelper = pHttpHelper;
    }

    @Override
    public void generate(ISelectContext pContext, List<Map<String, Object>> pBOs) throws FreedomException {
        ExcelGenerator excelGenerator = new ExcelGenerator(
                mHelper.getFormName(),
                mHelper.getFormName());
        IBO2ExcelGenerator boExcelGenerator = mHelper.getBusinessObject2ExcelGenerator();
        // The select context is applied before generation so the BO generator has it while filling
        // rows.
        boExcelGenerator.setContext(pContext);
        try {
            mResult = excelGenerator.generateFormSheet(pBOs, boExcelGenerator, mFormName, mApplicationUID, mHttpHelper);
        } catch (IOException ex) {
            // I/O failures while writing the workbook are rethrown as FreedomException, and
            // mResult keeps its previous value.
            throw new FreedomException(ex);
        }
    }

    public byte[] getResult() {
        return mResult;
    }
}
