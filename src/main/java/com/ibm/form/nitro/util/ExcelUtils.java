package com.ibm.form.nitro.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Helpers for building .xls sheets and for finding the header row and data rows in sheets that may
 * have blank rows and columns.
 */
public class ExcelUtils {


	public final static short BLACK = HSSFColor.HSSFColorPredefined.BLACK.getIndex();
	public final static short BLUE = HSSFColor.HSSFColorPredefined.BLUE.getIndex();

	public final static short CF_BLUE = HSSFColor.HSSFColorPredefined.LIGHT_CORNFLOWER_BLUE.getIndex();

	/**
	 * A data row is searched for from the start row to 10 rows below it, inclusive. Header cells
	 * may be separated by at most one empty column.
	 */
	private static final int MAX_VERTICAL_GAP = 10;
	private static final int MAX_HORIZONTAL_GAP = 1;



    public static HSSFHyperlink createUrlLink(HSSFCell pCell)
    {
    	return createLink(pCell, HyperlinkType.URL);
    }


    public static HSSFHyperlink createEmailLink(HSSFCell pCell)
    {
    	return createLink(pCell, HyperlinkType.EMAIL);
    }



    private static HSSFHyperlink createLink(HSSFCell pCell, HyperlinkType pType)
    {
    	// The link is created but not attached. The caller sets the address and calls
    	// setHyperlink; the cell only leads to its workbook.
    	return pCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(pType);
    }

    public static HSSFCellStyle createTitleStyle(HSSFWorkbook pWorkBook, HSSFSheet pSheet)
    {
        HSSFCellStyle titleStyle = pWorkBook.createCellStyle();
        HSSFFont font = pWorkBook.createFont();
        font.setBold(true);
        font.setColor(BLACK);
        titleStyle.setFont(font);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);

        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleStyle.setFillForegroundColor(CF_BLUE);

        // Creating the style also changes the sheet: row 1 repeats on every printed page and
        // repeating columns are cleared.
        pSheet.setRepeatingColumns(null);
        pSheet.setRepeatingRows(CellRangeAddress.valueOf("1:1"));

        return titleStyle;
    }

	/**
	 * The Widget Name should always be shown as a string
	 */
	public static String getWidgetName(Cell cell)
	{
	    CellStyle cs = cell.getCellStyle();
	    String formatString = cs.getDataFormatString();

	    DataFormatter formatter = new DataFormatter();

	    String widgetName;
	    // A formula is read from its cached result, formatted with the cell's own format string.
	    // An error or blank cached result gives "".
	    if (cell.getCellTypeEnum() == CellType.FORMULA)
	    {
	        CellType formulaType = cell.getCachedFormulaResultTypeEnum();
	        switch(formulaType)
	        {
	        	case BOOLEAN:
	        	    widgetName = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
	        	    break;
	    		case NUMERIC:
	    		    widgetName = formatter.formatRawCellContents(cell.getNumericCellValue(), 0, formatString);
	    		    break;
	    		case STRING:
	    		    widgetName = cell.getStringCellValue();
	    		    break;
	    		default:
	    		    widgetName = "";
	    		    break;
	        }
	    }
	    else
	    {
	        widgetName = formatter.formatCellValue(cell);
	    }
	    return widgetName;
	}

	/**
	 * Processes the row which contains single line header names of the sheet
	 */
	public static List<Cell> processHeaderRow(Row pHeaderRow) {
		Iterator<Cell> headerRowIterator = pHeaderRow.cellIterator();
    	List<Cell> headerCellList = new ArrayList<>();

    	// -1 means no named header cell has been seen yet, so leading blank cells never stop the
    	// scan. Empty cells do not move prevColIdx, so they count toward the gap. Example: names
    	// in columns 0 and 2 give a gap of 1 and both are kept. Names in columns 0 and 3 give a
    	// gap of 2, so only column 0 is returned.
    	int prevColIdx = -1;
    	while (headerRowIterator.hasNext()) {
    		Cell headerRowCell = headerRowIterator.next();
			int columnIndex = headerRowCell.getColumnIndex();
			String stringCellValue = getWidgetName(headerRowCell);
			int gapBetweenColumns = columnIndex - prevColIdx - 1;

			if (prevColIdx != -1 &&  gapBetweenColumns > MAX_HORIZONTAL_GAP) {  //gap in cells detected
				// if the gap is more than permitted then we break the search and return only the columns found until now
				break;
			}
			if (!stringCellValue.isEmpty()) { // ignore empty cells
				headerCellList.add(headerRowCell);
				prevColIdx = columnIndex;
			}
        }
        return headerCellList;
    }


	/**
	 * Returns the first not empty row found in this sheet. Moves down vertically until the header row is found.
	 * Considers that the header row may not start on the first row of the document.
	 */
	public static Row getFirstRow(Sheet pSheet) {
		// Only rows 0 to 10 are checked, so a sheet whose first content is lower down gives null.
		return getNextRow(pSheet, 0, null);
	}

    /**
     * Returns the row that may be containing data below the header row..
	 * The data is not expected to be exactly beneath the header row but below it.
     */
    public static Row getNextRow(Sheet pSheet, int pStart, List<Cell> pHeaderRow) {


		// Checks 11 rows, pStart through pStart + 10. Undefined rows come back null and are
		// skipped. Returns null when none has content.
		for (int i = pStart; i <= pStart + MAX_VERTICAL_GAP; i++) {
			Row curRow = pSheet.getRow(i);
			if (curRow != null && numberOfNonEmptyCellsInRow(curRow, pHeaderRow) != 0) {
				return curRow;
			}
		}
		return null;
	}

	public static int numberOfNonEmptyCellsInRow(Row pRow, List<Cell> pHeaderRow) {

		int nonEmptyCellsCount = 0;
		DataFormatter formatter = new DataFormatter();

		Iterator<Cell> cellIterator;

		// With a header list, only the columns under header cells are counted. Without one, every
		// defined cell in the row counts.
		if (pHeaderRow != null) {
			cellIterator = pHeaderRow.iterator();
		} else {
			cellIterator = pRow.cellIterator();
		}

		while (cellIterator.hasNext()) {

			Cell headerCell = cellIterator.next();

			Cell rowCell = pRow.getCell(headerCell.getColumnIndex());
			if (rowCell != null && !formatter.formatCellValue(rowCell).isEmpty()) {
					nonEmptyCellsCount++;
			}

		}
		return nonEmptyCellsCount;
	}


}
