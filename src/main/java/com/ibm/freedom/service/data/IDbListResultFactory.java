package com.ibm.freedom.service.data;

/**
 * An interface which allows users to specify the format of a response object to send to the client.
 */
public interface IDbListResultFactory {
    
    /**
     * Callers must handle null; the Atom factory returns null when init fails.
     */
    IDbListResult createResult(String pCollectionName, String pCollectionURI);
}
