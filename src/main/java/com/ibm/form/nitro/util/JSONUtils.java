/*
 * Acts as a deprecated facade over JSONCommonUtils for map, object and node conversion, and adds
 * one workbook-to-JSON builder. parseWorkbookToJson reads per-sheet column data from a
 * WorkbookFieldParser, writes it into a JSONValueBuilder as nested objects and arrays, and
 * serializes the root node to a string. The builder is stateful: every beginObject, beginArray and
 * beginProperty must be closed in reverse order, so a new property needs its begin, value and end
 * calls placed at the right nesting level. Builder and writer exceptions are rethrown as
 * ServicesPlatformException.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.common.JSONCommonUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.creator.DataColumns;
import com.ibm.form.nitro.service.creator.WidgetType;
import com.ibm.form.nitro.service.creator.WorkbookFieldParser;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.JSONWriter;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * JSON conversion helpers
 *
 * @Deprecated, use JSONCommonUtils instead
 */
@Deprecated
public class JSONUtils {


    /**
     * Convert a map to JSON object
     * @param pProperties
     * @return a JSON object for the JSON store
     */
    public static JSONValue convertMapToJson (Map<String, Object> pProperties) {
        return JSONCommonUtils.convertSimpleMapToJson(pProperties);
    }

    /**
     * Converts a simple POJO to heirarchical JSON.
     */
    public static JSONValueBuilder convertObjectToJSON(JSONValueBuilder pBuilder, Object pObject, String pListName) {
        // Adds no logic of its own; the result is whatever the common helper builds.
        return JSONCommonUtils.convertObjectToJSON(pBuilder, pObject, pListName);
    }

    public static JSONValueBuilder convertObjectToJSON(JSONValueBuilder pBuilder, Object pObject, String pListName, boolean pKeepNulls, boolean pKeepEmptyStrings) {
        // The two flags are passed through unchanged.
        return JSONCommonUtils.convertObjectToJSON(pBuilder, pObject, pListName, pKeepNulls, pKeepEmptyStrings);
    }

    public static String toString(ValueNode pNode) {
        // Both toString overloads forward to the matching JSONCommonUtils overload.
        return JSONCommonUtils.toString(pNode);
    }

    public static String toString(JSONValue pValue) {
        return JSONCommonUtils.toString(pValue);
    }

    /**
     * This method calls the necessary methods of Workbook Parser to get the information about all the sheets/widgets
     * such as name,widgetValues etc and then put that information in JSON format and returns the string
     * @param workBook
     * @param fileName
     * @param pNitroConfig
     * @return String that contains the json of the workbook
     */

    public static String parseWorkbookToJson(Workbook workBook,String fileName,NitroConfig pNitroConfig)
    {
        // The parser is created per call, and every count, name and value below is queried from it
        // or from its DataColumns.
        WorkbookFieldParser workbookParser = new WorkbookFieldParser(workBook,fileName);

        JSONValueBuilder jsonBuilder = new JSONValueBuilder();
        // Read before building and written as the final top-level property.
        int maxRows = pNitroConfig.getMaximumExcelRowsToImport();
        final String defaultTheme = NitroConfig.getDefaultTheme(pNitroConfig);
        // Keys are sheet numbers, emitted as sheetNum; each value supplies column names, widget
        // types, lengths and values for that sheet.
        Map<Integer, DataColumns> forms = workbookParser.getDataColumns();
        try{
            // An empty map yields only {"error":"NO_DATA"}, with none of the app fields and no
            // maximumExcelRowsToImport.
            if(forms.size()==0)
            {
                jsonBuilder.beginObject();
                jsonBuilder.beginProperty("error");
                jsonBuilder.value("NO_DATA");
                jsonBuilder.endProperty();
                jsonBuilder.endObject();
            }
            else
            {
                Iterator<Map.Entry<Integer, DataColumns>> sheetIter = forms.entrySet().iterator();
                jsonBuilder.beginObject();
                jsonBuilder.beginProperty("appName");
                jsonBuilder.value(workbookParser.getName());
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("description");
                // description and tags always start as empty strings.
                jsonBuilder.value("");
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("tags");
                jsonBuilder.value("");
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("theme");
                jsonBuilder.value(defaultTheme);
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("recordCount");
                jsonBuilder.value(workbookParser.getTotalRecordCount());
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("choiceMax");
                jsonBuilder.value(workbookParser.getChoiceMax());
                jsonBuilder.endProperty();
                jsonBuilder.beginProperty("forms");
                // Holds one object per sheet, in the map's iteration order.
                jsonBuilder.beginArray();

                while (sheetIter.hasNext()) {
                    Map.Entry<Integer, DataColumns> currentSheet = sheetIter.next();
                    DataColumns dc = currentSheet.getValue();
                    // Column keys are column numbers used to look up widget, length and value
                    // data; the map values are the widget names.
                    Iterator<Map.Entry<Integer, String>> colIter = dc.getColumnNames().entrySet().iterator();
                    jsonBuilder.beginObject();
                    jsonBuilder.beginProperty("formName");
                    jsonBuilder.value(dc.getName());
                    jsonBuilder.endProperty();
                    jsonBuilder.beginProperty("sheetNum");
                    jsonBuilder.value(currentSheet.getKey().intValue());
                    jsonBuilder.endProperty();
                    jsonBuilder.beginProperty("isChecked");
                    // Every form and every widget starts with isChecked set to true.
                    jsonBuilder.value(true);
                    jsonBuilder.endProperty();
                    jsonBuilder.beginProperty("sheetRecordCount");
                    jsonBuilder.value(workbookParser.getSheetRecordCount(currentSheet.getKey().intValue()));
                    jsonBuilder.endProperty();
                    jsonBuilder.beginProperty("widgets");
                    jsonBuilder.beginArray();
                    while (colIter.hasNext()) {
                        Map.Entry<Integer, String> curColName = colIter.next();
                        Integer colNum = curColName.getKey();
                        String widgetType = dc.getColumnWidget(colNum).getDesc();
                        jsonBuilder.beginObject();
                        jsonBuilder.beginProperty("widgetName");
                        jsonBuilder.value(curColName.getValue());
                        jsonBuilder.endProperty();
                        jsonBuilder.beginProperty("isChecked");
                        jsonBuilder.value(true);
                        jsonBuilder.endProperty();
                        jsonBuilder.beginProperty("maxValueLength");
                        jsonBuilder.value(dc.getMaxValueLength(colNum));
                        jsonBuilder.endProperty();
                        jsonBuilder.beginProperty("widgetType");
                        jsonBuilder.value(widgetType);
                        jsonBuilder.endProperty();
                        jsonBuilder.beginProperty("disableNumSlider");
                        jsonBuilder.value(dc.disableNumSlider(colNum));
                        jsonBuilder.endProperty();
                        // Only number and currency widgets get decimalPlaces, plus minValue and
                        // maxValue from getMinOrMaxLong with false for the minimum and true for
                        // the maximum.
                        if(widgetType.equals(WidgetType.NUMBER.getDesc()) || widgetType.equals(WidgetType.CURRENCY.getDesc()))
                        {
                            jsonBuilder.beginProperty("decimalPlaces");
                            jsonBuilder.value(workbookParser.getNumDecimalPlaces(currentSheet.getKey().intValue(), colNum));
                            jsonBuilder.endProperty();
                            jsonBuilder.beginProperty("minValue");
                            jsonBuilder.value(dc.getMinOrMaxLong(colNum, false));
                            jsonBuilder.endProperty();
                            jsonBuilder.beginProperty("maxValue");
                            jsonBuilder.value(dc.getMinOrMaxLong(colNum, true));
                            jsonBuilder.endProperty();
                        }
                        // Values are listed only when the column's value map has at most choiceMax
                        // entries and widgetType is the same reference (==) as one of the six
                        // listed descriptions; otherwise no widgetValues property is written.
                        if(dc.getColumnValues(curColName.getKey()).size() <= workbookParser.getChoiceMax())
                            if((widgetType == WidgetType.CHOICESLIDER.getDesc()) ||
                               (widgetType == WidgetType.DROPDOWN.getDesc())     ||
                               (widgetType == WidgetType.SELECTMANY.getDesc())   ||
                               (widgetType == WidgetType.SELECTONE.getDesc())    ||
                               (widgetType == WidgetType.SURVEY.getDesc())       ||
                               (widgetType == WidgetType.TEXTFIELD.getDesc()))
                            {
                                jsonBuilder.beginProperty("widgetValues");
                                jsonBuilder.beginArray();
                                // Only the map keys, the column's values, are emitted, sorted in
                                // natural String order, so "10" comes before "9".
                                Iterator<Map.Entry<String, Integer>> valIter = dc.getColumnValues(colNum).entrySet().iterator();
                                List<String> list = new ArrayList<String>();
                                while (valIter.hasNext())
                                    list.add(valIter.next().getKey());
                                Collections.sort(list);
                                for (String s : list)
                                    jsonBuilder.value(s);
                                jsonBuilder.endArray();
                            }
                        // Closes this widget object; the widgets array and the form object close
                        // after the column loop ends.
                        jsonBuilder.endObject();
                    }
                    jsonBuilder.endArray();
                    jsonBuilder.endObject();
                }
                // Closes the forms array before the last top-level property is added.
                jsonBuilder.endArray();
                jsonBuilder.beginProperty("maximumExcelRowsToImport");
                jsonBuilder.value(maxRows);
                jsonBuilder.endProperty();
                jsonBuilder.endObject();
            }
        }
        catch(SajException ex)
        {
            throw new ServicesPlatformException(ex);
        }
        // The root node is serialized only after building completes, and writer IOExceptions are
        // wrapped the same way.
        StringWriter stringWriter = new StringWriter();
        JSONWriter jsonWriter = new JSONWriter(stringWriter);
        try {
            jsonWriter.writeJSON(jsonBuilder.getValue().getRootNode());
            jsonWriter.flush();
            // Closing cannot lose the output, because StringWriter.close has no effect on its
            // contents.
            jsonWriter.close();
        } catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
        return stringWriter.toString();
    }
}
