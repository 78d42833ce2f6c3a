package com.ibm.form.nitro.service.creator;

import com.ibm.form.nitro.util.ExcelUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookFieldParser {

	private Workbook mWorkbook;
	private Map<Integer, DataColumns> mSheetsCols;
	private String mWorkBookName;
	private boolean[][] mRecords;
	private int mRecordCount;


	// Numeric values beyond this magnitude disable the number slider
	private static final double MAX_VALUE_FOR_NUMSLIDER = 9007199254740989d;

	private static final int CHOICEMAX = 30;
	private static final String EMAIL_REGEX = "[A-Za-z0-9_.-]+@(.+)\\.(.+)";
	private static final String WEBSITE_REGEX = "^(notes|https?|ftps?):\\/\\/.+$";
	private static DataFormatter sFormatter = new DataFormatter();

	public WorkbookFieldParser(Workbook pWorkbook, String pName) {
		this.mWorkbook = pWorkbook;
		this.mWorkBookName = pName;
		this.mSheetsCols = new HashMap<Integer, DataColumns>();

		int numSheets = mWorkbook.getNumberOfSheets();
		mRecordCount = 0;

		if (numSheets == 0) {
			// With no sheets, mRecords stays null and the map stays empty.
			return;
		}


		mRecords = new boolean[numSheets][];

		for (int i = 0; i < numSheets; i++) {
			mSheetsCols.put(i, new DataColumns());
			/*
			 * If the sheet could not be parsed, remove it from the map
			 */
			if (!parseSheet(i)) {
				// Sheets without a header row are dropped and add nothing to the total record
				// count.
				this.mSheetsCols.remove(i);
			} else {
				mRecordCount += mSheetsCols.get(i).getRecordCount();
			}
		}
	}



	/* Go through and get the widget type
	 * Number of fields, unique fields
	 */
	private boolean parseSheet(int pSheet) {


		Sheet currSheet = mWorkbook.getSheetAt(pSheet);
		this.mSheetsCols.get(pSheet).setName(currSheet.getSheetName());

		/*
		 * Firstly lets associate the column number with
		 * the field name from the header row
		 */

		Row headerRow = ExcelUtils.getFirstRow(currSheet);

		if (headerRow == null) {
			return false;
		}

		List<Cell> headerCellList = ExcelUtils.processHeaderRow(headerRow);

		/*
		 * Now step through the rows
		 */
		int headerColIdx;
		int rowNum;

		Cell currCell;
		int lastRowNum = this.mWorkbook.getSheetAt(pSheet).getLastRowNum();

		// One flag per physical row up to the last row, so a row number read from the sheet can
		// index it directly. A row is flagged once any column has a non-empty value in it.
		mRecords[pSheet] = new boolean[lastRowNum + 1];

		/*
		 * headerCellList is a list of the header cells
		 */
		for (Cell cell : headerCellList) {
			headerColIdx = cell.getColumnIndex();
			String widgetName = ExcelUtils.getWidgetName(cell);
			int maxCellValLength = -1;


			/*
			 * Used to remember what widget type each column represents
			 */
			Map<WidgetType, Integer> typeCount = new HashMap<WidgetType, Integer>();

			/*
			 * Count the number of unique fields
			 */
			Map<String, Integer> valueCount = new HashMap<String, Integer>();

			/*
			 * Reset the numeric range tracking for this column
			 */
			this.mSheetsCols.get(pSheet).setDisableNumSlider(headerColIdx, false);
			// Min starts at Double.MAX_VALUE and max at -Double.MAX_VALUE so the first numeric
			// cell replaces both. A column with no numeric cells keeps these starting values.
			this.mSheetsCols.get(pSheet).setMaxValue(headerColIdx, -Double.MAX_VALUE);
			this.mSheetsCols.get(pSheet).setMinValue(headerColIdx, Double.MAX_VALUE);;

			Row currRow = ExcelUtils.getNextRow(currSheet, headerRow.getRowNum()+1, headerCellList);
			while (currRow != null) {
				/*
				 * This will tell us what the record count is
				 */
				rowNum = currRow.getRowNum();

				// A missing cell adds to neither the type counts nor the value counts.
				currCell = currRow.getCell(headerColIdx);
				if (currCell != null) {
					String cellVal = switchOnType(typeCount, currCell, null, pSheet, headerColIdx);
					/*
					 * Only increment the number of values for a column
					 * if it is a non-empty cell. Whitespace counts as non-empty here.
					 * The returned cell value is used because some values need to be
					 * trimmed of their whitespace
					 */
					if (!(cellVal == null || cellVal.isEmpty())) {
						// A whitespace-only cell still marks the row and updates the length, but
						// incrementName trims it, so it is counted under the key "".
						this.incrementName(valueCount, cellVal);
						this.mRecords[pSheet][rowNum] = true;
						// This is measured on the untrimmed value, so surrounding whitespace
						// counts toward the maximum length.
						if (cellVal.length() > maxCellValLength) {
							maxCellValLength = cellVal.length();
						}
					}
				}
				currRow = ExcelUtils.getNextRow(currSheet, rowNum+1, headerCellList);
			}

			/*
			 * Store the number of unique values,
			 * the number of non-empty values,
			 * and the most common widget type found
			 */
			this.mSheetsCols.get(pSheet).setColumnName(headerColIdx, widgetName);
			// This is recomputed after every column over all flags so far. After the last column
			// it equals the number of rows with at least one non-empty cell.
			this.mSheetsCols.get(pSheet).setRecordCount(setSheetRecordCount(pSheet));
			this.mSheetsCols.get(pSheet).setMaxValueLength(headerColIdx, maxCellValLength);

			// A column with any number or currency cell is never split into select-many, even if
			// its formatted values contain commas.
			if (typeCount.containsKey(WidgetType.CURRENCY) || typeCount.containsKey(WidgetType.NUMBER) ||
					!isMultiSelectColumn(valueCount)) {

				this.mSheetsCols.get(pSheet).setColumnValues(headerColIdx, valueCount);
				this.mSheetsCols.get(pSheet).setColumnWidgetType(headerColIdx, this.getWidget(typeCount, valueCount));
			} else { /* We have a selectmany */
				// The new counts are per distinct cell value, not per row. For example {"a,b":3,
				// "a":2} becomes {a:2, b:1}.
				valueCount = parseMultiSelectValues(valueCount);
				this.mSheetsCols.get(pSheet).setColumnValues(headerColIdx, valueCount);
				this.mSheetsCols.get(pSheet).setColumnWidgetType(headerColIdx, WidgetType.SELECTMANY);
			}
		}

		return true;
	}

	/* Counts the widget type associated with the cell and returns the cell value
	 */
	private String switchOnType(Map<WidgetType, Integer> pTypeCount, Cell pCurrCell, CellType pCellType, int pSheet, int pColNum)  {
		CellType currCellType;

		if (pCellType == null) {
			currCellType = pCurrCell.getCellTypeEnum();
		} else {
			currCellType = pCellType;
		}

		// This default formatted text is what BOOLEAN and ERROR cells return. NUMERIC and STRING
		// replace it below.
		String cellVal = sFormatter.formatCellValue(pCurrCell);
		CellStyle cs = pCurrCell.getCellStyle();
		String formatString = cs.getDataFormatString();
		switch (currCellType) {
		case BOOLEAN:
			this.incrementType(pTypeCount, WidgetType.CHECKBOX);
			break;

		case ERROR:
			this.incrementType(pTypeCount, WidgetType.NOT_APPLICABLE);
			break;
		case FORMULA:
			CellType formulaType = pCurrCell.getCachedFormulaResultTypeEnum();
			// A formula is classified by its cached result type rather than as a formula.
			// pCellType is non-null only on this call.
			return switchOnType(pTypeCount, pCurrCell, formulaType, pSheet, pColNum);
		case NUMERIC:
			/*
			 * We have a date, time, timestamp, or number
			 */

			cellVal = sFormatter.formatRawCellContents(pCurrCell.getNumericCellValue(), 0, formatString);
			/*
			 * Remember max value
			 */

			double numericCellVal = pCurrCell.getNumericCellValue();

			if (numericCellVal > this.mSheetsCols.get(pSheet).getMaxValue(pColNum)) {
				this.mSheetsCols.get(pSheet).setMaxValue(pColNum, numericCellVal);
			}

			if (numericCellVal < this.mSheetsCols.get(pSheet).getMinValue(pColNum)) {
				this.mSheetsCols.get(pSheet).setMinValue(pColNum, numericCellVal);
			}

			if (Math.abs(numericCellVal) > MAX_VALUE_FOR_NUMSLIDER) {
				this.mSheetsCols.get(pSheet).setDisableNumSlider(pColNum, true);
			}

			if (DateUtil.isCellDateFormatted(pCurrCell)) {
				String date = pCurrCell.getCellStyle().getDataFormatString();
				// Both date and time letters give TIMESTAMP. A date-formatted cell with neither,
				// such as "yyyy" alone, falls through to TIME.
				if (isDate(date) && isTime(date)) {
					this.incrementType(pTypeCount, WidgetType.TIMESTAMP);
				} else if (isDate(date)) {
					this.incrementType(pTypeCount, WidgetType.DATE);
				} else {
					this.incrementType(pTypeCount, WidgetType.TIME);
				}
			} else {
				/*
				 * Check to see if its a currency column
				 */
				if (formatString.contains("$")) {
					this.incrementType(pTypeCount, WidgetType.CURRENCY);
				} else {
					this.incrementType(pTypeCount, WidgetType.NUMBER);
				}
			}

			break;
		case STRING:
			/*
			 * Now we have an email address, web link, text field or text area
			 */
			cellVal = pCurrCell.getStringCellValue();
			// Values up to 255 characters on a single line are field candidates. Longer or
			// multi-line text is a TEXTAREA.
			if (cellVal.length() <= 255 && !(cellVal.contains("\n") || cellVal.contains("\r\n") || cellVal.contains(System.getProperty("line.separator")))) {

				/*
				 * Check to see if it is an email address
				 */
				Pattern pattern = Pattern.compile(EMAIL_REGEX);
				Matcher matcher = pattern.matcher(cellVal);

				if (matcher.find()) {
					this.incrementType(pTypeCount, WidgetType.EMAILADDRESS);
				} else {

					/*
					 * Check to see if its a website
					 */
					pattern = Pattern.compile(WEBSITE_REGEX);
					matcher = pattern.matcher(cellVal);

					if (matcher.find()) {
						this.incrementType(pTypeCount, WidgetType.WEBLINK);
					} else {

						/*
						 * Can't find anything more specfic, its a textfield
						 */
						this.incrementType(pTypeCount, WidgetType.TEXTFIELD);
					}
				}
			} else { /* We have a TEXTAREA */
				this.incrementType(pTypeCount, WidgetType.TEXTAREA);
			}


			break;
		default:
			// We have a BLANK
			break;
		}
		return cellVal;
	}


	/* We need to do some further analysis to determine whether we can classify a
	 * string as a multi select field or not
	 */
	private boolean isMultiSelectColumn(Map<String, Integer> pValues) {

		// Every distinct value must pass isMultiSelectFormat. The column then needs 2 to CHOICEMAX
		// distinct tokens and at least two values holding more than one token. For example, "A,B",
		// "B,C", "A" gives 3 tokens and 2 multi-values, so it returns true. An empty map returns
		// false.
		Iterator<Map.Entry<String, Integer>> iter = pValues.entrySet().iterator();

		Map<String, Integer> tokenCount = new HashMap<String, Integer>();
		int multiSelects = 0;

		while (iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();

			String value = entry.getKey();

			/* A single value that does not have the multi select format
			 * rules out the whole column
			 */

			if (!isMultiSelectFormat(value)) {
				return false;
			}

			if (countTokens(tokenCount, value) > 1) {
				multiSelects++;
			}
		}

		/* The following checks make sure that we have at least two options
		 * for a choice, and at least two multi-select values.
		 */
		if (tokenCount.size() <= CHOICEMAX && tokenCount.size() >= 2 && multiSelects >= 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A value without commas passes as a single option. "a,,b", "a, b", ",a", "a," and "a,b,a" all
	 * fail.
	 */
	private boolean isMultiSelectFormat(String pValue) {

		Map<String, Integer> pTokens = new HashMap<String, Integer>();
		StringTokenizer st = new StringTokenizer(pValue, ",");

		//Check that each token occurs only once
		while (st.hasMoreTokens()) {
			this.incrementName(pTokens, st.nextToken());
		}

		Iterator<Map.Entry<String, Integer>> iter = pTokens.entrySet().iterator();

		while (iter.hasNext()) {
			if (iter.next().getValue() > 1) {
				return false;
			}
		}

		/*
		 * Check that parsing each value against the pattern of a multiselect value
		 * that is the combination
		 * of a whitespace character and then a comma character, a comma character
		 * and then a whitespace character, or two comma characters in a row
		 */
		for (int i = 0; i < pValue.length(); i++) {
			char c = pValue.charAt(i);

			if (c == ',') {
				/*
				 * Comma begins input
				 */
				if (i == 0) {
					return false;
				}

				/*
				 * If its the end of the string, return false
				 */
				if (i+1 >= pValue.length()) {
					return false;
				}

				/*
				 * If we have two commas in a row, return false
				 */
				if (pValue.charAt(i + 1) == ',') {
					return false;
				}

				String charSurround = "";

				/*
				 * Calculate the point after if its not the end of the string
				 */
				if (i != pValue.length()) {
					charSurround = Character.toString(pValue.charAt(i+1));
				}

				/*
				 * Calculate the point before if its not the beginning of the string
				 */
				if (i != 0) {
					charSurround += Character.toString(pValue.charAt(i-1));
				}

				/*
				 * Checks if it contains two characters, one of which is a whitespace
				 */
				Pattern pattern = Pattern.compile("\\s");
				Matcher matcher = pattern.matcher(charSurround);

				if (matcher.find()) {
					return false;
				}
			}
		}

		return true;

	}

	/* returns the number of tokens and also adds tokens to the map
	 */
	private int countTokens(Map<String, Integer> pTokens, String pValue) {

		StringTokenizer st = new StringTokenizer(pValue, ",");
		int numTokens = 0;

		while (st.hasMoreTokens()) {
			this.incrementName(pTokens, st.nextToken());
			numTokens++;
		}

		return numTokens;
	}

	/*
	 * Parses column values based on a multiselect definition. For example:
	 * pDepartment|EMEA,pDepartment|SWG -> (pDepartment|EMEA, 1) (pDepartment|SWG, 1)
	 * converts the multiple values above by splitting them by the comma, and then putting
	 * the tokens into a column entry
	 */
	private Map<String, Integer> parseMultiSelectValues(Map<String, Integer> pValues) {

		Map<String, Integer> valueCount = new HashMap<String, Integer>();

		Iterator<Map.Entry<String, Integer>> iter = pValues.entrySet().iterator();
		while (iter.hasNext()) {
			String unparsedList = iter.next().getKey();

			StringTokenizer st = new StringTokenizer(unparsedList, ",");

			while (st.hasMoreTokens()) {
				this.incrementName(valueCount, st.nextToken());
			}
		}

		return valueCount;
	}


	/*
	 * Picks the widget type for a column based on how many
	 * values of each type and how many unique values were found
	 */
	private WidgetType getWidget(Map<WidgetType, Integer> pWidgetCount, Map<String, Integer> pValCount) {

		Iterator<Map.Entry<WidgetType, Integer>> iter = pWidgetCount.entrySet().iterator();


		/* This means that the column was blank
		 */
		if (pValCount.size() == 0) {
			return WidgetType.TEXTFIELD;
		}

		/* This means that it was NOT blank
		 * and there was a common type For example, CHECKBOX
		 */
		else if (pWidgetCount.size() == 1) {

			/*
			 * A textfield column with few unique values, some of which repeat,
			 * is treated as a selectone
			 */
			if (pWidgetCount.containsKey(WidgetType.TEXTFIELD) && pValCount.size() <= CHOICEMAX && pValCount.size() > 1 && getMaxKeyVal(pValCount) > 1) {
				return WidgetType.SELECTONE;
			} else {
				// The only entry in the map.
				return iter.next().getKey();
			}

		} // The following cases are when several widget types were found
		else if (pWidgetCount.containsKey(WidgetType.TEXTAREA)) {
			return WidgetType.TEXTAREA;
		} else if (pWidgetCount.containsKey(WidgetType.TEXTFIELD)) {
			/*
			 * Safe guard, make sure unique value count is not too high and some value repeats
			 */
			if (pValCount.size() <= CHOICEMAX && getMaxKeyVal(pValCount) > 1) {
				return WidgetType.SELECTONE;
			} else {
				return WidgetType.TEXTFIELD;
			}
		} else if (pWidgetCount.containsKey(WidgetType.WEBLINK) && pWidgetCount.size() > 1) {
			return WidgetType.TEXTFIELD;
		} else if (pWidgetCount.containsKey(WidgetType.NUMBER) && pWidgetCount.containsKey(WidgetType.CURRENCY) && pWidgetCount.size() == 2) {
			// A tie goes to NUMBER.
			if (pWidgetCount.get(WidgetType.NUMBER) >= pWidgetCount.get(WidgetType.CURRENCY) ) {
				return WidgetType.NUMBER;
			} else {
				return WidgetType.CURRENCY;
			}
		} // Several cases for the date combination options
		else if (pWidgetCount.containsKey(WidgetType.TIME) && pWidgetCount.containsKey(WidgetType.TIMESTAMP) && pWidgetCount.size() == 2) {
			return WidgetType.TIMESTAMP;
		} else if (pWidgetCount.containsKey(WidgetType.DATE) && pWidgetCount.containsKey(WidgetType.TIMESTAMP) && pWidgetCount.size() == 2) {
			return WidgetType.TIMESTAMP;

		} else if (pWidgetCount.containsKey(WidgetType.DATE) && pWidgetCount.containsKey(WidgetType.TIME) && pWidgetCount.size() == 2) {
			return WidgetType.TIMESTAMP;

		} else if (pWidgetCount.containsKey(WidgetType.DATE) && pWidgetCount.containsKey(WidgetType.TIME) && pWidgetCount.containsKey(WidgetType.TIMESTAMP)	&& pWidgetCount.size() == 3) {
			return WidgetType.TIMESTAMP;
		} else if (pValCount.size() <= CHOICEMAX && getMaxKeyVal(pValCount) > 1 && pValCount.size() > 1) { /* Make sure pValCount is at least 2 */
			return WidgetType.SELECTONE;
		} else {
			return WidgetType.TEXTFIELD;
		}
	}

	private void incrementType(Map<WidgetType, Integer> pTypeCount, WidgetType pType) {
		if (pTypeCount.get(pType) == null) {
			pTypeCount.put(pType, 1);
		} else {
			pTypeCount.put(pType, pTypeCount.get(pType) + 1);
		}
	}

	private void incrementName(Map<String, Integer> pNameCount, String pName) {
		/*
		 * Convert all non-breaking space characters seen in spreadsheets to regular
		 * spaces ...\u00A0 two 0's and one A
		 * Changes all thin space characters to a regular space
		 */

		String tmpvalue = pName;
		
		tmpvalue = tmpvalue.replace('\u200B',' ').replace('\u00A0',' ').replace('\u2007', ' ').replace('\u202F',' ');

		pName = tmpvalue.trim();

		if (pNameCount.get(pName) == null) {
			pNameCount.put(pName, 1);
		} else {
			pNameCount.put(pName, pNameCount.get(pName) + 1);
		}
	}

	/*
	 * Used for above to check substrings
	 */
	private boolean isDate(String pString) {
		/* assume if only has yyyy then not date */
		if ((pString.contains("d") && pString.contains("m")) || (pString.contains("m") && pString.contains("y"))) {
			return true;
		} else
			return false;
	}

	/*
	 * Used for above to check substrings
	 */
	private boolean isTime(String pString) {
		// "mm" counts as minutes only next to "h" or "ss".
		if ( (pString.contains("h") && pString.contains("mm")) ||
				(pString.contains("mm") && pString.contains("ss"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the internal map itself. Keys of sheets that failed to parse are absent, so indices
	 * can have gaps.
	 */
	public Map<Integer, DataColumns> getDataColumns() {
		return this.mSheetsCols;
	}

	public String getName() {
		return this.mWorkBookName;
	}

	private int setSheetRecordCount(int pSheet) {
		int recordCount = 0;

		for (int i = 0; i < mRecords[pSheet].length; i++) {
			if (mRecords[pSheet][i] == true) {
				recordCount++;
			}
		}

		return recordCount;
	}

	public int getSheetRecordCount(int pSheet) {

		// pSheet must still be a key in the map. Removed sheets have no entry.
		return this.mSheetsCols.get(pSheet).getRecordCount();
	}

	public int getTotalRecordCount() {
		return mRecordCount;
	}

	public int getChoiceMax() {
		return CHOICEMAX;
	}

	/*
	 * Gets number of decimal places by taking value with the most decimal places
	 *
	 */
	public int getNumDecimalPlaces(int pSheet, int pColNum) {
		int numDecimalPlaces;

		Iterator<Map.Entry<String, Integer>> valIter = mSheetsCols.get(pSheet).getColumnValues(pColNum).entrySet().iterator();

		int maxDecimalPlaces = 0;

		while (valIter.hasNext()) {
			Map.Entry<String,Integer> entry = valIter.next();
			numDecimalPlaces = getNumDecimalPlacesString(entry.getKey());

			if (numDecimalPlaces > maxDecimalPlaces) {
				maxDecimalPlaces = numDecimalPlaces;
			}
		}

		return maxDecimalPlaces;
	}

	public int getNumDecimalPlacesString(String pString) {

		/*
		 * Currency values and numbers are recorded as doubles so xx.0 represents a
		 * zero digit number
		 */
		if (pString.contains(".") && !pString.endsWith(".0")) {
			int length = pString.length();
			int pointIndex = length;

			for (int i = 0; i < length; i++) {
				if (pString.charAt(i) == '.') {
					pointIndex  = i;
					break;
				}
			}
			return (length -1) - pointIndex;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the highest occurrence count, or -1 for an empty map. A result above 1 means some
	 * value repeats.
	 */
	private int getMaxKeyVal(Map<String, Integer> pMap) {
		int maxKeyVal =  -1;
		Iterator<Map.Entry<String, Integer>> iter = pMap.entrySet().iterator();

		while (iter.hasNext()) {
			Integer value = iter.next().getValue();
			if (value > maxKeyVal) {
				maxKeyVal = value;
			}
		}

		return maxKeyVal;
	}



}
