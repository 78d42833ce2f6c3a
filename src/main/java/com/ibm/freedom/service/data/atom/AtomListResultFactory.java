/*
 * Creates an Atom list result and runs its init step, returning null instead of the object when
 * init rejects the collection name or URI.
 */
package com.ibm.freedom.service.data.atom;

import com.ibm.freedom.service.data.IDbListResult;
import com.ibm.freedom.service.data.IDbListResultFactory;

public class AtomListResultFactory implements IDbListResultFactory {

    @Override
    public IDbListResult createResult(final String pCollectionName, final String pCollectionURI) {
        final AtomListResult result = new AtomListResult();
        if (result.init(pCollectionName, pCollectionURI)) {
            return result;
        }
        return null;
    }

}
