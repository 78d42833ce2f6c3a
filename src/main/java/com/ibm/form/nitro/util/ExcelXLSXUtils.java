/*
 * Writes per-application statistics as rows of an XLSX sheet. generateAppStatsWorkbook walks the
 * stats iterator and appends one row per application after the sheet's current last row. When
 * asked, it joins the designers' display names from the stats service into a single string, then
 * hands the row to generateExcel. generateExcel maps each AppColumnsForXlsx constant to a value
 * and a numeric style code, has the cell generator create the cell, and passes both to
 * insertCellValue. The style code chosen there decides which type insertCellValue casts the value
 * to. createTitleStyle separately builds a bold, centred, filled style and makes the first row
 * repeat on each printed page.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.common.web.TimestampUtils;
import com.ibm.form.nitro.datastore.model.IAppStats;
import com.ibm.form.nitro.service.common.AppColumnsForXlsx;
import com.ibm.form.nitro.service.data.IExcelCellGenerator;
import com.ibm.form.nitro.service.stats.IAppStatsService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelXLSXUtils {

    public final static short BLUE = HSSFColor.HSSFColorPredefined.BLUE.getIndex();

    /**
     * Creates a URL-type link; setHyperLink uses it to carry mailto addresses.
     */
    public static XSSFHyperlink createUrlLink(XSSFCell pCell)
    {
    	return createLink(pCell, HyperlinkType.URL);
    }

    /**
     * The link is created through the workbook's creation helper but is not attached to the cell;
     * the caller must call setHyperlink itself.
     */
    private static XSSFHyperlink createLink(XSSFCell pCell, HyperlinkType pType)
    {
    	return pCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(pType);
    }

    /**
     * Each call adds a new font and cell style to the workbook, so it is meant to be called once
     * per workbook and the returned style reused. The range "1:1" makes the first sheet row repeat
     * at the top of every printed page, and repeating columns are cleared.
     */
    public static XSSFCellStyle createTitleStyle(XSSFWorkbook pWorkBook, XSSFSheet pSheet)
    {
        XSSFCellStyle titleStyle = pWorkBook.createCellStyle();
        XSSFFont font = pWorkBook.createFont();
        font.setBold(true);
        font.setColor(ExcelUtils.BLACK);
        titleStyle.setFont(font);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);

        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleStyle.setFillForegroundColor(ExcelUtils.CF_BLUE);

        pSheet.setRepeatingColumns(null);
        pSheet.setRepeatingRows(CellRangeAddress.valueOf("1:1"));

        return titleStyle;
    }

    // Cell styles: 0 = text, 1 = date, 2 = integer, 3 = mail link, 4 = numeric
    public static void generateExcel(IAppStats pAppStats, XSSFRow pRow,
    		IExcelCellGenerator pCellGenerator, String pAppAdminNames, boolean pIncludeAdmins) {

		Object columnValue = null;
		int cellStyle = 0;

		// Cells are produced in the enum's declaration order. Where each cell lands is decided by
		// the cell generator from the constant's name and value.
		for (AppColumnsForXlsx column : AppColumnsForXlsx.values()) {
			switch (column) {
			case APP_CREATOR_MAIL:
				columnValue = pAppStats.getAppCreatorEmail();
				cellStyle = 3;
				break;
			case APP_CREATED_DATE:
				columnValue = pAppStats.getAppCreated();
				cellStyle = 1;
				break;
			case LAST_MODIFIED:
				columnValue = pAppStats.getAppLastModified();
				cellStyle = 1;
				break;
			case ATTACHMENT_SIZE:
				columnValue = pAppStats.getAttachmentSize();
				cellStyle = 4;
				break;
			case RECORD_COUNT:
				columnValue = pAppStats.getRecordCount();
				cellStyle = 4;
				break;
			case FORM_COUNT:
				columnValue = pAppStats.getFormCount();
				cellStyle = 2;
				break;
			case APP_UID:
				columnValue = pAppStats.getAppUid();
				cellStyle = 0;
				break;
			case APP_NAME:
				columnValue = pAppStats.getSavedAppTitle();
				cellStyle = 0;
				break;
			case APP_LOGIN_ID:
				columnValue = pAppStats.getAppCreatorLoginId();
				cellStyle = 0;
				break;
			case APP_CREATOR_NAME:
				columnValue = pAppStats.getAppCreatorDisplayName();
				cellStyle = 0;
				break;
			case APP_STATUS:
				columnValue = pAppStats.getAppStatus();
				cellStyle = 0;
				break;
			case ADMIN_NAMES:
				columnValue = pAppAdminNames;
				cellStyle = 0;
				break;

			default:
				break;
			}
			// When admins are excluded, no ADMIN_NAMES cell is created at all, rather than an
			// empty one.
			if (column != AppColumnsForXlsx.ADMIN_NAMES || pIncludeAdmins) {
				XSSFCell cell = pCellGenerator.createCell(pRow, column.name(), column.getValue(), cellStyle);
				insertCellValue(cell, columnValue, cellStyle);
			}
		}
    }

    /**
     * An empty string produces no link, though the cell text is still set afterwards. The caller
     * has already rejected null.
     */
    private static void setHyperLink(XSSFCell pCell, Object pObject)
    {
    	if (!pObject.toString().isEmpty())
    	{
			XSSFHyperlink link = createUrlLink(pCell);
			link.setAddress("mailto:" + pObject.toString()); //$NON-NLS-1$

			pCell.setHyperlink(link);
		}
    }

    /**
     * A null value leaves the created cell without a value. Code 1 expects a Timestamp, 2 an
     * Integer and 4 a Long; codes 3 and 0 expect a String. A value of any other type throws
     * ClassCastException.
     */
    private static void insertCellValue(XSSFCell pCell, Object pObject, int pColumnType) {
		if (pObject != null) {
			switch (pColumnType) {
			case 1:
				// Only the instant is replaced on the calendar from TimestampUtils, so its other
				// settings still apply to the date written into the cell.
				Calendar calendar = TimestampUtils.getJavaCalendarForRequest();
				calendar.setTimeInMillis(((Timestamp) pObject).getTime());
				pCell.setCellValue(calendar);
				return;
			case 2:
				pCell.setCellValue(((Integer) pObject).intValue());
				return;
			case 3:
				setHyperLink(pCell, pObject);
				// Set cell value further down
				break;
			case 4:
				// The Long is stored as a double, so counts above 2^53 lose precision in the cell.
				pCell.setCellValue(Long.valueOf((Long)pObject).doubleValue());
				return;
			default:
				// String value is set below
				break;
			}
			pCell.setCellValue((String)pObject);
		}
	}


    public static void generateAppStatsWorkbook(XSSFSheet pSheet,
    		Iterator<? extends IAppStats> pAllAppStats,
    		IAppStatsService pAppStatsService, boolean pIncludeAdmins, String pOrgId, IExcelCellGenerator pCellGenerator) {

		while (pAllAppStats.hasNext()) {
			IAppStats appStats = pAllAppStats.next();
			// Each row is appended below the current last row, so a header row written beforehand
			// stays above the data.
			XSSFRow row = pSheet.createRow(pSheet.getLastRowNum() + 1);

			String appAdminNames = null;

			if (pIncludeAdmins) {
				// This makes one service call per application. Names are joined with ", " in the
				// order returned; for example, designers A and B give "A, B". With no designers
				// the value stays null and the admin cell is left empty.
				for (Map<String, String> adminInfo : pAppStatsService.getDesignersByAppId(pOrgId, appStats.getAppUid())) {
					if (appAdminNames == null) {
						appAdminNames = adminInfo.get("displayName");
					} else {
						appAdminNames += ", " + adminInfo.get("displayName");
					}
				}
			}
	        generateExcel(appStats, row, pCellGenerator, appAdminNames, pIncludeAdmins);
		}
	}
}
