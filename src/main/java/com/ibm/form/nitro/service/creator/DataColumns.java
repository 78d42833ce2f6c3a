package com.ibm.form.nitro.service.creator;

import java.util.HashMap;
import java.util.Map;

/**
 * <li>Contains:  widget type, column values (as a map with name as key and number of occurences as the value), max number of values, widget width (for number types), column name (the value in r1.1) </li>
 */
public class DataColumns {
    
    private String             mName;
    /**
     * All per-column maps are keyed by column number, which need not be contiguous or start at
     * zero.
     */
    private Map<Integer, String> mNames;
    private Map<Integer, WidgetType> mWidgetTypes;
    private Map<Integer, Map<String, Integer>> mValues;
    private Map<Integer, Integer> mMaxValueLength;
    private Map<Integer, Boolean> mDisableNumSlider;
    private Map<Integer, Double> mMaxValues;
    private Map<Integer, Double> mMinValues;
    
    /**
     * -1 means setRecordCount was never called.
     */
    private int mRecordCount = -1;

	public DataColumns() {
        mWidgetTypes = new HashMap<Integer, WidgetType>();
        mNames = new HashMap<Integer, String>();
        mValues = new HashMap<Integer, Map<String, Integer>>();
        mMaxValueLength = new HashMap<Integer, Integer>();
		mDisableNumSlider = new HashMap<Integer, Boolean>();
		mMaxValues = new HashMap<Integer, Double>();
		mMinValues = new HashMap<Integer, Double>();
	}

	public void setName(String pName)
    {
	    mName = pName; 
    }

	public void setColumnName(int pColNum, String pName) {
        mNames.put(pColNum, pName); 
    }
    
    public void setColumnWidgetType(int pColNum, WidgetType pWidgetType) {
        mWidgetTypes.put(pColNum, pWidgetType);
    }
    
    public void setColumnValues(int pColNum, Map<String, Integer> pValues) {
        mValues.put(pColNum, pValues);
    }
    
    public void setRecordCount(int pCount) {
        mRecordCount = pCount;
    }
    
    public void setMaxValueLength(int pColNum, int pLength) {
        // Stores the widened width, not the raw length; see increaseBy25AndRoundUpTo10.
        mMaxValueLength.put(pColNum, increaseBy25AndRoundUpTo10(pLength));
    }

    public void setDisableNumSlider(int pColNum, boolean pDisableNumSlider) {
		mDisableNumSlider.put(pColNum, pDisableNumSlider);
    }

	public void setMaxValue(int pColNum, double pMaxVal) {
		mMaxValues.put(pColNum, pMaxVal);
	}

	public void setMinValue(int pColNum, double pMinVal) {
		mMinValues.put(pColNum, pMinVal);
	}


    /**
     * @param pColNum -  column number
     * @return Double  -  maxiumum value
	 */
	public Double getMaxValue(int pColNum) {
		return mMaxValues.get(pColNum);
	}

	/**
	 * @param pColNum -  column number
	 * @return Double  - minimum value
	 */
	public Double getMinValue(int pColNum) {
		return mMinValues.get(pColNum);
	}
    
	/**
     * 
	 * @return String  -  name of column (from r1.1)
	 */
	public String getName() {
		return mName;
	}

    /**
     * Returns the field itself, so caller changes alter this object.
     */
    public Map<Integer, String> getColumnNames() {
        return mNames;
    }

    public WidgetType getColumnWidget(int pColIndex) {
        return mWidgetTypes.get(pColIndex);
    }        

    
    public Map<String, Integer> getColumnValues(int pColIndex) {
        return mValues.get(pColIndex);
    }        

    /**
     * The column must have had setMaxValueLength called first; unboxing a missing entry throws
     * NullPointerException.
     */
    public int getMaxValueLength(int pColIndex) {
        return mMaxValueLength.get(pColIndex);
    }

    public int getRecordCount() {
    	return mRecordCount;
    }
    
    /**
     * Same rule: an unset column throws NullPointerException on unboxing.
     */
    public boolean disableNumSlider(int pColNum) {
    	return mDisableNumSlider.get(pColNum);
    }
	
    /**
     * 
     * @param pColumn - column number
     * @param pGetMax - true for the maximum rounded up, false for the minimum rounded down
     * @return
     */
	public long getMinOrMaxLong(int pColumn, boolean pGetMax) {
		// The max is rounded up and the min rounded down, so the range still covers every value:
		// 2.3..7.1 gives 2..8. The value for the chosen side must be set or unboxing fails.
		if(pGetMax) {
			double maxVal = getMaxValue(pColumn);
			return (long)Math.ceil(maxVal);
		} else {
			double minVal = getMinValue(pColumn);
			return (long)Math.floor(minVal);
		}
	}
	
    /**
     * Adds 25% and rounds up to a multiple of 10: 37 gives 46.25, rounded to 46, then 50; 100
     * gives 125, then 130; 40 gives exactly 50.
     */
    private Integer increaseBy25AndRoundUpTo10(int pLength) {
        if(pLength == 0) {
            return 50; //no data, create edit box with width of 50
        }
        int value = (int)Math.round((Double.valueOf(pLength)*1.25));
        int remainder = value % 10;
        if(remainder == 0) {
            return value;
        } else {
            return value+(10-remainder);
        }
    }

}
