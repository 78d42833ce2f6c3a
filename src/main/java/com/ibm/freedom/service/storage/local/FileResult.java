/*
 * Wraps a single Atom entry so it can be returned as an IDbHelperResult; the entry is fixed at
 * construction.
 */
package com.ibm.freedom.service.storage.local;

import com.ibm.freedom.service.data.IDbHelperResult;

import org.apache.abdera.model.Entry;

public class FileResult implements IDbHelperResult {
    private final Entry mEntry;

    public FileResult(Entry pEntry) {
        mEntry = pEntry;
    }

    public Entry getEntry() {
        return mEntry;
    }
}
