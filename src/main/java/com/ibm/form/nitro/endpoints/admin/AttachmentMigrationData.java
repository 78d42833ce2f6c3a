/*
 * Holds the result of an attachment analysis: how many attachment files were found and their total
 * size, which the analyzer stores in whole megabytes.
 */
package com.ibm.form.nitro.endpoints.admin;

public class AttachmentMigrationData
{
    private int totalCount;
    private long totalSizeOnDisk;


    public AttachmentMigrationData()
    {
        totalCount = 0;
        totalSizeOnDisk = 0;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(int pTotalCount)
    {
        totalCount = pTotalCount;
    }

    public long getTotalSizeOnDisk()
    {
        return totalSizeOnDisk;
    }

    public void setTotalSizeOnDisk(long pTotalSizeOnDisk)
    {
        totalSizeOnDisk = pTotalSizeOnDisk;
    }

}
