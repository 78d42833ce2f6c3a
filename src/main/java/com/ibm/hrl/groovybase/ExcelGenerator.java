/*
 * Builds an HSSF (.xls) workbook with one sheet whose first row holds column titles and each later
 * row holds one business object. The constructor creates the workbook, the sheet and a shared set
 * of cell styles. generateFormSheet then appends one row per object and lets the supplied
 * IBO2ExcelGenerator fill it through the inner cell generator. That generator maps each key to a
 * column the first time the key is seen and writes its title into row 0. The key-to-column map
 * lives on the outer instance, so every row uses the same column layout, and the finished workbook
 * is returned as bytes.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.IBO2ExcelGenerator;
import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ExcelUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * Generates the excel spreadsheet for a form collection.
 *
 */
public class ExcelGenerator {

    /**
     * Style codes passed to createCell run from 0 to 7 in declaration order. Each non-default code
     * selects one of the styles built in createSheet, while DEFAULT_STYLE leaves the cell's style
     * untouched.
     */
    public static final int DEFAULT_STYLE = 0;
    public static final int DATE_STYLE = DEFAULT_STYLE + 1;
    public static final int TIME_STYLE = DATE_STYLE + 1;
    public static final int TIMESTAMP_STYLE = TIME_STYLE + 1;
    public static final int CURRENCY_STYLE = TIMESTAMP_STYLE + 1;
    public static final int HYPERLINK_STYLE = CURRENCY_STYLE + 1;
    public static final int INTEGER_STYLE = HYPERLINK_STYLE + 1;
    public static final int DOUBLE_STYLE = INTEGER_STYLE + 1;

    private HSSFWorkbook mWorkBook;
    private HSSFSheet mSheet;
    private HSSFRow mTitles;
    private HSSFCellStyle mTitleStyle;
    private HSSFCellStyle mMultiLineStyle;
    private HSSFCellStyle mCurrencyStyle;
    private HSSFCellStyle mDateStyle;
    private HSSFCellStyle mHyperlinkStyle;
    private HSSFCellStyle mTimeStyle;
    private HSSFCellStyle mTimestampStyle;
    /**
     * Maps a column key to its column index; its size is also the next free column, so entries
     * must only be added through createTitleCell.
     */
    private Map<String, Integer> mCellNames = new HashMap<String, Integer>();
    private HSSFCellStyle mIntegerStyle;
    private HSSFCellStyle mDoubleStyle;


    /**
     * Creates the sheet and its styles right away, so generateFormSheet can be called directly
     * after construction.
     */
    ExcelGenerator(String pCollectionName, String pCollectionURI) {
        mWorkBook = new HSSFWorkbook();
        createSheet(pCollectionName);
    }

    byte[] generateFormSheet(
        Collection<Map<String, Object>> pBusinessObjectList,
        IBO2ExcelGenerator pExcelGenerator,
        String pFormName,
        String pApplicationUID,
        IHttpHelper pHttpHelper) throws IOException {

        // A null list yields a workbook with only the title row, which stays empty when no cell
        // was ever created.
        if (null != pBusinessObjectList) {
            for (Map<String, Object> businessObject : pBusinessObjectList) {
                // Row 0 holds titles, so on a fresh sheet getLastRowNum() is 0 and the first
                // object lands in row 1, the next in row 2, and so on.
                HSSFRow row = mSheet.createRow(mSheet.getLastRowNum() + 1);
                // A new cell generator per row is enough because column positions are kept in the
                // outer mCellNames map, not in the generator.
                pExcelGenerator.generateExcel(
                    businessObject,
                    "",
                    "",
                    row,
                    new ExcelCellGenerator(),
                    mSheet,
                    pHttpHelper);
            }
        }

        // 2000 is only the starting buffer size; the stream grows as the workbook is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
        mWorkBook.write(baos);
        return baos.toByteArray();
    }

    void createSheet(String pCollectionName) {
        mSheet = mWorkBook.createSheet(pCollectionName);
        // Turn off alternative expression evaluation for this sheet.
        mSheet.setAlternativeExpression(false);

        mTitleStyle = ExcelUtils.createTitleStyle(mWorkBook, mSheet);

        mMultiLineStyle = mWorkBook.createCellStyle();
        mMultiLineStyle.setWrapText(true);

        mCurrencyStyle = mWorkBook.createCellStyle();
        // Currency and double cells use the same built-in two-decimal format, so 3.5 displays as
        // 3.50.
        short format = HSSFDataFormat.getBuiltinFormat("0.00");
        mCurrencyStyle.setDataFormat(format);

        mIntegerStyle = mWorkBook.createCellStyle();
        format = HSSFDataFormat.getBuiltinFormat("0");
        mIntegerStyle.setDataFormat(format);

        mDoubleStyle = mWorkBook.createCellStyle();
        format = HSSFDataFormat.getBuiltinFormat("0.00");
        mDoubleStyle.setDataFormat(format);

        mDateStyle = mWorkBook.createCellStyle();
        format = HSSFDataFormat.getBuiltinFormat("m/d/yy");
        mDateStyle.setDataFormat(format);

        mHyperlinkStyle = mWorkBook.createCellStyle();

        // The hyperlink style only changes the font to single-underlined blue; it sets no data
        // format.
        HSSFFont hlFont = mWorkBook.createFont();
        hlFont.setUnderline(HSSFFont.U_SINGLE);
        hlFont.setColor(ExcelUtils.BLUE);
        mHyperlinkStyle.setFont(hlFont);

        mTimeStyle = mWorkBook.createCellStyle();
        format = HSSFDataFormat.getBuiltinFormat("h:mm");
        mTimeStyle.setDataFormat(format);

        mTimestampStyle = mWorkBook.createCellStyle();
        format = HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm");
        mTimestampStyle.setDataFormat(format);

        // The title row is created as row 0 so that createTitleCell can add cells to it and data
        // rows start after it.
        mTitles = mSheet.createRow(0);
    }

    // Creates cells and their column titles in the sheet
    private class ExcelCellGenerator implements IExcelCellGenerator {
        /**
         * Write title cell
         *
         * @param pKey key used in map to get the column position based on the
         *            key
         * @param pTitle title of the column
         * @return the column position
         */
        private Integer createTitleCell(String pKey, String pTitle) {

            // The new column index is the number of keys already registered, so the first new key
            // goes to column 0 and the third to column 2. The title text comes only from the first
            // call for that key.
            HSSFCell cell = mTitles.createCell(mCellNames.size());
            cell.setCellValue(new HSSFRichTextString(pTitle));
            cell.setCellStyle(mTitleStyle);

            Integer cellNumber = mCellNames.size();
            mCellNames.put(pKey, cellNumber);

            return cellNumber;
        }

        /**
         * Create the cell for the column of the given key using the default style
         *
         * @param pRow Excel row to place cell into.
         * @param pKey key of the column
         * @param pTitle title of the column
         * @return the created cell
         */
        public HSSFCell createCell(HSSFRow pRow, String pKey, String pTitle) {
            return createCell(pRow, pKey, pTitle, DEFAULT_STYLE);
        }

        @Override
        public HSSFCell createCell(HSSFRow pRow, String pKey, String pTitle,
                int pStyle) {
            // An unknown key gets a new column and title, while a known key reuses its column, so
            // a key's title never changes after the first row that uses it.
            Integer cellNumber = mCellNames.get(pKey);
            if (null == cellNumber) {
                cellNumber = createTitleCell(pKey, pTitle);
            }

            HSSFCell cell = pRow.createCell(cellNumber);
            // DEFAULT_STYLE and any code without a case fall through the switch, leaving the cell
            // with the workbook's default style.
            switch (pStyle) {
                case DATE_STYLE:
                    cell.setCellStyle(mDateStyle);
                    // POI column widths are in 1/256ths of a character, so 2600 is roughly ten
                    // characters; the same width is set again for every date cell in the column.
                    mSheet.setColumnWidth(cellNumber, 2600);
                    break;
                case TIME_STYLE:
                    cell.setCellStyle(mTimeStyle);
                    break;
                case TIMESTAMP_STYLE:
                    cell.setCellStyle(mTimestampStyle);
                    break;
                case CURRENCY_STYLE:
                    cell.setCellStyle(mCurrencyStyle);
                    break;
                case HYPERLINK_STYLE:
                    cell.setCellStyle(mHyperlinkStyle);
                    break;
                case INTEGER_STYLE:
                    cell.setCellStyle(mIntegerStyle);
                    break;
                case DOUBLE_STYLE:
                    cell.setCellStyle(mDoubleStyle);
                    break;
            }

            return cell;
        }

        @Override
        public XSSFCell createCell(XSSFRow pRow, String pKey, String pTitle,
                int pStyle) {
            throw new NotImplementedException();
        }
    }
}
