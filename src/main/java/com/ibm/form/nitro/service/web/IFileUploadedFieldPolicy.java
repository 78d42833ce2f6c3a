/*
 * A policy passed to getFileUploaded that decides how each plain form field of a multipart upload
 * is copied into the FileInfo.
 */
package com.ibm.form.nitro.service.web;

import com.ibm.form.nitro.service.data.FileInfo;

import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;

/**
 * Reads the plain form fields of a multipart upload into the description of the uploaded file.
 */
public interface IFileUploadedFieldPolicy
{
    void onField(FileItem pItem, FileInfo pFileInfo) throws UnsupportedEncodingException;
}
