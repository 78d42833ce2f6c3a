/*
 * Hands out a new ExcelListResult for each request, passing the collection name and URI through
 * unchanged, so no workbook state is shared between results.
 */
package com.ibm.freedom.service.data.excel;

import com.ibm.freedom.service.data.IDbListResult;
import com.ibm.freedom.service.data.IDbListResultFactory;

/**
 * Implements the IDbListResultFactory interface.
 */
public class ExcelListResultFactory implements IDbListResultFactory
{
   /**
    * @see com.ibm.freedom.service.data.IDbListResultFactory#createResult(java.lang.String, java.lang.String)
    */
   @Override
   public IDbListResult createResult(String pCollectionName, String pCollectionURI)
      {
      return new ExcelListResult(pCollectionName, pCollectionURI);
      }
}
