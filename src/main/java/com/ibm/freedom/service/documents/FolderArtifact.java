package com.ibm.freedom.service.documents;

import com.ibm.form.nitro.service.storage.IStorageFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderArtifact implements Artifact
{

    private IStorageFile mArtifact;

    /**
     * Constructor of a Artifact representing a folder
     * @param pArtifact the artifact to wrap by this instance
     */
    public FolderArtifact(final IStorageFile pArtifact)
    {
        mArtifact = pArtifact;
    }

    /**
     * Returns the contents of the folder, children are sorted by name (case sensitive).
     * The list contains both files and subfolders.
     * @return The contents of the folder
     */
    public Collection<Artifact> getContents()
    {
    	// Retrieve a list of IStorageFiles from mArtifact.
    	List<Artifact> contents = new ArrayList<Artifact>();
    	// Each entry becomes a FolderArtifact or a FileArtifact by its directory flag.
    	// FolderArtifactWriter's instanceof checks rely on this.
    	IStorageFile[] contentList = mArtifact.listStorageFiles();
    	for (IStorageFile entry : contentList)
    	{
    		if (entry.isDirectory())
    		{
    			contents.add(new FolderArtifact(entry));
    		}
    		else
    		{
    			contents.add(new FileArtifact(entry));
    		}
    	}
    	
        // sort by name
        Collections.sort(contents, new Comparator<Artifact>()
        {
            @Override
            public int compare(Artifact pObject1, Artifact pObject2)
            {
                // String.compareTo orders by UTF-16 code units, so uppercase sorts before
                // lowercase. For example, "Zeta" comes before "alpha".
                return pObject1.getName().compareTo(pObject2.getName());
            }

        });

        // A new list is built on every call. An empty folder yields an empty list.
        return contents;
    }

    @Override
    public String getName()
    {
        return mArtifact.getName();
    }

    @Override
    public long getLastModified()
    {
        return mArtifact.lastModified();
    }

}
