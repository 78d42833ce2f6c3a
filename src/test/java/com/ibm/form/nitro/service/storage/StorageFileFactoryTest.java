package com.ibm.form.nitro.service.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.form.nitro.util.FakeComponentContext;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Deployed files are recorded under their content store path, and the content endpoints read them
 * back through that path.
 */
public class StorageFileFactoryTest {

    @Test
    public void contentStorePathLeadsBackToTheStoredFile() throws Exception {
        final File root = Files.createTempDirectory("repo").toFile();
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "nitro.repository".equals(args[0]) ? root.getPath() : null);
        StorageFileFactory factory = new StorageFileFactory();
        factory.activate(new FakeComponentContext(bundleContext));

        IStorageFile dir = factory.createStorageFile(factory.getRoot(), "applications/p1/app");
        assertTrue(dir.mkdirs());
        IStorageFile file = factory.createStorageFile(dir, "main.js");
        try (OutputStream out = factory.createStorageFileOutputStream(file)) {
            out.write('x');
        }

        // The CMIS path is /local followed by the file's path below the repository root.
        assertEquals("/local/applications/p1/app/main.js", file.getCMISPath());
        IStorageFile read = factory.createStorageFile("cmis+db://" + file.getCMISPath());
        assertTrue(read.exists());
        // The length is 1 from the single byte 'x' written above.
        assertEquals(1, read.length());
        assertEquals(file.getPath(), read.getPath());
    }
}
