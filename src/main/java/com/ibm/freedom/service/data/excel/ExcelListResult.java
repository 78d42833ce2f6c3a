/*
 * Turns query rows, each holding an XML document in its first column, into an HSSF Excel workbook.
 * addRow parses each document and creates the sheet and shared cell styles on the first row. It
 * then passes each top-level element to addCell, which recurses. An element without child elements
 * becomes a number or text cell. A group of children matching one of the fixed shapes in
 * sSupportedSubNodes becomes one formatted cell. Any other group is written as repeated sub-rows
 * beneath the record's row. Column positions come from mCellNames, so every instance shares one
 * title row, and getBinaryContent serializes whatever rows have been added so far.
 */
package com.ibm.freedom.service.data.excel;

import com.ibm.form.nitro.service.xml.XMLUtils;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbListResult;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides an implemenation of the {@link IDbListResult} interface.
 * It provides the functionality required to store rows from a SQL query into
 * an Excel file.
 *
 * The content of the Excel file looks like:
 * - the first row contains the titles of the columns. The title for a node in
 *   the XML form is the path name of the node made up by concatenating
 *   each node's name using the '/' to separate the names. For example,
 *   the title for the 'firstName' field in this XML would be 'name/firstName'.
 * <name>
 *   <firstName>...</firstName>
 *   <middleName></middleName>
 *   <lastName>...</lastName>
 * </name>
 * - the second and successive rows contain the rows of data from the SQL query.
 * - if all nodes for a field are within a field's repeating section, then
 *   that repeating section is grouped. 
 */
public class ExcelListResult implements IDbListResult
   {
   /**
    * ctor
    */
   public ExcelListResult(String pCollectionName, String pCollectionURI)
      {
      // The workbook exists from construction, but the sheet is deferred to the first addRow
      // because its name comes from the root element of a row's XML; the collection name and URI
      // are not used.
      mWorkBook = new HSSFWorkbook();

   	   // Fills the static shape table on first construction; later instances find it already set.
   	   initSupportedSubNodes();
      }

   /**
    * Adds the XML document in the first column of the result set row as a row of the sheet.
    */
   @Override
   public void addRow(String pCollectionUri, ResultSet pRow, long pKey) throws SQLException
   	 {
      // The row's XML text is read from the first result-set column.
      String rawXml = pRow.getString(1);

      try
	      {
	      Document doc = XMLUtils.parseDocument(rawXml);
	      XPath xpath = XPathFactory.newInstance().newXPath();
	
	      // "/child::*" selects the document element; its child elements become the record's
	      // fields.
	      Node           root = (Node)xpath.evaluate("/child::*", doc, XPathConstants.NODE);
	
	      if( null != root )
	         {
	         NodeList  formAttributes = (NodeList)xpath.evaluate("child::*", root, XPathConstants.NODESET);
	
	         if( null != formAttributes )
	            {
	            // Only the first row decides the sheet name and creates the styles and title row;
	            // later rows reuse them even if their root element differs.
	            if( null == mSheet )
	               createSheet(root, formAttributes);
	            
	            // Appends after the last existing row, not after the last record, because
	            // setInnerFormCells may have added sub-rows; with only the title row present this
	            // gives row 1.
	            HSSFRow  row = mSheet.createRow(mSheet.getLastRowNum() + 1);
	            
	            // Top-level fields use an empty prefix, so their title is the element name alone.
	            for( int i=0; i<formAttributes.getLength(); i++ )
	               addCell(row, formAttributes.item(i), "", xpath);
	            }
	         }
	      }
      catch( XPathExpressionException xpe )
         {
         // XPath failures are rethrown as a platform exception, while SQLException from reading
         // the column propagates unchanged.
         throw new ServicesPlatformException(Messages.ExcelListResult_NON_CLF_FailedToParseRowsContent, xpe);
         }
   	 }
   
   /**
    * Return true if the content of this result is binary.
    */
   @Override
   public boolean isContentBinary()
      {
   	   // Callers should use getBinaryContent, since getContent has no text form to offer.
   	   return true;
      }

   /**
    * Returns the content as text.  Some information -- for example, collection documents --
    * are binary in nature.
    *
    * @return Content as text or null if the content cannot be optionally represented in text
    *         format.
    */
   @Override
   public String getContent() throws IOException
      {
      return null;
      }
   
   /**
    * Returns the contents as a binary byte array.  Some information -- for example, collection
    * documents -- are binary in nature, others -- for example, RDBMS information - are text
    * based.
    * 
    * @return Content as a binary byte array.
    */
   @Override
   public byte[] getBinaryContent() throws IOException
      {
      // The 2000-byte initial size is only a starting capacity; the stream grows as the workbook
      // is written.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);
      
      mWorkBook.write(baos);
      return baos.toByteArray();
      }

   @Override
   public String getMimeType()
      {
      return "application/x-excel";
      }

   private void createSheet(Node pRootNode, NodeList pFormAttributes)
      {
      mSheet = mWorkBook.createSheet(pRootNode.getNodeName());
      mSheet.setAlternativeExpression(false);

      // Each style is created once here and then reused by every cell of its kind, instead of a
      // new style per cell.
      mTitleStyle = ExcelUtils.createTitleStyle(mWorkBook, mSheet);

      mMultiLineStyle = mWorkBook.createCellStyle();
      mMultiLineStyle.setWrapText(true);
         
      mCurrencyStyle = mWorkBook.createCellStyle();
      short format =  HSSFDataFormat.getBuiltinFormat("($#,##0.00_);[Red]($#,##0.00)");                                              
      mCurrencyStyle.setDataFormat(format);

      mDateStyle = mWorkBook.createCellStyle();
      format =  HSSFDataFormat.getBuiltinFormat("m/d/yy");                                              
      mDateStyle.setDataFormat(format);

      mTimeStyle = mWorkBook.createCellStyle();
      format =  HSSFDataFormat.getBuiltinFormat("h:mm");                                              
      mTimeStyle.setDataFormat(format);

      // Row 0 starts empty; createTitleCell adds a title to it each time a new field path is first
      // seen.
      mTitles = mSheet.createRow(0);
      }
   
   private void addCell(HSSFRow pRow, Node pFormAttribute, String pPrefix, XPath pXPath) throws XPathExpressionException
      {
      // Only element children count, so an element holding just text is treated as a leaf.
      NodeList  subNodes = (NodeList)pXPath.evaluate("child::*", pFormAttribute, XPathConstants.NODESET);
   	
      if( null == subNodes || 0 == subNodes.getLength() )
         {
         // Get the cell that we want to insert the data into.

         HSSFCell  cell = createCell(pRow, pFormAttribute, pPrefix);

         setSimpleCellValue(cell, pFormAttribute, pXPath);
         }
      else
         {
         setComplexCellValue(pRow, pFormAttribute, subNodes, pPrefix, pXPath);
         }
      }

   /**
    * Maps a field to its column by full path: for node "_firstName" with prefix "name/", the
    * leading underscore is dropped and the key is "name/firstName". A linear search of mCellNames
    * finds an existing column. An unseen path gets the next free index and a title, so the same
    * field always lands in the same column for every record.
    */
   private HSSFCell createCell(HSSFRow pRow, Node pNode, String pPrefix)
      {
      int       cellNumber = -1;
      String    nodeName   = pNode.getNodeName();

      if( nodeName.charAt(0) == '_' )
         nodeName = nodeName.substring(1);
   	  
      nodeName = pPrefix + nodeName;
   	   
      for( int numCells=0; -1 == cellNumber && numCells<mCellNames.size(); numCells++ )
         {
         if( nodeName.equals(mCellNames.get(numCells)) )
             cellNumber = numCells;
         }
      
      if( -1 == cellNumber )
      	 {
         // The new index equals the list size before createTitleCell appends, which keeps
         // mCellNames indexes and title columns in step.
         cellNumber = mCellNames.size();
         createTitleCell(nodeName);
       	 }
      
	   return pRow.createCell(cellNumber);
      }

   private void createTitleCell(String pTitle)
      {
      HSSFCell  cell = mTitles.createCell(mCellNames.size());

      cell.setCellValue(new HSSFRichTextString(pTitle));
      cell.setCellStyle(mTitleStyle);
      mCellNames.add(pTitle);
      }

   private void setSimpleCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
   	  // Takes the element's string value. Text made only of digits and dots becomes a number:
   	  // "12.50" gives 12.5, while "-5" or "1e3" stay text. "1.2.3" passes the scan but fails
   	  // parsing and is stored as text. An empty value also fails parsing, so the cell is left
   	  // without a value.
   	  String    value     = pXPath.evaluate(".", pFormAttribute);
   	  boolean   isNumber  = true;
   	  
   	  for( int i=0; isNumber && i<value.length(); i++ )
         {
   		 int  c = value.charAt(i);
   		 
   		 if( !Character.isDigit(c) && '.' != c )
   			isNumber = false;
         }

   	  if( isNumber )
         {
   		 try 
            { 
   		     double  doubleValue = Double.parseDouble(value);
   		     
   		     pCell.setCellValue(doubleValue);
            } 
   		 catch( NumberFormatException nfe ) { if( 0 != value.length() ) pCell.setCellValue(new HSSFRichTextString(value)); }
         }
   	  else
   		 pCell.setCellValue(new HSSFRichTextString(value));
      }

   /**
    * Describes one recognized child shape: a cell type, a sparse flag and the child names.
    * Non-sparse shapes need exactly these children in this order. Sparse shapes accept any subset
    * in any order, provided every child is one of the names.
    */
   static class SubNodeData
      {
      SubNodeData(int pType, String... pNames)
         {
      	 this(pType, false, pNames);
         }

      SubNodeData(int pType, boolean pSparse, String... pNames)
         {
   	     mType   = pType;
   	     mSparse = pSparse;
   	     mNames  = pNames;
         }

      int       mType;
      boolean   mSparse;
      String[]  mNames;
      }
   
   private synchronized void initSupportedSubNodes()
      {
      if( null != sSupportedSubNodes )
    	  return;

      // Order matters because setComplexCellValue uses the first entry that matches; the two
      // sparse shapes come last.
      sSupportedSubNodes = new SubNodeData[5];   
      
      sSupportedSubNodes[0] = new SubNodeData(TYPE_CURRENCY, "dollars", "cents");
      sSupportedSubNodes[1] = new SubNodeData(TYPE_DATE, "year", "month", "day");
      sSupportedSubNodes[2] = new SubNodeData(TYPE_TIME, "hour", "minute");
      sSupportedSubNodes[3] = new SubNodeData(TYPE_ADDRESS, true, "street", "addressLine2", "city", "state", "zipCode", "country");
      sSupportedSubNodes[4] = new SubNodeData(TYPE_NAME, true, "title", "firstName", "middleName", "lastName", "suffix");
      }

   private void setComplexCellValue(HSSFRow pRow, Node pFormAttribute, NodeList pSubNodes, String pPrefix, XPath pXPath) throws XPathExpressionException
      {
      boolean predefinedType = false;
      
      // The loop stops at the first matching shape, so at most one formatted cell is produced for
      // the element.
      for( int i=0; i<sSupportedSubNodes.length; i++ )
         {
   	     boolean      matches = true;

   	     // Sparse match example: children firstName and lastName both appear in the name list, so
   	     // the element matches the name shape. One unknown child, such as nickname, rejects it.
   	     if( sSupportedSubNodes[i].mSparse )
            {
   	        for( int j=0; matches && j<pSubNodes.getLength(); j++ )
               {
               String   name     = pSubNodes.item(j).getNodeName();
               boolean  notFound = true;
                            
               for( int k=0; notFound && k<sSupportedSubNodes[i].mNames.length; k++ )
                  notFound = !name.equals(sSupportedSubNodes[i].mNames[k]);
                           
               if( notFound )
                  matches = false;
               }
            }
         else
            {
            // Strict match example: year, month, day matches the date shape, but day, month, year
            // or an extra child fails and falls through to inner-form handling.
            if( pSubNodes.getLength() == sSupportedSubNodes[i].mNames.length )
               {
               for( int j=0; matches&&j<pSubNodes.getLength(); j++ )
                  {
                  String   name = pSubNodes.item(j).getNodeName();
                  matches = name.equals(sSupportedSubNodes[i].mNames[j]);
                  }  
               }
            else
               matches = false;
            }
   			  
   	     if( matches )
            {
            HSSFCell  cell = createCell(pRow, pFormAttribute, pPrefix);

            switch( sSupportedSubNodes[i].mType )
               {
            case TYPE_ADDRESS:
            	  setAddressCellValue(cell, pFormAttribute, pXPath);
                break;

            case TYPE_CURRENCY:
               setCurrencyCellValue(cell, pFormAttribute, pXPath);
                break;

            case TYPE_DATE:
            	  setDateCellValue(cell, pFormAttribute, pXPath);
                break;

            case TYPE_NAME:
            	  setNameCellValue(cell, pFormAttribute, pXPath);
                break;

            case TYPE_TIME:
               setTimeCellValue(cell, pFormAttribute, pXPath);
               break;
               
            default:
            	   // Only reachable if a table entry carries a type without a case; the message is
            	   // the numeric type.
            	   throw new RuntimeException(Integer.valueOf(sSupportedSubNodes[i].mType).toString());
              }
   			
            predefinedType = true;
   	        break;
            }
         }
   
      // Unrecognized groups are treated as repeating sections, with each child written as its own
      // sub-row.
      if( !predefinedType )
         setInnerFormCells(pRow, pFormAttribute, pSubNodes, pPrefix, pXPath);
      }

   private void setAddressCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
      // A missing child evaluates to an empty string, so absent parts are simply skipped below.
      String   street       = pXPath.evaluate("street", pFormAttribute);
      String   addressLine2 = pXPath.evaluate("addressLine2", pFormAttribute);
      String   city         = pXPath.evaluate("city", pFormAttribute);
      String   state        = pXPath.evaluate("state", pFormAttribute);
      String   zipCode      = pXPath.evaluate("zipCode", pFormAttribute);
      String   country      = pXPath.evaluate("country", pFormAttribute);
	  
      // Builds up to four lines, for example "1 Main St\nSpringfield, IL 62701\nUSA", with a
      // newline only between non-empty parts.
      StringBuffer value = new StringBuffer(50);

      value.append(street);

      if( 0 != addressLine2.length() )
         {
         if( 0 != value.length() )
            value.append('\n');

      	 value.append(addressLine2);
         }

      if( 0 != city.length() || 0 != state.length() || 0 != zipCode.length() )
         {
         if( 0 != value.length() )
            value.append('\n');

         value.append(city);

         // The comma appears only when a city is followed by a state or zip, so "Springfield"
         // alone gets no trailing comma.
         if( 0 != city.length() && (0 != state.length() || 0 != zipCode.length()) )
            value.append(", ");

         value.append(state);

         if( 0 != state.length() )
            value.append(' ');

         value.append(zipCode);
         }

      if( 0 != country.length() )
         {
         if( 0 != value.length() )
            value.append('\n');

         value.append(country);
         }

      pCell.setCellValue(new HSSFRichTextString(value.toString()));      
      // The wrap-text style makes the embedded newlines display as separate lines within the cell.
      pCell.setCellStyle(mMultiLineStyle);
      }

   private void setCurrencyCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
      String  dollars = pXPath.evaluate("dollars", pFormAttribute);
      String  cents   = pXPath.evaluate("cents", pFormAttribute);

      // An empty dollars value counts as zero.
      if( null==dollars || 0 == dollars.length() )
         dollars = "0";

      if( null == cents )
      	 {
      	 cents = "00";
      	 }
      else if( 2 > cents.length() )
      	 {
         cents = "00" + cents;
         cents = cents.substring(cents.length() - 2);
      	 }

      // Non-numeric dollars or cents make parseDouble throw NumberFormatException, which is not
      // caught here.
      pCell.setCellValue(Double.parseDouble(dollars + "." + cents));
      pCell.setCellStyle(mCurrencyStyle);
      }

   private void setDateCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
      int year = 2000;
      int month = 1;
      int day = 1;
      
      // Each part that fails to parse keeps its preset value rather than aborting the cell.
      try
         {
         year = Integer.parseInt(pXPath.evaluate("year", pFormAttribute));
         }
      catch( NumberFormatException nfe ) { }

      try
         {
         // Subtracts one because Calendar months are zero-based: "3" becomes 2, which is March.
         month = Integer.parseInt(pXPath.evaluate("month", pFormAttribute)) - 1;
         }
      catch( NumberFormatException nfe ) { }

      try
         {
         day = Integer.parseInt(pXPath.evaluate("day", pFormAttribute));
         }
      catch( NumberFormatException nfe ) { }
      
      // GregorianCalendar is lenient by default, so out-of-range parts roll over; for example, day
      // 32 of January becomes February 1.
      GregorianCalendar  value = new GregorianCalendar(year, month, day);

      pCell.setCellValue(value);
      pCell.setCellStyle(mDateStyle);
      // Width is in 1/256ths of a character, so 2600 is roughly ten characters, enough for the
      // short date format.
      mSheet.setColumnWidth(pCell.getColumnIndex(), 2600);
      }

   private void setNameCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
      String   title      = pXPath.evaluate("title", pFormAttribute);
      String   firstName  = pXPath.evaluate("firstName", pFormAttribute);
      String   middleName = pXPath.evaluate("middleName", pFormAttribute);
      String   lastName   = pXPath.evaluate("lastName", pFormAttribute);
      String   suffix     = pXPath.evaluate("suffix", pFormAttribute);
	  
      // Joins the non-empty parts with single spaces: title "Dr", first name "Ann" and last name
      // "Lee" give "Dr Ann Lee". No style is applied.
      StringBuffer value = new StringBuffer(50);

      value.append(title);

      if( 0 != firstName.length() )
         {
         if( 0 != value.length() )
            value.append(' ');

         value.append(firstName);
         }

      if( 0 != middleName.length() )
         {
         if( 0 != value.length() )
            value.append(' ');

         value.append(middleName);
         }

      if( 0 != lastName.length() )
         {
         if( 0 != value.length() )
            value.append(' ');

         value.append(lastName);
         }

      if( 0 != suffix.length() )
         {
         if( 0 != value.length() )
            value.append(' ');

         value.append(suffix);
         }

      pCell.setCellValue(new HSSFRichTextString(value.toString()));
      }

   private void setTimeCellValue(HSSFCell pCell, Node pFormAttribute, XPath pXPath) throws XPathExpressionException
      {
      int hour = 0;
      int minute = 0;
      
      try 
         { 
         hour = Integer.parseInt(pXPath.evaluate("hour", pFormAttribute)); 
         }
      catch( NumberFormatException nfe ) { }

      try 
         { 
         minute = Integer.parseInt(pXPath.evaluate("minute", pFormAttribute)); 
         }
      catch( NumberFormatException nfe ) { }

      // Starts from the current date and time, and only hour and minute are overwritten; the h:mm
      // style shows just those two.
      GregorianCalendar  value = new GregorianCalendar();

      value.set(GregorianCalendar.HOUR_OF_DAY, hour);
      value.set(GregorianCalendar.MINUTE, minute);
      
      pCell.setCellValue(value);
      pCell.setCellStyle(mTimeStyle);
      }
   
   /**
    * Writes each child of a repeating section on its own row below the record's row, using titles
    * prefixed with the section path, such as "items/price". Rows already present are reused, so
    * several sections of one record fill the same sub-rows side by side. Rows created here are
    * then grouped under the record.
    */
   private void setInnerFormCells(HSSFRow pRow, Node pFormAttribute, NodeList pSubNodes, String pPrefix, XPath pXPath) throws XPathExpressionException
      {
      String         fieldName  = pFormAttribute.getNodeName();
      boolean        addedRows  = false;

      if( fieldName.charAt(0) == '_' )
    	  fieldName = fieldName.substring(1);

      fieldName = pPrefix + fieldName + "/";

      // Starts at the parent row; each instance with element children moves down one row, and an
      // instance with none uses no row.
      int rowNum = pRow.getRowNum();
   	   
      // For each inner form, create the cells assuming that the node names are all the
      // same for each inner form -- the inner forms need to have the same node names
      // for their values to end up in the same columns.
      
      for( int i=0; i<pSubNodes.getLength(); i++ )
         {
   	     NodeList        children = (NodeList)pXPath.evaluate("child::*", pSubNodes.item(i), XPathConstants.NODESET);
   	     
   	     if( 0 < children.getLength() )
            {
        	HSSFRow  row = null;
   	        
            rowNum++;
            
            // A sub-row made earlier by another section of the same record is reused rather than
            // replaced.
            if( rowNum <= mSheet.getLastRowNum() )
               row = mSheet.getRow(rowNum);
            else
               {
               row = mSheet.createRow(rowNum);
               addedRows = true;
               }
            
   	        for( int j=0; j<children.getLength(); j++ )
               {
               // When a nested section adds rows below this one, rowNum jumps to the new last row,
               // so the next instance starts after the nested rows.
               int  lastRowNum = mSheet.getLastRowNum();
 			
               addCell(row, children.item(j), fieldName, pXPath);
   			
               if( lastRowNum != mSheet.getLastRowNum() )
                  rowNum = mSheet.getLastRowNum();
               }
            }
         }
  
      // Groups from the row after the record to the last row: a record on row 1 with two instances
      // groups rows 2-3. Nothing is grouped if only existing rows were reused.
      if( addedRows )
           mSheet.groupRow(pRow.getRowNum() + 1, mSheet.getLastRowNum());
      }
   
   HSSFWorkbook              mWorkBook;
   /**
    * Null until the first addRow creates the sheet, which is how addRow detects the first row.
    */
   HSSFSheet                 mSheet;
   HSSFRow                   mTitles;
   HSSFCellStyle             mTitleStyle;
   HSSFCellStyle             mMultiLineStyle;
   HSSFCellStyle             mCurrencyStyle;
   HSSFCellStyle             mDateStyle;
   HSSFCellStyle             mTimeStyle;
   /**
    * Index i holds the full path title of column i; the list only grows, and its order sets the
    * column order.
    */
   ArrayList<String>         mCellNames = new ArrayList<String>(10);

   /**
    * Static and shared by all instances; initSupportedSubNodes fills it once.
    */
   private static SubNodeData[]   sSupportedSubNodes = null;
   
   /**
    * Type codes stored in SubNodeData and dispatched in setComplexCellValue.
    */
   final private static int       TYPE_ADDRESS       = 0;
   final private static int       TYPE_CURRENCY      = 1;
   final private static int       TYPE_DATE          = 2;
   final private static int       TYPE_NAME          = 3;
   final private static int       TYPE_TIME          = 4;
   }
