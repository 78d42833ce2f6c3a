/*
 * Serves a page whose metadata a subclass loads once per object and whose bytes may be cached per
 * encoding. buildResponse drives the flow: preValidatorCheck runs loadContent once, and
 * getBestEncoding picks gzip or none from the loaded ETags. Preconditions are checked against that
 * encoding's ETag before getEntity fetches bytes and substitutes markers in the unencoded form.
 * The maps filled by loadContent are the state every later call reads.
 */
package com.ibm.form.nitro.service.url;

import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.form.platform.service.rest.jaxrs.RESTRequest;
import com.ibm.icu.util.ULocale;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Page content whose metadata is worked out once, by loadContent, and kept with the object. A
 * subclass makes the bytes in getEntityInternal. In unencoded bytes the markers "#!#name!#!" of
 * mVariableMap are replaced by their values, and "#!#baseURL!#!" by the server's base URL.
 */
public abstract class AbstractStaticCachePageContent extends AbstractPageContent
{

    /**
     * The keys say which encodings exist; getBestEncoding looks only at the keys, and a missing
     * ETag skips the precondition check.
     */
    protected final Map<RESTEncodingEnum, EntityTag> mETagByEncoding          = new EnumMap<RESTEncodingEnum, EntityTag>(
            RESTEncodingEnum.class);

    /**
     * Filled by subclasses; here it is only printed by debugString.
     */
    protected final Map<RESTEncodingEnum, Integer>   mContentLengthByEncoding = new EnumMap<RESTEncodingEnum, Integer>(
            RESTEncodingEnum.class);

    /**
     * Keys are whole markers, and insertion order, set by the constructor, is the replacement
     * order.
     */
    protected final Map<String, String>               mVariableMap             = new LinkedHashMap<String, String>();

    /**
     * Each entry is passed to builder.language on full responses.
     */
    protected final List<String>                      mContentLanguages        = new ArrayList<String>();

    /**
     * When false, buildResponse answers 404 before anything else.
     */
    protected volatile boolean                        mAvailable;

    /**
     * Set after the first loadContent so that later calls skip it.
     */
    protected volatile boolean                        mPreValidatorCheckComplete;

    /** Pages made from templates are HTML unless the subclass finds another type. */
    protected String                                  mContentType             = "text/html; charset=UTF-8";

    /**
     * Null sends no Cache-Control header.
     */
    protected CacheControl                            mCacheControl;

    protected boolean                                 mForceRevalidation;

    /** Keeps the bytes made by getEntityInternal, per encoding, for later calls. */
    protected boolean                                 mCacheEntity;

    /**
     * True leaves out the configured policy in injectToBuilder.
     */
    protected boolean                                 mUseRuntimeCSP;

    protected final IGeneratorManager                 mGeneratorManager;

    protected final NitroConfig                       mNitroConfig;

    /**
     * Cached bytes, filled only when mCacheEntity is set; the NONE entry holds the bytes after
     * marker substitution.
     */
    private final Map<RESTEncodingEnum, byte[]>       mEntityByEncoding        = new EnumMap<RESTEncodingEnum, byte[]>(
            RESTEncodingEnum.class);

    protected AbstractStaticCachePageContent(ULocale pRequestedLocale, ULocale pActualLocale, ULocale pFallbackLocale,
            IGeneratorManager pGeneratorManager, NitroConfig pNitroConfig)
    {
        // In the short form the seven string values are null, so their markers become empty.
        this(pRequestedLocale, pActualLocale, pFallbackLocale, null, null, null, null, null, null, null,
                pGeneratorManager, pNitroConfig);
    }

    protected AbstractStaticCachePageContent(ULocale pRequestedLocale, ULocale pActualLocale, ULocale pFallbackLocale,
            String pURLCallback, String pNamespace, String pDetachContextId, String pDetachId, String pFormName,
            String pRecordUID, String pInviteCode, IGeneratorManager pGeneratorManager, NitroConfig pNitroConfig)
    {
        mGeneratorManager = pGeneratorManager;
        mNitroConfig = pNitroConfig;
        // toLanguageTag gives BCP 47 tags, so a ULocale for fr_CA becomes fr-CA.
        putVariable("requestedLocale", pRequestedLocale == null ? null : pRequestedLocale.toLanguageTag());
        putVariable("actualLocale", pActualLocale == null ? null : pActualLocale.toLanguageTag());
        putVariable("fallbackLocale", pFallbackLocale == null ? null : pFallbackLocale.toLanguageTag());
        putVariable("urlCallback", pURLCallback);
        putVariable("namespace", pNamespace);
        putVariable("detachContextId", pDetachContextId);
        putVariable("detachId", pDetachId);
        putVariable("formName", pFormName);
        putVariable("recordUID", pRecordUID);
        putVariable("inviteCode", pInviteCode);
        // Only the actual locale, not the requested or fallback one, is listed as a content
        // language.
        if (pActualLocale != null)
            mContentLanguages.add(pActualLocale.toLanguageTag());
    }

    private void putVariable(String pName, String pValue)
    {
        // The name formName gives the marker #!#formName!#!, and a null value becomes "" so the
        // marker vanishes from the page.
        mVariableMap.put("#!#" + pName + "!#!", pValue == null ? "" : pValue);
    }

    /**
     * Sets mAvailable and, when the content is available, the ETag and length of at least one
     * encoding, the content type and mCacheControl.
     */
    protected abstract void loadContent(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest,
            RESTHttpHeaders pHeaders, UriInfo pUriInfo);

    /** The bytes of the content in pEncoding, or null when there is none. */
    protected abstract byte[] getEntityInternal(RESTRequest pRequest, RESTHttpHeaders pHeaders,
            RESTEncodingEnum pEncoding, UriInfo pUriInfo);

    protected byte[] getEntity(RESTRequest pRequest, RESTHttpHeaders pHeaders, RESTEncodingEnum pEncoding,
            UriInfo pUriInfo)
    {
        // A cache hit returns the stored array as it is, skipping getEntityInternal and
        // substitution.
        byte[] entity = mCacheEntity ? mEntityByEncoding.get(pEncoding) : null;
        if (entity != null)
            return entity;
        entity = getEntityInternal(pRequest, pHeaders, pEncoding, pUriInfo);
        // Only unencoded bytes are rewritten, since compressed bytes do not show the markers.
        if (entity != null && pEncoding == RESTEncodingEnum.NONE)
            entity = replaceVariables(entity, pUriInfo);
        // With caching on, the stored bytes keep the base URL of the request that built them, and
        // a null result is tried again on the next call.
        if (entity != null && mCacheEntity)
            mEntityByEncoding.put(pEncoding, entity);
        return entity;
    }

    private byte[] replaceVariables(byte[] pEntity, UriInfo pUriInfo)
    {
        // Only text is changed; the markers are ASCII, so reading the bytes one to one as Latin-1
        // finds them without decoding.
        String type = mContentType == null ? "" : mContentType;
        // For example, application/javascript or text/css counts as text, while image/png and a
        // null type do not.
        boolean text = type.startsWith("text/") || type.contains("javascript") || type.contains("json")
                || type.contains("xml");
        // With no marker, the original array is returned without decoding.
        if (!text || new String(pEntity, StandardCharsets.ISO_8859_1).indexOf("#!#") < 0)
            return pEntity;
        // Substitution decodes and re-encodes as UTF-8, so text content is taken to be UTF-8.
        String result = new String(pEntity, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> pair : mVariableMap.entrySet())
            result = result.replace(pair.getKey(), pair.getValue());
        // With no UriInfo the baseURL marker stays. A base URI ending in '/' loses that slash, so
        // #!#baseURL!#!/api gets a single slash.
        if (pUriInfo != null)
        {
            String baseURL = pUriInfo.getBaseUri().toString();
            result = result.replace("#!#baseURL!#!", baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1)
                    : baseURL);
        }
        return result.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void preValidatorCheck(MimeTypeRegistry pMIMETypeRegistry, RESTRequest pRequest, RESTHttpHeaders pHeaders,
            UriInfo pUriInfo)
    {
        // Once the flag is set, loadContent does not run again for this object, so the loaded
        // metadata lasts as long as the object.
        if (!mPreValidatorCheckComplete)
        {
            loadContent(pMIMETypeRegistry, pRequest, pHeaders, pUriInfo);
            mPreValidatorCheckComplete = true;
        }
    }

    /**
     * gzip when the content exists gzipped and the client accepts gzip, or when it exists only
     * gzipped; otherwise no encoding.
     */
    @Override
    public RESTEncodingEnum getBestEncoding(RESTHttpHeaders pHeaders)
    {
        // Only a GZIP tag gives GZIP even for clients without gzip. Both tags plus an
        // Accept-Encoding value containing gzip in any case give GZIP, and no GZIP tag gives NONE.
        if (!mETagByEncoding.containsKey(RESTEncodingEnum.GZIP))
            return RESTEncodingEnum.NONE;
        if (!mETagByEncoding.containsKey(RESTEncodingEnum.NONE))
            return RESTEncodingEnum.GZIP;
        List<String> accepted = pHeaders == null ? null : pHeaders.getRequestHeader("Accept-Encoding");
        if (accepted != null)
            for (String value : accepted)
                if (value.toLowerCase().contains("gzip"))
                    return RESTEncodingEnum.GZIP;
        return RESTEncodingEnum.NONE;
    }

    @Override
    public EntityTag getETag(RESTEncodingEnum pEncoding)
    {
        return mETagByEncoding.get(pEncoding);
    }

    @Override
    public List<String> getContentLanguages()
    {
        return mContentLanguages;
    }

    @Override
    public Response buildResponse(RESTRequest pRequest, MimeTypeRegistry pMIMETypeRegistry, RESTHttpHeaders pHeaders,
            UriInfo pUriInfo, Map<String, Object> pExtraHeaders)
    {
        // Runs first so that the availability flag and the ETags below are loaded.
        preValidatorCheck(pMIMETypeRegistry, pRequest, pHeaders, pUriInfo);
        if (!mAvailable)
            return Response.status(Response.Status.NOT_FOUND).build();
        RESTEncodingEnum encoding = getBestEncoding(pHeaders);
        EntityTag eTag = getETag(encoding);
        // With no ETag there is nothing to compare, so a full body is always built.
        Response.ResponseBuilder builder = eTag == null ? null : pRequest.evaluatePreconditions(eTag);
        // A builder from evaluatePreconditions is used as it is, without a body; the tag, cache
        // control and extra headers below still go onto it.
        if (builder == null)
        {
            byte[] entity = getEntity(pRequest, pHeaders, encoding, pUriInfo);
            // Available content that has no bytes for the chosen encoding also gets 404.
            if (entity == null)
                return Response.status(Response.Status.NOT_FOUND).build();
            builder = Response.ok(entity, mContentType);
            // Content-Encoding is sent only when the encoding is not NONE, and its value comes
            // from the enum.
            if (encoding != RESTEncodingEnum.NONE)
                builder.header("Content-Encoding", encoding.getHeaderName());
            for (String language : mContentLanguages)
                builder.language(language);
        }
        if (eTag != null)
            builder.tag(eTag);
        if (mCacheControl != null)
            builder.cacheControl(mCacheControl);
        if (pExtraHeaders != null)
            for (Map.Entry<String, Object> pair : pExtraHeaders.entrySet())
                builder.header(pair.getKey(), pair.getValue());
        // Runs last, after the extra headers, so an override adds its headers on top of everything
        // set here.
        injectToBuilder(builder, pRequest, pUriInfo);
        return builder.build();
    }

    /**
     * Adds this content's own headers to a response.
     */
    protected void injectToBuilder(Response.ResponseBuilder pBuilder, RESTRequest pRequest, UriInfo pUriInfo)
    {
        // Never forces same-origin framing here; overrides can call addCSPHeader with other flags.
        addCSPHeader(pBuilder, mNitroConfig, false, mUseRuntimeCSP);
    }

    public String debugString()
    {
        // Indented lines of the loaded state.
        return "      available=" + mAvailable + "\n      contentType=" + mContentType + "\n      eTags="
                + mETagByEncoding + "\n      lengths=" + mContentLengthByEncoding + "\n";
    }
}
