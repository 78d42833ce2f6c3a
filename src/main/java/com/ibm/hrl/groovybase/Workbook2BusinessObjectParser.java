package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.endpoints.data.DataEntryConstants;
import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.WorkbookException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.DateUtils;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Reads one sheet into maps keyed by field name, one map per data row. The header row decides
 * which columns are read, and construction fails if no column matches a field.
 */
public class Workbook2BusinessObjectParser {
	
	protected static final Log sLog = LogFactory
			.getLog(Workbook2BusinessObjectParser.class);
	
	private Workbook mWorkbook;
	private String mUserId;
	private String mFormName;
	// map from column index to column id
	private Map<Integer, String> mColumns;
	private int mRowIndex;
	private int mRowsImported;
	private Sheet mSheet;
	private boolean mFinished = false;
	private String mPressedButton;
	private Timestamp mImportTime;
	
	//Updater and owner ids get set during import, therefore blacklist standard columns
	private static String[] sColumnNameBlacklist = {"ID", "uid", "title", "creation_time", "updaterid", 
		"updated", "flow_state", "invitecode", "ownerid", "draft_ownerid"};
	
	private int mMaxRecords;
	private Set<String> mFieldNames;
	private IBusinessObjectHandler mBOHandler;
	private String mLoginId;
	private String mUserName;
	private int mSheetToParse;
	
	private Map<Integer, Map<Integer, String>> mColumnMapping;
	private List<Cell> mHeaderRowCellList;
	

	/**
	 * Create a new parser for the workbook.
	 * @param pHttpHelper 
	 *            the http helper with the user and request parameters of the import.
	 * @param pBOHandler 
	 *            a business object handler for this business object.
	 * @param pMaxRecords
	 *            the total number of records allowed.  If exceeded an exception will be thrown,
	 *            or parsing stops when a column mapping is given.
	 * @param pColumnMapping 
	 *            column names per sheet and column, used when a sheet to parse is given.
	 */
	public Workbook2BusinessObjectParser(IHttpHelper pHttpHelper, String pFormName, IBusinessObjectHandler pBOHandler, 
					Workbook pWorkbook, int pMaxRecords, int pSheetToParse, 
					Map<Integer, Map<Integer, String>> pColumnMapping) throws WorkbookException 
	{
		mBOHandler = pBOHandler;
		mUserId = pHttpHelper.getIUser().getUserId();
		mLoginId = pHttpHelper.getIUser().getLoginId();
		mUserName = pHttpHelper.getIUser().getDisplayName();
		mFormName = pFormName;
		mFieldNames = pBOHandler.getFieldNames();
		mWorkbook = pWorkbook;
		mMaxRecords = pMaxRecords;
		mRowIndex = 0;
		mImportTime = new Timestamp((new Date()).getTime());
		mSheetToParse = pSheetToParse;
		mColumnMapping = pColumnMapping;
		mRowsImported = 0;
		mPressedButton = pHttpHelper.getParameter("pressedButton");
		if (StringUtils.isBlank(mPressedButton))
		{
			mPressedButton = DataEntryConstants.DEFAULT_BUTTON_NAME;
		}
			
		// Header problems throw here, so a parser that was constructed always has at least one
		// column to read.
		parse();
	}

	// Attempts to find the worksheet and then generates collection of business
	// object data extracted from the columns.
	private void parse() throws WorkbookException {
		int activeSheetIndex;
		// -1 means the workbook's active sheet; any other index selects that sheet and makes
		// header names come from the column mapping.
		if (mSheetToParse != -1)
		{
			activeSheetIndex = mSheetToParse;
		}
		else
		{
			activeSheetIndex = mWorkbook.getActiveSheetIndex();
		}

		mSheet = mWorkbook.getSheetAt(activeSheetIndex);
		if (mSheet == null) {
			throw new WorkbookException(
					Messages.WorkbookParser_CLFNI0295E_NoActiveSheet, String
							.valueOf(activeSheetIndex));
		}

		Row headerRow = ExcelUtils.getFirstRow(mSheet);
		if (headerRow == null) {
			String sheetName = mWorkbook.getSheetName(activeSheetIndex);
			throw new WorkbookException(
					Messages.WorkbookParser_CLFNI0296E_NoHeaderRow, sheetName);
		}

		// get the column headers from the first row
		mHeaderRowCellList = ExcelUtils.processHeaderRow(headerRow);
		
		// Data rows are searched after this row number, so a header below row 0 still works.
		mRowIndex = headerRow.getRowNum();
		mColumns = new HashMap<Integer, String>();
		int curCol = 0;
		for (Cell headerRowCell : mHeaderRowCellList) {
			String value = ExcelUtils.getWidgetName(headerRowCell);

			// Header text is replaced by the mapping. curCol counts header cells in list order,
			// not sheet column index, and the mapping must hold an entry for this sheet or this
			// throws.
			if (mSheetToParse != -1)
			{
				value = mColumnMapping.get(mSheetToParse).get(curCol);
			}
			
			if (value != null) {
				value = value.trim();
				// Keys are sheet column indexes, so each data row is read by the same physical
				// columns as its header.
				if (isAllowedColumnId(value)) {
				    mColumns.put(headerRowCell.getColumnIndex(), value);
				}
			}
			curCol ++;
		}

		if (mColumns.size() == 0) {
			String sheetName = mWorkbook.getSheetName(activeSheetIndex);
			throw new WorkbookException(Messages.WorkbookParser_CLFNI0297E_NoColumns, sheetName);
		}
		
		if( sLog.isDebugEnabled() )
		{
			sLog.debug("Parsed " + mColumns.size() + " column headers" );
		}
	}
	
	
	/**
	 * Blacklist names match ignoring case, but the field lookup uses the trimmed text exactly.
	 */
	private boolean isAllowedColumnId(String pValue) {
		
		for (int i=0; i < sColumnNameBlacklist.length; i++) {
			if (sColumnNameBlacklist[i].equalsIgnoreCase(pValue)) {
				if( sLog.isTraceEnabled() )
				{
					sLog.trace("Column with name " + pValue	+ " is blacklisted and will be skipped");
				}
				return false;
			}
		}
		
		return mFieldNames.contains(pValue);
	}

	/**
	 * Return the next business object (as a map) for the data held in the
	 * subsequent row of the spreadsheet, or null when there are no more rows.
	 * 
	 * @return the next business object (as a map) for the data held in the
	 *         subsequent row of the spreadsheet, or null when there are no more
	 *         rows.
	 */
	public Map<String, Object> next() {
		// Find the next nonblank (and nonempty) row
		Row row = ExcelUtils.getNextRow(mSheet, mRowIndex + 1, mHeaderRowCellList);
		// Once an all-empty row has been seen, mFinished makes every later call return null, even
		// if data rows follow.
		if (!mFinished && row != null) {
			mRowIndex = row.getRowNum();
			// too many rows: stop quietly when a column mapping is given, otherwise fail
			if (mRowsImported + 1 > mMaxRecords) {
				if (mColumnMapping != null)
				{
					return null;
				}
				throw new WorkbookException(Messages.WorkbookParser_CLFNI0298E_TooManyRows, 
						String.valueOf(mMaxRecords));
			}

			// create the business object using cells from the current row
			Map<String, Object> bo = new HashMap<String, Object>();
			// System fields are filled first. Blacklisted column names are never read, so those
			// keys always keep the values set here.
			bo.put("title", mFormName);
			bo.put("creation_time", mImportTime);
			bo.put("updated", mImportTime);
			bo.put("ownerid", mUserId);
			bo.put("author_login", mLoginId);
			bo.put("author_name", mUserName);
			bo.put("updaterid", mUserId);
			bo.put("updater_login", mLoginId);
			bo.put("updater_name", mUserName);
			bo.put("flow_state", "ST_Start");
			bo.put("pressed_button", mPressedButton);
			// Each row gets its own new uid.
			bo.put("uid", BusinessObjectHandlerBase.getNonNullString(UUID.randomUUID()));

			// Counts mapped columns that have no content in this row; reaching the column count
			// ends the import.
			int emptyCellCount = 0;
			Iterator<Integer> iter = mColumns.keySet().iterator();
			while (iter.hasNext()) {
				Integer columnIndex = iter.next();
				Cell cell = row.getCell(columnIndex);
				// A missing cell counts as empty. Attachment columns below are skipped without
				// being counted, so a present attachment cell keeps the row from ending the
				// import.
				if (cell == null) {
					emptyCellCount++;
					continue;
				}
				String columnName = mColumns.get(columnIndex);
				IDBTypeHandler fieldHandler = mBOHandler.getFieldHandler(columnName);
				String widgetDataType = fieldHandler.getDataType();
				String uiType = fieldHandler.getUiType();
				
				if ("attachment".equals(uiType))
				{
					continue;
				}
				
				Object value = null;
				CellType cellType = cell.getCellTypeEnum();
				// Formulas are handled by their cached result type, so a formula that yields text
				// is read as text.
				if (cellType == CellType.FORMULA) {
					cellType = cell.getCachedFormulaResultTypeEnum();
				}
				// A blank cell counts as empty but still stores a null value under its column.
				if (cellType == CellType.BLANK) {
					emptyCellCount++;
					// leave the row if the entire row is empty
				} else if (cellType == CellType.NUMERIC) {
					// Date-formatted numbers go to formatDate, which throws unless the field type
					// is time, date, dateTime or string.
					if (DateUtil.isCellDateFormatted(cell)) {
						value = formatDate(cell, widgetDataType);
					} else if ("integer".equals(widgetDataType)) {
						double numericCellValue = cell.getNumericCellValue();
						// intValue truncates toward zero: 3.9 gives "3" and -2.5 gives "-2";
						// values beyond int range clamp to the int limits.
						int intValue = ((Double)numericCellValue).intValue();
						value = String.valueOf(intValue);
					} else if ("string".equals(widgetDataType)) {
						// String fields keep the cell's display format, e.g. 5 under format "0.00"
						// gives "5.00".
						value = formatAsOriginalCell(cell);
					} else {
						// Other numbers use Double's text form, so 5 becomes "5.0".
						double numericCellValue = cell.getNumericCellValue();
						value = String.valueOf(numericCellValue);
					}
				} else if (cellType == CellType.STRING) {
					value = cell.getStringCellValue();
					// validate date-time strings
					if ("dateTime".equals(widgetDataType)) {
						// Called only as a check; the original string stays the value.
						DateUtils.parseDateTime((String) value);
					} else if (("selectMany".equals(uiType) || ("surveyQuestionMulti".equals(uiType))) &&
							(((String)value).indexOf("__#__") == -1)) // split comma separated values into multi value fields
					{
						StringBuffer newValue = new StringBuffer();
						String tokens[] = ((String)value).split(",");
						for (int i = 0; i < tokens.length; i++)
						{
							newValue.append(tokens[i].trim());
							if (i < tokens.length - 1)
							{
								newValue.append("__#__");
							}
						}
						value = newValue.toString();
					}
					// treat "empty" strings the same as empty cells
					if (StringUtils.isBlank((String) value)) {
						emptyCellCount++;
					}
				} else if (cellType == CellType.BOOLEAN) {
					boolean booleanCellValue = cell.getBooleanCellValue();
					value = String.valueOf(booleanCellValue);
				} else {
					// Any other cell type, such as an error cell, stops the whole import and
					// reports the cell address.
					throw new WorkbookException(
							Messages.WorkbookParser_CLFNI0299E_InvalidCellType,
							cell.getAddress().formatAsString());
				}
				// Name picker values become a map with one "id" entry holding the trimmed text, or
				// "" for a blank or null value.
				if ("namePicker".equals(uiType)) {
					String nameIdValue = "";
					if (value instanceof String && StringUtils.isNotBlank((String) value)) {
						nameIdValue = ((String) value).trim();
					}
					Map<String, Object> nameValueMap = new HashMap<String, Object>();
					nameValueMap.put("id", nameIdValue);
					value = nameValueMap;
				}

				bo.put(mColumns.get(columnIndex), value);
			}
			// An all-empty row is not counted toward the limit and ends all further reading.
			if (emptyCellCount == mColumns.size()) {
				mFinished = true;
				return null;
			}
			mRowsImported++;
			
			return bo;
		} else {
			return null;
		}
	}

	/**
	 * Turns a date-formatted cell into text for the field's data type; any other type throws with
	 * the cell address.
	 */
	private String formatDate(Cell pCell, String pWidgetDataType){
		Date value = pCell.getDateCellValue();
		
		String returnValue;
		
		if( "time".equals( pWidgetDataType ) )
		{
			returnValue = DateUtils.formatTime( value );
		}
		else if( "date".equals( pWidgetDataType ) )
		{
			returnValue = DateUtils.formatDate( value );
		}
		else if( "dateTime".equals( pWidgetDataType ) )
		{
			returnValue = DateUtils.formatDateTime( value );
		}
		// string case to get the local format representation
		else if ( "string".equals( pWidgetDataType ) )
		{
			returnValue = formatAsOriginalCell(pCell);
		}
		else
		{
			throw new WorkbookException(
					Messages.WorkbookParser_CLFNI0300E_InvalidDateCell,
					pCell.getAddress().formatAsString());
		}
		
		return returnValue;
	}

	/**
	 * Return the number of columns in the workbook that map back to a field in
	 * the aggregate.
	 * 
	 * @return the number of columns in the workbook that map back to a field in
	 *         the aggregate.
	 */
	public int getColumnCount() {
		return mColumns.size();
	}
	
	// helper method - takes a cell and returns the 
	// formatted string using standard POI Data Formatter
	protected String formatAsOriginalCell(Cell pCell)
	{
		// Reads the numeric value, so it is only for numeric cells; format index 0 is passed and
		// the style's format string decides the output.
		DataFormatter formatter = new DataFormatter();
		
		String formatString = pCell.getCellStyle().getDataFormatString();
		return formatter.formatRawCellContents(pCell.getNumericCellValue(), 0, formatString);
	}

}
