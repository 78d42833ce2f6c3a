/*
 * Wraps one row of an application's files list as an Abdera Atom entry. The entry gets the id
 * "file" plus the numeric id, the name as title, the creation time as published date, the author,
 * and a fixed content IRI tagged with the row's content type.
 */
package com.ibm.form.nitro.service.application.files.local;

import com.ibm.freedom.service.data.IDbHelperResult;

import java.sql.Timestamp;

import org.apache.abdera.Abdera;
import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;

/**
 * Parsed result for Application files list
 */
public class ApplicationFilesResult implements IDbHelperResult {

	private final Entry feedEntry = Abdera.getNewFactory().newEntry();

	public ApplicationFilesResult(long id, Timestamp created, String authors, String name, String contentType) {
		feedEntry.setId("file" + id, false);
		feedEntry.setTitle(name);
		feedEntry.setPublished(created);
		feedEntry.addAuthor(authors);
		IRI contentIRI = new IRI("http://example.org"); //$NON-NLS-1$
		feedEntry.setContent(contentIRI, contentType);
	}
	
	public Entry getEntry() {
		return feedEntry;
	}

}
