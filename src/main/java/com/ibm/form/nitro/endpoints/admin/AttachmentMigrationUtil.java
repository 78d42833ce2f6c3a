/*
 * Migrates attachment content from the database to the file system and measures what is already
 * there. The analyzer walks an app's attachments and counts only those whose content file exists
 * on disk. The mover walks every application of an org and writes each in-use attachment's content
 * to a file named by its UUID inside the attachment's file system path. After each write it sets
 * that attachment's database content to empty. Writes go to a ".partial" file that is then
 * renamed, and files that already exist are not rewritten, so a run interrupted between the file
 * write and the database update can be repeated. Any I/O failure is wrapped in
 * ServicesPlatformException and stops the whole run.
 */
package com.ibm.form.nitro.endpoints.admin;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class AttachmentMigrationUtil
{
    private static Log sLog = LogFactory.getLog(AttachmentMigrationUtil.class);

    /**
     * Consumes the iterator; attachments whose directory or file is missing are logged and left
     * out of both count and size.
     */
    public static AttachmentMigrationData analyzeAttachmentsForApp(Iterator<IAttachment> pAttachments)
    {
        long totalAttachSize = 0;
        int attachCount = 0;
        AttachmentMigrationData migrationData = new AttachmentMigrationData();

        //loop through the attachments
        while (pAttachments.hasNext())
        {
            IAttachment tmpAttachment = pAttachments.next();
            String uuid = tmpAttachment.getUuid();

            File aDir = new File(tmpAttachment.getFileSystemPath());
            try
            {
                if(aDir.exists())
                {
                    // The content file is expected at "<canonical directory>/<uuid>", the same
                    // layout the mover writes.
                    File aContent = new File(aDir.getCanonicalFile() + File.separator + uuid);

                    if(aContent.exists())
                    {
                        //track the total file size
                        totalAttachSize += aContent.length();

                        //track count of attachments
                        attachCount++;
                    }
                    else
                    {
                        //attachment content is missing from its directory
                        sLog.info(LocalizedStringFormat.bindAsApp(Messages.AnalyzeAttachmentsForApp_NON_CLF_AttachmentNotFound, uuid));
                    }
                }
                else
                {
                    //attachment directory is missing
                    sLog.info(LocalizedStringFormat.bindAsApp(Messages.AnalyzeAttachmentsForApp_NON_CLF_AttachmentDirNotFound, aDir.getCanonicalPath(), uuid));
                }
            }
            catch(FileNotFoundException ex)
            {
                throw new ServicesPlatformException(ex); //Fail if we had an error
            }
            catch(IOException ex)
            {
                throw new ServicesPlatformException(ex); //Fail if we had an error
            }
        }

        // Integer division truncates: 3,500,000 bytes gives 3417 KB and then 3 MB, so anything
        // under 1,048,576 bytes reports 0.
        migrationData.setTotalSizeOnDisk((totalAttachSize / 1024) / 1024); // go from bytes to KB to MB
        migrationData.setTotalCount(attachCount);
        return migrationData;
    }

    /**
     * Returns how many applications were processed, including apps with no attachments or with
     * content that could not be found; an exception part way through leaves the earlier apps
     * already migrated.
     */
    public static int moveAttachmentsFromDBToFileSystem(IDataStoreFactory pModelFactory, String pOrgId)
    {
        int appsMoved = 0;
        // The count is only used in the progress log messages.
        int appCount = pModelFactory.getApplicationData().countAllApplications(pOrgId);

        sLog.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_BeginProcess, appCount));

        Iterator<IApp> applications = pModelFactory.getApplicationData().getAllApplications(pOrgId);

        //for each application
        while(applications.hasNext())
        {
            IApp app = applications.next();
            String appId = app.getUuid();

            //Log message every 10 iterations
            if(appsMoved % 10 == 0)
            {
                sLog.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_ProcessingAppMsg, appId, appsMoved, appCount));
            }

            //List the attachments
            Iterator<IAttachment> attachments = pModelFactory.getAttachmentData().listReducedInUseAttachmentsByAppId(pOrgId, appId);

            //loop through the attachments
            while (attachments.hasNext())
            {
                IAttachment tmpAttachment = attachments.next();
                String uuid = tmpAttachment.getUuid();

                IAttachment aWithContent = pModelFactory.getAttachmentData().getAttachmentByUuid(pOrgId, appId, uuid);
                // A null result is logged and skipped, leaving the database row untouched.
                if(aWithContent != null)
                {
                    FileOutputStream fos = null;

                    try
                    {
                        File aDir = new File(tmpAttachment.getFileSystemPath());
                        if(!aDir.exists())
                        {
                            // A failed mkdirs throws, which ends the whole migration rather than
                            // skipping this attachment.
                            boolean success = aDir.mkdirs();
                            if (!success)
                            {
                                throw new ServicesPlatformException(Messages.MigrateAttachmentContent_CLFNI000344E_FailedToCreateDirectory, aDir.getCanonicalPath());
                            }
                        }

                        File aContent = new File(aDir.getCanonicalFile() + File.separator + uuid);

                        //If the content already exists, just log that
                        if(aContent.exists())
                        {
                            sLog.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_AttachmentAlreadyInFS, aContent.getAbsolutePath()));
                        }
                        else
                        {
                            //write to a temp file
                            File partialContent = new File(aDir.getCanonicalFile() + File.separator + uuid + ".partial");

                            //Write the actual datafile
                            fos = new FileOutputStream(partialContent);
                            IOUtils.write(aWithContent.getContent(), fos);
                            fos.flush();
                            // The stream is closed before the rename so every byte is on disk when
                            // the file takes its final name.
                            fos.close();

                            // Removing ".partial" from the canonical path yields "<dir>/<uuid>",
                            // the name checked by aContent.
                            File finalFile = new File(partialContent.getCanonicalPath().replaceAll(".partial",""));
                            // renameTo reports failure by returning false, so the result is
                            // checked and turned into an exception.
                            if (!partialContent.renameTo(finalFile))
                            {
                                throw new ServicesPlatformException(Messages.MigrateAttachmentContent_CLFNI000345E_FailedToRenamePartial, partialContent.getCanonicalPath(), finalFile.getCanonicalPath());
                            }
                        }

                        //Now that the content is in the filesystem, set this attachment content to empty in the database.
                        //NOTE: this is not in the same transaction as the filesystem writes, so this must be re-runnable.
                        int result = pModelFactory.getAttachmentData().updateAttachmentContentToEmptyByUuid(pOrgId, uuid);
                        // A count other than 1 means no single row was cleared; it is only logged
                        // and the migration continues.
                        if(result != 1)
                        {
                            sLog.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_FailedToClearDBContent, uuid));
                        }
                    }
                    catch(FileNotFoundException ex)
                    {
                        throw new ServicesPlatformException(ex); //Fail if we had an error
                    }
                    catch(IOException ex)
                    {
                        throw new ServicesPlatformException(ex); //Fail if we had an error
                    }
                    finally
                    {
                        //Flush and close the outputstream
                        if(fos != null)
                        {
                            try
                            {
                                fos.flush();
                                fos.close();
                            }
                            catch(IOException ex)
                            {
                                throw new ServicesPlatformException(ex); //Fail if we had an error
                            }
                        }
                    }
                }
                else
                {
                    //attachment with content was not found
                    sLog.info(LocalizedStringFormat.bindAsApp(Messages.MigrateAttachmentContent_NON_CLF_AttachmentNotFound, uuid));
                }
            }

            //Increment the number of applications we've processed
            appsMoved++;
        }

        return appsMoved;
    }

}
