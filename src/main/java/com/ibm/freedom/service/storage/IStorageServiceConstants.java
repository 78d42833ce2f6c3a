/*
 * Shared strings for storage feeds: a fixed feed id and title, and the URN prefix for file
 * entries.
 */
package com.ibm.freedom.service.storage;

public interface IStorageServiceConstants
{
  public static final String DOCUMENT_FEED_UUID = "urn:freedom:storage:E9F258EFBCB4495E9076ED5C4703F910";
  
  public static final String DOCUMENT_FEED_TITLE = "FileList";
  
  public static final String FILE_URN_PREFIX = "urn:freedom:file:";
}
