package com.ibm.freedom.service.data;

/**
 * Marker type with no methods; DbHelper.runQuery collects one per row.
 */
public interface IDbHelperResult {
	
	// interface for marking DB-row objects

}
