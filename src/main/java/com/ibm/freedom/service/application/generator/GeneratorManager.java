/*
 * Keeps registries of page content injectors, artifact creators and artifact injectors, and runs
 * them on request. Creators and artifact injectors are grouped by the GenerateWhen phase each
 * reports from getRunWhen. generate runs the creators of one phase and fileCreated runs that
 * phase's injectors, handing each this manager so it can open artifact files through the stream
 * and writer methods, which wrap the storage file factory. injectPageContent passes a page's bytes
 * through every page content injector in turn, unzipping GZIP content before the chain and zipping
 * it again after. All registries use concurrent collections, so registration may happen while
 * generation runs.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.builder.service.generator.GenerateWhen;
import com.ibm.form.builder.service.generator.IArtifactCreator;
import com.ibm.form.builder.service.generator.IArtifactInjector;
import com.ibm.form.builder.service.generator.IGeneratorManager;
import com.ibm.form.builder.service.generator.IGeneratorService;
import com.ibm.form.builder.service.generator.IPageContentInjector;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class GeneratorManager implements IGeneratorManager, IGeneratorService {
    /**
     * Creators grouped by the phase from getRunWhen; a phase's list is created on its first add
     * and stays in the map, possibly empty, after its last remove. Copy-on-write lists let
     * generate iterate a snapshot while other threads add or remove.
     */
    private final ConcurrentMap<GenerateWhen, CopyOnWriteArrayList<IArtifactCreator>> mCreatorsByWhen =
        new ConcurrentHashMap<GenerateWhen, CopyOnWriteArrayList<IArtifactCreator>>();
    /**
     * Same layout as mCreatorsByWhen, read by fileCreated instead of generate.
     */
    private final ConcurrentMap<GenerateWhen, CopyOnWriteArrayList<IArtifactInjector>> mInjectorsByWhen =
        new ConcurrentHashMap<GenerateWhen, CopyOnWriteArrayList<IArtifactInjector>>();
    /**
     * Applied in registration order by injectPageContent, each injector receiving the previous
     * one's output.
     */
    private final CopyOnWriteArrayList<IPageContentInjector> mPageContentInjectors = new CopyOnWriteArrayList<IPageContentInjector>();

    /**
     * Ctor
     */
    public GeneratorManager() {
        super();
    }

    /**
     * Add a page content injector.
     * 
     * @param pInjector
     */
    public void addPageContentInjector(IPageContentInjector pInjector) {
        mPageContentInjectors.add(pInjector);
    }

    /**
     * Remove a page content injector.
     * 
     * @param pInjector
     */
    public void removePageContentInjector(IPageContentInjector pInjector) {
        mPageContentInjectors.remove(pInjector);
    }

    public void addArtifactCreator(IArtifactCreator pCreator) {
        GenerateWhen when = pCreator.getRunWhen();
        // Get-or-create without locking: if two threads add for a new phase at once, putIfAbsent
        // hands the losing thread the list that won, so both adds land in one list and neither
        // registration is lost.
        CopyOnWriteArrayList<IArtifactCreator> list = mCreatorsByWhen.get(when);
        if (list == null) {
            CopyOnWriteArrayList<IArtifactCreator> newList =
                new CopyOnWriteArrayList<IArtifactCreator>();
            if ((list = mCreatorsByWhen.putIfAbsent(when, newList)) == null) {
                list = newList;
            }
        }
        list.add(pCreator);
    }

    public void removeArtifactCreator(IArtifactCreator pCreator) {
        // The creator must report the same phase it reported when added, otherwise the lookup
        // misses its list and the removal does nothing.
        GenerateWhen when = pCreator.getRunWhen();
        CopyOnWriteArrayList<IArtifactCreator> list = mCreatorsByWhen.get(when);
        if (list == null) {
            // No list means nothing was ever registered for this phase, so there is nothing to
            // remove.
            return;
        }
        list.remove(pCreator);
    }

    public void addArtifactInjector(IArtifactInjector pInjector) {
        GenerateWhen when = pInjector.getRunWhen();
        // Same get-or-create as addArtifactCreator, keyed by the injector's phase.
        CopyOnWriteArrayList<IArtifactInjector> list = mInjectorsByWhen.get(when);
        if (list == null) {
            CopyOnWriteArrayList<IArtifactInjector> newList =
                new CopyOnWriteArrayList<IArtifactInjector>();
            if ((list = mInjectorsByWhen.putIfAbsent(when, newList)) == null) {
                list = newList;
            }
        }
        list.add(pInjector);
    }

    public void removeArtifactInjector(IArtifactInjector pInjector) {
        GenerateWhen when = pInjector.getRunWhen();
        CopyOnWriteArrayList<IArtifactInjector> list = mInjectorsByWhen.get(when);
        if (list == null) {
            return;
        }
        list.remove(pInjector);
    }

    @Override
    public byte[] injectPageContent(PageContent pPageContent, String pPath,
                                    Map<String, Object> pVariables, byte[] pContent, final RESTEncodingEnum pEncoding) {
        try {
            // In the plain case content carries each injector's result; in the GZIP case it is
            // returned as given unless some injector produced new bytes.
            byte[] content = pContent;
            byte[] unzippedContent = null;
            byte[] finalNewUnzippedContent = null;

            for (IPageContentInjector injector : mPageContentInjectors) {
                if (pEncoding == RESTEncodingEnum.GZIP) { // This is a GZIP - we need to unzip to do the injecting
                    // Decompress only once, on the first injector; with no injectors registered
                    // the content is never unzipped and is returned unchanged.
                    if (unzippedContent == null) {
                        ByteArrayInputStream bais=new ByteArrayInputStream(content);
                        GZIPInputStream gzis=new GZIPInputStream(bais);

                        ByteArrayOutputStream baos=new ByteArrayOutputStream();
                        IOUtils.copy(gzis, baos);

                        unzippedContent=baos.toByteArray();
                    }
                    byte[] newUnzippedContent =  injector.inject(pPageContent, pPath, pVariables, unzippedContent);
                    // A change is detected by reference: an injector returning the very array it
                    // was given leaves finalNewUnzippedContent as it was, while any new array,
                    // even one with equal bytes, counts as a change and forces recompression.
                    if((newUnzippedContent != unzippedContent) || !Arrays.equals(unzippedContent, newUnzippedContent)) {
                        unzippedContent = newUnzippedContent;
                        finalNewUnzippedContent = newUnzippedContent;
                    }
                } else {
                    // Plain content is chained directly, with no change detection.
                    content = injector.inject(pPageContent, pPath, pVariables, content); // not gzipped
                }
            }

            // Recompress only when an injector replaced the bytes, so unchanged GZIP input comes
            // back as the original array rather than a re-encoded copy.
            if (finalNewUnzippedContent != null) { // we need to zip the content before returning since we unzipped it earlier.
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                GZIPOutputStream gzos=new GZIPOutputStream(baos);

                ByteArrayInputStream bais=new ByteArrayInputStream(finalNewUnzippedContent);
                IOUtils.copy(bais, gzos);
                // finish writes the GZIP trailer into baos without closing it; reading baos before
                // this would yield a truncated stream.
                gzos.finish();

                content=baos.toByteArray();
            }

            return content;

        }
        catch (IOException ex) {
            // IO failures, including malformed GZIP input, surface as the platform exception,
            // since this method declares no checked exceptions.
            throw new ServicesPlatformException(ex);
        }
    }

    @Override
    public void fileCreated(GenerateWhen pWhen, IStorageFile pStorageFile, ApplicationSource pSource, Object pModel,
                            Map<String, Object> pVariables) {
        // Runs the artifact injectors of the given phase against the file just created; a phase
        // with no registrations is a no-op.
        CopyOnWriteArrayList<IArtifactInjector> list = mInjectorsByWhen.get(pWhen);
        if (list != null) {
            for (IArtifactInjector injector : list) {
                injector.inject(this, pSource, pModel, pVariables, pStorageFile);
            }
        }
    }

    @Override
    public void generate(GenerateWhen pWhen, ApplicationSource pSource, Object pModel,
                         Map<String, Object> pVariables, IStorageFile pApplicationDirectory) {
        CopyOnWriteArrayList<IArtifactCreator> list = mCreatorsByWhen.get(pWhen);
        if (list == null) {
            return;
        }
        for (IArtifactCreator creator : list) {
            // Creators run in registration order over a snapshot of the list, so a creator added
            // mid-run takes effect on the next call.
            creator.generate(this, pSource, pModel, pVariables, pApplicationDirectory);
        }
    }

    public OutputStream createNewArtifactAsStream(IStorageFile pFile) {
        try {
            // The caller owns the returned stream and must close it.
            return StorageFileFactory.getInstance().createStorageFileOutputStream(pFile);
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public Writer createNewArtifactAsWriter(IStorageFile pFile) {
        try {
            // Text artifacts are always written as UTF-8, the encoding getArtifactAsReader reads
            // back.
            return 
                new OutputStreamWriter(StorageFileFactory.getInstance()
                    .createStorageFileOutputStream(pFile), "UTF-8");
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
        catch (UnsupportedEncodingException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public InputStream getArtifactAsStream(IStorageFile pFile) {
        try {
            return StorageFileFactory.getInstance().createStorageFileInputStream(pFile);
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public Reader getArtifactAsReader(IStorageFile pFile) {
        try {
            // Decodes as UTF-8, matching the writer methods.
            return new InputStreamReader(StorageFileFactory.getInstance()
                .createStorageFileInputStream(pFile), "UTF-8");
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
        catch (UnsupportedEncodingException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public OutputStream updateArtifactAsStream(IStorageFile pFile) {
        try {
            // Opens the same kind of output stream as createNewArtifactAsStream; the two differ
            // only in name.
            return StorageFileFactory.getInstance().createStorageFileOutputStream(pFile);
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    public Writer updateArtifactAsWriter(IStorageFile pFile) {
        try {
            return 
                new OutputStreamWriter(StorageFileFactory.getInstance()
                    .createStorageFileOutputStream(pFile), "UTF-8");
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
        catch (UnsupportedEncodingException ex) {
            throw new ServicesPlatformException(ex);
        }
    }
}
