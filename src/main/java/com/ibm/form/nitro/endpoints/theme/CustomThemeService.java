/*
 * Builds and unpacks ".fthm" theme packages, which are zip archives, through two REST endpoints.
 * Export puts the posted theme JSON into a theme.json entry, streams each listed font and image
 * from the application's stored files into fonts/ and images/ entries, and returns the archive as
 * a download. Import takes the first uploaded .fthm part: getThemeObject reads theme.json,
 * processFilesInZip stores the font and image entries the theme names, and createExternalLinkInfo
 * adds URL-only entries. prepareResponse then rewrites renamed file names throughout the result.
 * Name clashes are resolved by findNewFileName into a rename map that all three steps share, so
 * prepareResponse must run last. One of the setters must supply mApplicationFilesService before
 * either endpoint is called.
 */
package com.ibm.form.nitro.endpoints.theme;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ibm.form.nitro.endpoints.data.RESTHttpHelperWrapper;
import com.ibm.form.nitro.service.application.files.OutputFileToStreamHandler;
import com.ibm.form.nitro.service.application.files.local.LocalApplicationFilesService;
import com.ibm.form.nitro.service.common.DateCommonUtils;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.nitro.util.http.HttpUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.form.platform.service.rest.jaxrs.RESTHeaderName;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.UserAgentInfo;
import com.ibm.freedom.util.FileUtilities;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class CustomThemeService
{
  /**
   * FTHM_EXTENSION is appended to export file names and matched, after lowercasing the upload
   * name, to pick the uploaded part that import handles.
   */
  private static String FTHM_EXTENSION = ".fthm";
  private static String FOLDER_SEPERATOR = "/";
  private static String FONTS_FOLDER = "fonts";
  private static String IMAGES_FOLDER= "images";
  private static String THEME_JSON = "theme.json";
  /**
   * Entries are lowercase with a leading dot, because validateFileWithTheme compares them with a
   * lowercased suffix; for example "Font.TTF" gives ".ttf", which matches.
   */
  private static String[] FONT_FILE_EXTENSTIONS = {".woff", ".ttf", ".otf", ".woff2", ".eot"};
 
  private static Log sLog = LogFactory.getLog(CustomThemeService.class);
 
  /**
   * Reads and stores application files, and also supplies the access check and the file validator
   * that import uses.
   */
  private LocalApplicationFilesService mApplicationFilesService;
  
  /**
   * Maps a lowercased extension with its dot, such as ".png", to the content type recorded for an
   * imported file.
   */
  private MimeTypeRegistry mMimeTypeRegistry;

  /**
   * Injects an existing service directly; whichever setter runs last decides the service both
   * endpoints use.
   */
  void setApplicationFilesService(LocalApplicationFilesService pApplicationFilesService)
  {
    this.mApplicationFilesService = pApplicationFilesService;
  }
  
  public void setNitroConfig(NitroConfig pNitroConfig)
  {
    // Replaces any service set earlier with a new one built from the configuration.
    this.mApplicationFilesService = new LocalApplicationFilesService(pNitroConfig);
  }
  
  public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry)
  {
    this.mMimeTypeRegistry = pMimeTypeRegistry;
  }

  /**
   * Returns the archive from memory: theme.json first, then one entry per font and image map pair,
   * with a Content-Disposition header whose form depends on the browser.
   */
  @Path("export")
  @POST
  @Consumes({"application/x-www-form-urlencoded"})
  public Response export(@FormParam("jsonData") String pJSONString, 
                         @FormParam("fileName") String pFileName, 
                         @FormParam("applicationId") String pAppId,
                         @FormParam("fontNameIdJSONMap") String pFontJSONMapString,
                         @FormParam("imageNameIdJSONMap") String pImageJSONMapString,
                         @Context IUser pUser, 
                         @Context IOrg pOrg, 
                         @Context UriInfo pUriInfo,
                         @Context RESTHttpHeaders pHttpHeaders)
    throws IOException, SajException
  {
    // Only the first user agent in the sorted set decides the header form; a missing header gets
    // the extended RFC 5987 form.
    SortedSet<UserAgentInfo> tAgentList = (SortedSet<UserAgentInfo>)pHttpHeaders.getAs(RESTHeaderName.USER_AGENT, false);
    String tEncodedFileName = null;
    try
    {
      // URLCodec uses form encoding, so a space becomes "+"; for example "My Theme" becomes
      // "My+Theme".
      tEncodedFileName = new URLCodec().encode(pFileName);
    }
    catch(Exception e)
    {
      throw new ServicesPlatformException(e);
    }
    String tExportedFileName = null;
    if(tAgentList != null)
    {
      UserAgentInfo tAgentInfo = tAgentList.first();
      String tUserAgent = tAgentInfo.getFullString();
 
      // Trident and "Edge/" agents are treated as IE and get the plain "filename=" form with the
      // encoded name.
      boolean tIsIE = (tUserAgent.indexOf("Trident") != -1) || (tUserAgent.indexOf("Edge/") != -1);
      if((tIsIE) || (tAgentInfo.getBrowser() == UserAgentInfo.Browser.IE))
        tExportedFileName = "=" + tEncodedFileName;
      else if(tAgentInfo.getBrowser() == UserAgentInfo.Browser.Safari)
        tExportedFileName = "=\"" + pFileName + FTHM_EXTENSION + "\"";
      else
        tExportedFileName = "*=UTF8''" + tEncodedFileName;
    }
    else
    {
      // For example, "a b" with no user agent produces the header value attachment;
      // filename*=UTF8''a+b.fthm.
      tExportedFileName = "*=UTF8''" + tEncodedFileName;
    }
    String tJSFormContents = "";
    // A missing jsonData field gives an empty theme.json entry instead of failing.
    if(pJSONString != null)
    {
      tJSFormContents = pJSONString;
    }
    byte[] response = tJSFormContents.getBytes("UTF-8");
    String tContentDisposition = "attachment; filename";
    tContentDisposition = tContentDisposition + tExportedFileName + FTHM_EXTENSION;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole archive is built in this buffer and handed to the response only after the zip
    // stream is closed.
    ZipOutputStream tZipOutputStream = new ZipOutputStream(baos);
    ZipEntry entry = new ZipEntry(THEME_JSON);
    // theme.json is always the first entry, and its size is declared before its bytes are written.
    entry.setSize(response.length);
    tZipOutputStream.putNextEntry(entry);
    tZipOutputStream.write(response,0,response.length);
    tZipOutputStream.closeEntry();
    
    JSONValue jsonValueFont = null;
    JSONValue jsonValueImage = null;
    JSONReader reader = null;
    IHttpHelper httpHelper = null;
    Map<String, String> fontNameIdMap = new HashMap<String, String>();
    Map<String, String> imageNameIdMap = new HashMap<String, String>();
    // construct font JSON object
    try
    {
      // Parses the font map; a parse failure is rethrown as ServicesPlatformException. The same
      // reader variable is reused for the image map.
      reader = new JSONReader(new StringReader(pFontJSONMapString));
      jsonValueFont = new JSONValue(reader.readJSON());
    }
    catch(Exception ex)
    {
      throw new ServicesPlatformException(ex);
    }
    finally
    {
    	reader.close();
    }
    // construct image JSON object
    try
    {
      reader = new JSONReader(new StringReader(pImageJSONMapString));
      jsonValueImage = new JSONValue(reader.readJSON());
    }
    catch(Exception ex)
    {
      throw new ServicesPlatformException(ex);
    }
    finally
    {
    	reader.close();
    }
    
    // The maps are used, and the helper is created, only when both parsed values are JSON objects;
    // otherwise both maps stay empty and the loops below add nothing.
    if ( jsonValueFont.isObject() && jsonValueImage.isObject()) 
    {
    	// Each key becomes the entry file name, and each value is the file id passed to
    	// getApplicationFile.
    	fontNameIdMap = (Map<String, String>) jsonValueFont.toObject();
    	imageNameIdMap = (Map<String, String>) jsonValueImage.toObject();
    	httpHelper = new RESTHttpHelperWrapper( pOrg, pUser, true, pHttpHeaders, pUriInfo ); 
    }
    
    // add fonts and images in the theme file to zip
    for ( Map.Entry<String, String> file : fontNameIdMap.entrySet() ) {
    	// The handler writes the stored file straight into the open entry, so closeEntry must run
    	// before the next putNextEntry.
    	tZipOutputStream.putNextEntry(new ZipEntry(FONTS_FOLDER + FOLDER_SEPERATOR + file.getKey()));
    	// The org id comes from the helper's user, not from pOrg.
    	mApplicationFilesService.getApplicationFile( new OutputFileToStreamHandler( tZipOutputStream ), httpHelper.getIUser(), httpHelper.getIUser().getOrg().getOrgId(), pAppId, file.getValue(), true, null );
    	tZipOutputStream.closeEntry();
    	
    }
    
    for ( Map.Entry<String, String> file : imageNameIdMap.entrySet() ) {
    	tZipOutputStream.putNextEntry(new ZipEntry(IMAGES_FOLDER + FOLDER_SEPERATOR + file.getKey()));
    	mApplicationFilesService.getApplicationFile( new OutputFileToStreamHandler( tZipOutputStream ), httpHelper.getIUser(), httpHelper.getIUser().getOrg().getOrgId(), pAppId, file.getValue(), true, null );
    	tZipOutputStream.closeEntry();
    	
    }
    // Closing writes the zip's central directory; reading the buffer before this would give an
    // incomplete archive.
    tZipOutputStream.close();
    
    Response.ResponseBuilder tResponse = Response.ok(new ByteArrayInputStream(baos.toByteArray()));
    
    tResponse.header("Content-Type", MediaType.APPLICATION_OCTET_STREAM_TYPE);
    tResponse.header("Content-Disposition", tContentDisposition);
    return tResponse.build();
  }
  
  /**
   * Accepts a multipart upload that can carry an "appFiles" form field and one .fthm file, stores
   * the theme's assets under the application, and returns JSON wrapped for an HTML response.
   */
  @Path("import/{appId}")
  @POST
  @Consumes({"multipart/form-data"})
  public Response importTheme(@Context HttpServletRequest pServletRequest,
                              @Context IUser pUser, 
                              @PathParam("appId") String pAppId)
  {
    // The access check runs before the request body is parsed; a denied user gets 401 and nothing
    // is stored.
    if(!mApplicationFilesService.isAccessAllowed(pUser, pAppId, pUser.getLoginId()))
    {
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    JsonObject tResultObj = null;
    JsonObject tThemeData = null;
    JsonObject tOutputAppFiles = new JsonObject();
    
    // Create a factory for disk-based file items
    FileItemFactory factory = new DiskFileItemFactory();

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);
    
    // The existing application files are read before any zip part, because every rename decision
    // depends on them.
    try
    {
      // Parse the request
      List<FileItem> items = upload.parseRequest(pServletRequest);
      
      // Get current application files
      Map<String, String> tIncomeAppFiles = getCurrentAppFiles(items);
      
      // Maps an original file name to the name it was stored under. findNewFileName fills it, and
      // prepareResponse applies it.
      Map<String, String> tFileNameReplaceMap = new HashMap<String, String>();
     
      for (FileItem tItem : items)
      {
        if(!tItem.isFormField())
        {
          // getName drops any client-side path; parts whose name does not end in .fthm, in any
          // case, are skipped.
          String tZipFileName = FilenameUtils.getName(tItem.getName());
          if (tZipFileName == null || !tZipFileName.toLowerCase().endsWith(FTHM_EXTENSION)) 
            continue;
          // The zip is read twice: once here for theme.json, and again in processFilesInZip,
          // because choosing which assets to keep needs the theme data first.
          tThemeData = getThemeObject(tItem);
          // A part with no theme.json, or an empty theme object, is skipped, and the loop moves on
          // to the next part.
          if(tThemeData == null || tThemeData.size() <= 0)
            continue;
          processFilesInZip(pUser, pAppId, tItem, tThemeData, tOutputAppFiles, tIncomeAppFiles, tFileNameReplaceMap);
          // Runs after the zip assets are stored. It also removes externalFileUrls from tThemeData
          // before that object is put into the result.
          createExternalLinkInfo(tThemeData, tOutputAppFiles, tIncomeAppFiles, tFileNameReplaceMap);
          
          tResultObj = new JsonObject();
          tResultObj.add("themeData", tThemeData);
          // fileData appears only when at least one asset or link was added.
          if(tOutputAppFiles.size() > 0)
          {
            tResultObj.add("fileData", tOutputAppFiles);
          }
          // just process 1 file
          break;
        }
      }
      // No usable .fthm part means null is returned instead of a body.
      if(tResultObj == null || tResultObj.size() == 0)
      {
        return null;
      }
      // Renames are applied to the whole result, both themeData and fileData, before it is wrapped
      // and sent as text/html.
      String result = prepareResponse(tResultObj, tFileNameReplaceMap);
      return Response.ok(result, javax.ws.rs.core.MediaType.TEXT_HTML).build();
      
    }
    catch(ServicesPlatformException ex)
    {
      // An EditUserException becomes an HTML-wrapped error message with status 200; any other
      // platform exception is rethrown unchanged.
      if (ex instanceof EditUserException)
      {
        String tErrMsgJson = ResponseBuilderUtils.getErrorMsgJsonInHTMLString(ex.getMessage());
        return Response.ok(tErrMsgJson, javax.ws.rs.core.MediaType.TEXT_HTML).build();
      }
      else
        throw ex;
    }
    catch (IOException ex)
    {
      // Checked exceptions from reading, parsing and the upload are wrapped so the method declares
      // none.
      throw new ServicesPlatformException(ex);
    }
    catch (SajException ex)
    {
      throw new ServicesPlatformException(ex);
    }
    catch (FileUploadException ex)
    {
      throw new ServicesPlatformException(ex);
    }
  }
  
  /**
   * Applies every rename recursively to the result object, then returns its JSON text passed
   * through HttpUtils.wrapPayloadInTextArea. The UTF-8 round trip through the byte buffer yields
   * the same text as toString.
   */
  private String prepareResponse(JsonObject pResultObj, Map<String, String> pFileNameReplaceMap) throws UnsupportedEncodingException
  {
    for(String tReplaceKey : pFileNameReplaceMap.keySet())
    {
      String tReplaceValue = pFileNameReplaceMap.get(tReplaceKey);
      sLog.finest(String.format("replacing file %s with %s", tReplaceKey, tReplaceValue));
      replaceValueInJsonObject(pResultObj, tReplaceKey, tReplaceValue);
    }
    byte[] resultByte = pResultObj.toString().getBytes("UTF-8");
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(resultByte,0,resultByte.length);
    IOUtils.closeQuietly(output);
    String responseStr = output.toString("UTF-8");
    responseStr = HttpUtils.wrapPayloadInTextArea(responseStr);
    return responseStr;
  }

  /**
   * Stores every fonts/ or images/ entry that the theme lists and that has a fitting type, under a
   * new UUID and a name that does not clash, and records one JSON entry per stored file, keyed by
   * the original name.
   */
  private void processFilesInZip(IUser pUser, String pAppId, FileItem pItem, JsonObject pThemeData, JsonObject pOutputAppFiles,  Map<String, String> pIncomingAppFiles, Map<String, String> pFileNameReplaceMap) throws IOException 
  {
    
    InputStream is = null;
    ZipInputStream zin = null;
    try
    {
      is = pItem.getInputStream();
      zin = new ZipInputStream(is);
     
      ZipEntry zipEntry;
      
      while ((zipEntry = zin.getNextEntry()) != null)
      { 
        String[] tFileEntries = FileUtilities.getEntryPath(zipEntry);
        // Only entries for which getEntryPath returns exactly two segments are considered; segment
        // 0 is taken as the folder and segment 1 as the file name.
        if(tFileEntries.length != 2)
          continue;
        // Folder names are compared after lowercasing, so "Fonts/a.ttf" is accepted.
        if(tFileEntries[0].toLowerCase().equals(FONTS_FOLDER) || tFileEntries[0].toLowerCase().equals(IMAGES_FOLDER))
        {
          // Each stored file gets a fresh random UUID, which is reported back as itemUuid.
          String fileUUID = UUID.randomUUID().toString();
          String fileName = tFileEntries[1];
          String contentType = "";
          // determine content type from suffix
          String extension = (fileName.lastIndexOf(".") == -1) ? null : fileName.substring(fileName.lastIndexOf("."));
          if ( extension != null && !extension.equals("")) 
          {
            extension = extension.toLowerCase();
            contentType = mMimeTypeRegistry.lookupMimeTypeByExtension(extension);
          }
          FileInfo fileInfo = new FileInfo();
          fileInfo.setName(fileName);
          fileInfo.setUuid(fileUUID);
          fileInfo.setContentType(contentType);
          fileInfo.setAuthorName(pUser.getLoginId());
          
          // Entries the theme does not list, or that have the wrong type, are skipped without
          // being read.
          if(validateFileWithTheme(pThemeData, fileName, fileInfo))
          {
            // The stored name may differ from the entry name, but the output key and itemTitle
            // keep the original name; prepareResponse rewrites them later through the rename map.
            String tNewFileName = findNewFileName(fileName, pIncomingAppFiles, pFileNameReplaceMap);
            fileInfo.setName(tNewFileName);
            IHttpHelper.IFileValidator fileValidator = mApplicationFilesService.getFileValidator();
            if ( !fileValidator.isValidType(extension) ) 
            {
              fileValidator.handleInvalidType(fileName, contentType);
            }
            ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int tRead;
            // read returns -1 at the end of the current entry, not of the archive, so only this
            // file's bytes are collected, in 8 KB chunks.
            while ((tRead = zin.read(buffer)) != -1)
            {
              fileContent.write(buffer, 0, tRead);
              // Copying stops as soon as the running size fails the size check, so an oversized
              // entry is not read in full; the check after the loop then reports it.
              if ( !fileValidator.isValidSize(extension, fileContent.size()) )
              {
                break;
              }
            }
            byte[] contentBytes = fileContent.toByteArray();
            
            if ( !fileValidator.isValidSize(extension, contentBytes.length) )
            {
              fileValidator.handleInvalidSize(fileName, extension, contentBytes.length);
            }
            
            // The JSON entry records the UUID, the original name, the content type and the byte
            // count actually read.
            mApplicationFilesService.addApplicationFile(pAppId, fileInfo, contentBytes);
            JsonObject fileInfoJSON = generateFileInfoHelper(fileInfo.getUuid(), fileName, contentType, "", contentBytes.length);
            fileContent.close();
            pOutputAppFiles.add(fileName, fileInfoJSON);
          }
        }
      }
    } 
    catch (IOException ex)
    {
      // IOExceptions are rethrown as they are; finally closes both streams quietly on every path.
      throw ex;
    }
     finally
      {
        IOUtils.closeQuietly(zin);
        IOUtils.closeQuietly(is);
      }
  }
  
  /**
   * Returns the "appFiles" form field parsed as a map from file name to value;
   * createExternalLinkInfo compares these values with the theme's URLs. Returns null when the
   * field is missing, empty or not a JSON object, and callers treat null as having no existing
   * files.
   */
  private Map<String, String> getCurrentAppFiles(List<FileItem> pFileItems) throws SajException, UnsupportedEncodingException 
  {
    for (FileItem tFileItem : pFileItems)
    {
      if(tFileItem.isFormField())
      {
        String tName = tFileItem.getFieldName();
        String tValue = tFileItem.getString("UTF-8"); 
        if ("appFiles".equals(tName))
        {
          if (tValue != null && !tValue.equals("")){
            JSONReader reader = null;
            try
            {
              reader = new JSONReader(new StringReader(tValue));
              JSONValue appFilesJson = new JSONValue(reader.readJSON());
              if(appFilesJson.isObject())
              {
                return (Map<String, String>) appFilesJson.toObject();
              }
            }
            catch (SajException ex)
            {
              throw ex;
            }
             finally
              {
                IOUtils.closeQuietly(reader);
              }
          }
        }
      }
    }
    return null;
  }

  /**
   * Scans every entry, matching names case-insensitively against "theme.json" at the archive root.
   * If several match, the last one wins; if none match, the result is null.
   */
  private JsonObject getThemeObject(FileItem pItem) throws IOException 
  {
    JsonObject tThemeJsonObj = null;
    InputStream is = null;
    ZipInputStream zin = null;
    try
    {
      is = pItem.getInputStream();
      zin = new ZipInputStream(is);    
      ZipEntry zipEntry;
      
      while ((zipEntry = zin.getNextEntry()) != null)
      { 
        String tInFileName = zipEntry.getName().toLowerCase();
        if(tInFileName.equals(THEME_JSON))
        {
          // The reader wraps the zip stream, so parsing consumes only the current entry. Gson's
          // getAsJsonObject throws if the content is not a JSON object.
          Reader reader = new InputStreamReader(zin, "UTF-8");
          tThemeJsonObj = JsonParser.parseReader(reader).getAsJsonObject();
        }
      }
    } 
    catch (IOException ex)
    {
      throw ex;
    }
     finally
      {
        IOUtils.closeQuietly(zin);
        IOUtils.closeQuietly(is);
      }
    return tThemeJsonObj;
  }

  /**
   * Turns the theme's externalFileUrls map of file name to URL into URL-only output entries,
   * renaming any entry whose name already exists with a different URL.
   */
  private void createExternalLinkInfo(JsonObject pThemeData, JsonObject pOutputAppFiles,  Map<String, String> pIncomingAppFiles, Map<String, String> pFileNameReplaceMap)
  {
    JsonObject tExternalFilesInfo = (JsonObject) pThemeData.get("externalFileUrls");
    if(tExternalFilesInfo == null)
      return;
    // Removed here so the URL map is not sent back inside themeData.
    pThemeData.remove("externalFileUrls");
   
    for (Iterator<?> iter = tExternalFilesInfo.keySet().iterator(); iter.hasNext();) 
    {
      String tFileName = (String)iter.next();
      String tFileUrl = tExternalFilesInfo.get(tFileName).getAsString();
      // With a null FileInfo, validateFileWithTheme checks only that the name appears in one of
      // the theme's file lists.
      if (tFileName != null && tFileUrl != null && validateFileWithTheme(pThemeData, tFileName, null) )
      {
        if(pIncomingAppFiles != null && pIncomingAppFiles.get(tFileName) != null)
        {
          // The same name with the same URL already exists, so nothing is added; the same name
          // with a different URL gets a new name.
          if(tFileUrl.equals(pIncomingAppFiles.get(tFileName)))
            continue;
          String tNewFileName = findNewFileName(tFileName, pIncomingAppFiles, pFileNameReplaceMap);
          // Link entries have an empty UUID and type, a zero length, and the URL set.
          JsonObject fileInfo = generateFileInfoHelper("", tNewFileName, "", tFileUrl, 0); 
          pOutputAppFiles.add(tNewFileName, fileInfo);
        }
        else
        {
          JsonObject fileInfoJSON = generateFileInfoHelper("", tFileName, "", tFileUrl, 0); 
          pOutputAppFiles.add(tFileName, fileInfoJSON);
        }
      }
    }
  }

  /**
   * Picks the first free "name(i).ext" for i counting from 1 and records any rename. For example,
   * "logo.png" with existing "logo.png" and "logo(1).png" gives "logo(2).png"; "font" with no
   * extension gives "font(1)". With a null map the name stays unchanged, and a null or empty name
   * returns null.
   */
  private String findNewFileName(String pFileName, Map<String, String> pIncomingAppFiles, Map<String, String> pFileNameReplaceMap) 
  {
    if (pFileName == null || pFileName.equals(""))
      return null;
    String tNewFileName = pFileName;
    String tFileNameWithoutExt = (pFileName.lastIndexOf(".") == -1) ? pFileName : pFileName.substring(0, pFileName.lastIndexOf("."));
    String tFileExt =  (pFileName.lastIndexOf(".") == -1) ? "" : pFileName.substring(pFileName.lastIndexOf("."));
    int i=1;
    while(pIncomingAppFiles != null && pIncomingAppFiles.get(tNewFileName) != null)
    {
      tNewFileName = tFileNameWithoutExt + "(" + i + ")" + tFileExt;
      i++;
    }
    if(!tNewFileName.equals(pFileName))
      pFileNameReplaceMap.put(pFileName, tNewFileName);
    return tNewFileName;
  }

  /**
   * Builds the per-file JSON that the client reads; itemCreated is the current time formatted by
   * DateCommonUtils, and itemDescription is always empty.
   */
  private JsonObject generateFileInfoHelper(String pFileUUID, String pFileName, String pContentType, String pFileUrl, long pFileLength)
  {
    JsonObject fileInfo = new JsonObject();
    fileInfo.addProperty("itemUuid", pFileUUID);      
    fileInfo.addProperty("itemTitle", pFileName);
    fileInfo.addProperty("itemType",  pContentType);     
    fileInfo.addProperty("itemDescription", "");
    fileInfo.addProperty("itemUrl",  pFileUrl);
    fileInfo.addProperty("itemLength", pFileLength);
    Date currDate = new Date();
    fileInfo.addProperty("itemCreated", DateCommonUtils.formatDateTime(currDate));
    return fileInfo;
  }
  
  
  /**
   * A name listed in customImagesFileNames passes only with a content type starting with "image/";
   * a name in customFontsFileNames passes only with a suffix from FONT_FILE_EXTENSTIONS. A null
   * pFileInfo skips both type checks. Name matching is exact and case-sensitive, and an
   * image-listed name with the wrong type still gets the font check.
   */
  private boolean validateFileWithTheme(JsonObject pTheme, String pFileName, FileInfo pFileInfo)
  {
    JsonArray tImageFiles = (JsonArray) pTheme.get("customImagesFileNames");
    JsonArray tFontFiles = (JsonArray) pTheme.get("customFontsFileNames");
    
    if(tImageFiles != null)
    {
      for(int i=0; i<tImageFiles.size();i++)
      {
        String file = tImageFiles.get(i).getAsString();
        if(file != null && file.equals(pFileName))
        {
          if(pFileInfo == null )
            return true;
          if(pFileInfo.getContentType() != null && pFileInfo.getContentType().startsWith("image/"))
            return true;
        }
      }
    }
    if(tFontFiles != null)
    {
      for(int i=0; i<tFontFiles.size();i++)
      {
        String file = tFontFiles.get(i).getAsString();
        if(file != null && file.equals(pFileName))
        {
          if(pFileInfo == null)
            return true;
          String tExtension = (pFileName.lastIndexOf(".") == -1) ? null : pFileName.substring(pFileName.lastIndexOf(".")).toLowerCase();
          if(tExtension != null)
          {
            for (int k=0; k<FONT_FILE_EXTENSTIONS.length; k++)
            {
              if(tExtension.equals(FONT_FILE_EXTENSTIONS[k]))
                return true;
            }
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Renames both keys and string values equal to the full name or to the name without its
   * extension, then recurses into nested objects. For example, logo.png to logo(1).png also
   * changes "logo" to "logo(1)".
   */
  @SuppressWarnings("unchecked")
  private void replaceValueInJsonObject(JsonObject pJsonObj, String pCurrentFileName, String pNewFileName) 
  {
    String tCurrFileNameWithoutExt = (pCurrentFileName.lastIndexOf(".") == -1) ? pCurrentFileName : pCurrentFileName.substring(0, pCurrentFileName.lastIndexOf("."));
    String tNewfileNameWithoutExt =  (pNewFileName.lastIndexOf(".") == -1) ? pNewFileName : pNewFileName.substring(0, pNewFileName.lastIndexOf("."));

    // Iterating over a copy of the keys lets new keys be added without disturbing the loop; the
    // old keys are removed only afterwards.
    Set<String> tPropNames = new HashSet<String>(pJsonObj.keySet());
    Set<String> tPropNamesToRemove = new HashSet<String>();
    
    for(String propName: tPropNames)
    {
      JsonElement jsonEl = pJsonObj.get(propName);
      if(propName.equals(pCurrentFileName)){
        pJsonObj.add(pNewFileName ,jsonEl.deepCopy());
        tPropNamesToRemove.add(propName);
      }
      else if(propName.equals(tCurrFileNameWithoutExt))
      {
        pJsonObj.add(tNewfileNameWithoutExt ,jsonEl.deepCopy());
        tPropNamesToRemove.add(propName);
      }
    }
    
    for(String tPropName : tPropNamesToRemove)
    {
      pJsonObj.remove(tPropName);
    }
    
    // addProperty on an existing key only replaces its value, so the key set being iterated does
    // not change here.
    for (String propName: pJsonObj.keySet()) 
    {
      JsonElement jsonEl = pJsonObj.get(propName);
      if (jsonEl instanceof JsonObject) 
      {
        JsonObject valObj = (JsonObject) jsonEl; 
        replaceValueInJsonObject(valObj, pCurrentFileName, pNewFileName);
      }
      else if (jsonEl.isJsonPrimitive() && ((JsonPrimitive) jsonEl).isString()) 
      {
        String strVal = ((JsonPrimitive) jsonEl).getAsString();
        if (pCurrentFileName.equals(strVal))
        {
          pJsonObj.addProperty(propName, pNewFileName);
        }
        else if (tCurrFileNameWithoutExt.equals(strVal)) 
        {
          pJsonObj.addProperty(propName, tNewfileNameWithoutExt);
        }
      }
      else if (jsonEl instanceof JsonArray) 
      {
        JsonArray jsonArray = (JsonArray) jsonEl;
        for (int i = 0; i < jsonArray.size(); i++) 
        {
          JsonElement jsonArrEl = jsonArray.get(i);
          // String elements in arrays are replaced in place by index.
          if (jsonArrEl.isJsonPrimitive() && ((JsonPrimitive) jsonArrEl).isString()) 
          {
            String arrStrVal = ((JsonPrimitive) jsonArrEl).getAsString();
            if(pCurrentFileName.equals(arrStrVal))
            {
              jsonArray.set(i, new JsonPrimitive(pNewFileName));
            }
            else if(tCurrFileNameWithoutExt.equals(arrStrVal))
            {
              jsonArray.set(i, new JsonPrimitive(tNewfileNameWithoutExt));
            }
          }
        }
      }
    }
  }
}
