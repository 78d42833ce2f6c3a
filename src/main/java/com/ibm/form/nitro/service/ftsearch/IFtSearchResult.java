package com.ibm.form.nitro.service.ftsearch;

/**
 * One hit of a full-text search over the records of a form.
 */
public interface IFtSearchResult {
}
