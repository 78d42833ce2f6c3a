/*
 * Servlet that hands every POST request to a temporary storage service built once in init(). The
 * setters must all be called before init(), because init() reads the Freedom config for the
 * repository root and passes the storage config and MIME registry to the service. A static flag
 * shared by all instances makes sure the storage cleanup thread is started by only the first
 * instance to initialize.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.freedomconfig.FreedomConfig;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.freedom.service.storage.TemporaryStorageService;
import com.ibm.freedom.service.storage.TemporaryStorageServiceConfig;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebTemporaryStorageServlet extends HttpServlet implements Servlet {

    static final long serialVersionUID = 1L;

    private TemporaryStorageService mWrappedService;
    private TemporaryStorageServiceConfig mConfiguration;
    private FreedomConfig mFreedomConfig;
    private MimeTypeRegistry mMimeTypeRegistry;

    @SuppressWarnings("unused")
    public void setTemporaryStorageServiceConfig(TemporaryStorageServiceConfig pTemporaryStorageServiceConfig) {
        mConfiguration = pTemporaryStorageServiceConfig;
    }

    @SuppressWarnings("unused")
    public void setFreedomConfig(FreedomConfig pFreedomConfig) {
        mFreedomConfig = pFreedomConfig;
    }

    @SuppressWarnings("unused")
    public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry) {
        mMimeTypeRegistry = pMimeTypeRegistry;
    }

    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
        // Wraps the servlet request and response in the helper interface the storage service works
        // with.
        IHttpHelper helper = new ServletHttpHelper(pRequest, pResponse);
        mWrappedService.onPOST(helper);
    }

    @Override
    public void init() throws ServletException {
        super.init();
        // mFreedomConfig must already be injected here; a null value would fail init() with a
        // NullPointerException.
        IStorageFile repositoryRoot = mFreedomConfig.getRepositoryRoot();

        // With two instances of this servlet, only the first init() gets true and starts the
        // cleanup thread; the second gets false but still builds its own service.
        if (shouldInitCleanupThread()) {
            TemporaryStorageService.initCleanupThread(mConfiguration, repositoryRoot);
        }

        // Until this line runs, mWrappedService is null, so doPost() depends on init() having
        // completed.
        mWrappedService = new TemporaryStorageService(repositoryRoot, mConfiguration, mMimeTypeRegistry);
    }

    // Only initialize the cleanup thread once
    static boolean sCleanupThreadInitialized = false;

    /**
     * Test-and-set on the static flag: the first call flips it to true and returns true, and every
     * later call returns false.
     */
    private boolean shouldInitCleanupThread() {
        if (!sCleanupThreadInitialized) {
            sCleanupThreadInitialized = true;
            return true;
        }
        return false;
    }

}
