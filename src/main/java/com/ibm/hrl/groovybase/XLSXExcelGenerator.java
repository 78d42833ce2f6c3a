package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.IAppStats;
import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.stats.IAppStatsService;
import com.ibm.form.nitro.util.ExcelXLSXUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds a single-sheet XLSX of form statistics, with columns added in the order their keys first
 * appear.
 */
public class XLSXExcelGenerator
{
    /**
     * Style codes for createCell; DEFAULT_STYLE and LONG_STYLE both take the default branch.
     */
    public static final int DEFAULT_STYLE = 0;
    public static final int TIMESTAMP_STYLE = 1;
    public static final int INTEGER_STYLE = 2;
    public static final int HYPERLINK_STYLE = 3;
    public static final int LONG_STYLE = 4;
    
    /**stats workbook for form*/
    private XSSFWorkbook mWorkBook;
    /**statistics sheet*/
    private XSSFSheet mSheet;
    /**Header row*/
    private XSSFRow mTitles;
    
    /**Style for header row*/
    private XSSFCellStyle mTitleStyle;
    /**Style for timestamps*/
    private XSSFCellStyle mTimestampStyle;
    /**Style for integer values*/
    private XSSFCellStyle mIntegerStyle;
    /**Style for hyperlinks*/
    private XSSFCellStyle mHyperlinkStyle;

    /**Map from cell names to numbers used to order cells*/
    private Map<String, Integer> mCellNames = new HashMap<String, Integer>();
    
    /**
     * Create an Excel file to hold the active form statistics
     * @param pCollectionName Name of the form collection 
     */
    public XLSXExcelGenerator(String pCollectionName)
    {
        mWorkBook = new XSSFWorkbook();
        // The sheet, its styles and header row 0 must exist before any statistics row is written.
        createSheet(pCollectionName);
    }
    
    /**
     * Create an Excel file of all active form statistics, with one form per row.
     * @param pAllAppStats iterator of form statistics for all active forms in the
     * collection, or null if no items will be added.
     * @param pAppStatsService form statistics service
     * @param pIncludeAdmins set to true to include everyone in the admin group as
     * well as the primary designer
     * @param pOrgId organization ID prefix
     * @return byte array for Excel spreadsheet
     */
    public byte[] generateFormSheet(Iterator<? extends IAppStats> pAllAppStats, IAppStatsService pAppStatsService, boolean pIncludeAdmins, String pOrgId)
    {
        // With a null iterator the output holds only the sheet and an empty header row.
        if (null != pAllAppStats)
        {
            ExcelXLSXUtils.generateAppStatsWorkbook(mSheet, pAllAppStats, pAppStatsService, pIncludeAdmins, pOrgId, new XLSXExcelCellGenerator());
        }
        try
        {
            // 2000 is only the starting buffer size; the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
            mWorkBook.write(baos);
            return baos.toByteArray();
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }
    
    /**
     * Create the stats sheet for a collection of forms
     * @param pCollectionName name of the collection; used to name the sheet
     */
    void createSheet(String pCollectionName)
    {
        // The collection name becomes the sheet name, so names POI rejects, such as ones over 31
        // characters, throw here.
        mSheet = mWorkBook.createSheet(pCollectionName);
        mTitleStyle = ExcelXLSXUtils.createTitleStyle(mWorkBook, mSheet);
        mIntegerStyle = mWorkBook.createCellStyle();
        // "0" shows whole numbers without decimals; the timestamp format shows month/day/two-digit
        // year with hours and minutes.
        short format = mWorkBook.createDataFormat().getFormat("0");
        mIntegerStyle.setDataFormat(format);
        mTimestampStyle = mWorkBook.createCellStyle();
        format = mWorkBook.createDataFormat().getFormat("m/d/yy h:mm");
        mTimestampStyle.setDataFormat(format);
        mHyperlinkStyle = mWorkBook.createCellStyle();
        XSSFFont hlFont = mWorkBook.createFont();
        hlFont.setUnderline(XSSFFont.U_SINGLE);
        hlFont.setColor(ExcelXLSXUtils.BLUE);
        mHyperlinkStyle.setFont(hlFont);
        mTitles = mSheet.createRow(0);
    }
    
    /**
     *  Generate item in the collection sheet
     */
    private class XLSXExcelCellGenerator implements IExcelCellGenerator
    {

        /**
         * Create a title cell
         * @param pKey key to store cell
         * @param pTitle column label in first row
         * @param pStyle general style for cell formatting; adds the time zone to timestamp titles
         * @return number of the new column
         */
        private Integer createTitleCell(String pKey, String pTitle, int pStyle) {
    		// The new column index equals the number of known keys, so columns are numbered 0, 1,
    		// 2 in first-seen order; the same number is then stored for the key.
    		XSSFCell cell = mTitles.createCell(mCellNames.size());
    		if (pStyle == TIMESTAMP_STYLE) {
    			String timeZoneSuffix = TimestampUtils.getTimeZoneSuffixForRequest();
    			// Timestamp titles get a second line with the request's time zone suffix.
    			pTitle = pTitle + " \n" + timeZoneSuffix;
    		}
    		cell.setCellValue(new XSSFRichTextString(pTitle));
    		cell.setCellStyle(mTitleStyle);
    		Integer cellNumber = Integer.valueOf(mCellNames.size());
    		mCellNames.put(pKey, cellNumber);
    		return cellNumber;
    	}
        
        /**
         *  Create a cell for this row
         * @param pRow row to create cell for
         * @param pKey key identifying the column
         * @param pTitle title for new column, assuming key is new
         * @param pStyle cell style
         * @return cell to set value on
         */
        public XSSFCell createCell(XSSFRow pRow, String pKey, String pTitle, int pStyle)
        {
            // Title and title formatting come only from the first call for a key; later titles for
            // that key are ignored.
            Integer cellNumber = mCellNames.get(pKey);
            if (null == cellNumber) {
            	cellNumber = createTitleCell(pKey, pTitle, pStyle);
            }
            
            XSSFCell cell = pRow.createCell(cellNumber);
            switch (pStyle) {
            case TIMESTAMP_STYLE:
            	cell.setCellStyle(mTimestampStyle);
            	// Widths are in 1/256 of a character: 4000 is about 15 characters, 6000 about 23,
            	// 5000 about 19. The width is set again for every cell created.
            	mSheet.setColumnWidth(cellNumber, 4000);
                break;
            // Integer columns keep whatever width they already have.
            case INTEGER_STYLE:
            	cell.setCellStyle(mIntegerStyle);
                break;
            case HYPERLINK_STYLE:
            	cell.setCellStyle(mHyperlinkStyle);
            	mSheet.setColumnWidth(cellNumber, 6000);
            	break;
            default:
                mSheet.setColumnWidth(cellNumber, 5000);
                break;
            }
            return cell;
        }

        /**
         * Only XSSF rows are handled; both HSSF overloads always throw.
         */
        @Override
		public HSSFCell createCell(HSSFRow pRow, String pKey, String pTitle, int pStyle) {
			throw new NotImplementedException();
		}

		public HSSFCell createCell(HSSFRow pRow, String pKey, String pTitle) {
			throw new NotImplementedException();
		}
    }
}
