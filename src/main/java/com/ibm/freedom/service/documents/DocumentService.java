package com.ibm.freedom.service.documents;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.security.RolesAllowed;

import org.apache.commons.lang.StringUtils;

public class DocumentService
{

    @GET
    @RolesAllowed("admin")
    public Response getDocument()
    {
        // Empty relative path returns the root folder
        return getDocument(StringUtils.EMPTY);
    }

    @GET
    @Path("{path:.*}")
    @RolesAllowed("admin")
    public Response getDocument(@PathParam("path") String	path)
    {
        IStorageFile artifact = null;
        IStorageFile parentFolder = StorageFileFactory.getInstance().getRoot();

        // Only '/' separates levels. For example, "a/b/c.txt" walks through folders a and b and
        // then looks up c.txt.
        int index = path.indexOf('/');

        if (index == -1)
        {    	    // This will be the case if we are just navigating to the root of documents,
            // or when we are navigating to a link inside the root folder.

            if ("local".equals(path))
            {
                // "local" redirects to the current folder itself
                try
                {
                    // The relative "." sends the client back to the containing folder instead of
                    // serving an artifact named "local".
                    return Response.temporaryRedirect(new URI(".")).build();
                }
                catch (URISyntaxException e)
                {
                    throw new ServicesPlatformException(e);
                }
            }

            // A blank path, including the empty one from the no-argument getDocument, serves the
            // root folder.
            if (StringUtils.isBlank(path))
            {
                artifact = StorageFileFactory.getInstance().getRoot();
            }
            else
            {
                artifact = StorageFileFactory.getInstance().createStorageFileElevated(parentFolder, path);
            }
        }
        else
        {
            // We are navigating down into subfolders, so we must
            // decompose the passed in path



            while (index != -1)
            {
                String name = path.substring(0, index);
                // Only the part after the first slash is kept, so the loop ends once no slash
                // remains.
                path = path.substring(index + 1);
                parentFolder = StorageFileFactory.getInstance().createStorageFileElevated(parentFolder, name);
                // Every intermediate segment must be a folder. Otherwise the request fails with
                // 404 before any deeper lookup.
                if (!parentFolder.isDirectory())
                {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }

                index = path.indexOf('/');
            }

            artifact = StorageFileFactory.getInstance().createStorageFileElevated(parentFolder, path);

        }


        // Folders are checked before files. Anything that is neither a folder nor an existing file
        // gives 404.
        if (artifact != null && artifact.isDirectory())
        {
            return Response.ok(new FolderArtifact(artifact)).build();
        }
        else if (artifact != null && artifact.exists())
        {
            // The text/plain type matches the @Produces of FileArtifactWriter, which streams the
            // body.
            return Response.ok(new FileArtifact(artifact)).type("text/plain; charset=UTF-8").build();
        }
        else // resource was not found
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }
}
