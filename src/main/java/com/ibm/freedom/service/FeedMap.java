/*
 * Adapts one Abdera Atom entry to the JAX-RS MultivaluedMap interface, so code that fills a map
 * writes straight into the entry. Only a few keys map to entry fields. add appends links,
 * categories, authors and extensions, or sets the title. putSingle replaces the links or sets id,
 * title, updated, summary or XML content. getFirst and containsKey answer only for "link", and get
 * answers only for "links". Every other key and whole-map operation throws
 * NotImplementedException, so the class cannot stand in for a general map.
 */
package com.ibm.freedom.service;

import javax.ws.rs.core.MultivaluedMap;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Person;
import org.apache.commons.lang.NotImplementedException;

public class FeedMap implements MultivaluedMap<String, Object> {
	/**
	 * All writes go to this entry, which is held by reference, so the caller's entry shows every
	 * change.
	 */
	private org.apache.abdera.model.Entry mEntry;

	public FeedMap(final org.apache.abdera.model.Entry pEntry) {
		mEntry = pEntry;
	}

	@Override
	public void add(final String pKey, final Object pValue) {
		// We only support limited subset of the atom feed
		if (pKey.equals("link")) {
			mEntry.addLink((Link) pValue);
		} else if (pKey.equals("title")) {
			mEntry.setTitle((String) pValue);
		} else if (pKey.equals("category")) {
			mEntry.addCategory((String) pValue);
		} else if (pKey.equals("author")) {
			// Accepts name only, or atributes, or object
			if (pValue instanceof String) {
				mEntry.addAuthor((String) pValue);
			} else
				if (pValue instanceof String[]) {
					// The array must hold at least three items, passed in order as the three
					// addAuthor arguments; a shorter array throws ArrayIndexOutOfBoundsException.
					mEntry.addAuthor(((String[]) pValue)[0], ((String[]) pValue)[1], ((String[]) pValue)[2]);
				} else if (pValue instanceof Person) {
					mEntry.addAuthor((Person) pValue);
				} else {
					throw new NotImplementedException();
				}
		} else if (pKey.equals("extension")) {
			if (pValue instanceof AtomExtension) {
				// Reads the extension's mQName and mValue fields directly to add one simple
				// extension element.
				mEntry.addSimpleExtension(((AtomExtension) pValue).mQName, ((AtomExtension) pValue).mValue);
			} else {
				throw new NotImplementedException();
			}
		} else {
			throw new NotImplementedException();
		}
	}

	@Override
	public Object getFirst(final String pKey) {
		if (pKey.equals("link")) {
			// Expects at least one link, because get(0) on an empty list throws; callers can check
			// containsKey("link") first.
			return mEntry.getLinks().get(0);
		}
		return null;
	}

	@Override
	public void putSingle(final String pKey, final Object pValue) {
		if (pKey.equals("link")) {
			// Clearing before adding leaves exactly the one new link on the entry.
			mEntry.getLinks().clear();
			mEntry.addLink((Link) pValue);
		} else if (pKey.equals("id")) {
			mEntry.setId((String) pValue);
		} else if (pKey.equals("title")) {
			mEntry.setTitle((String) pValue);
		} else if (pKey.equals("updated")) {
			// "updated" accepts a String or a Date; any other value type throws.
			if (pValue instanceof String) {
				mEntry.setUpdated((String) pValue);
			} else
				if (pValue instanceof Date) {
					mEntry.setUpdated((Date) pValue);
				} else {
					throw new NotImplementedException();
				}
		} else if (pKey.equals("summary")) {
			if (pValue instanceof String) {
				mEntry.setSummary((String) pValue);
			} else {
				throw new NotImplementedException();
			}
		} else if (pKey.equals("contentAsXML")) {
			if (pValue instanceof String) {
				// The string is set as content of the Atom XML type rather than text.
				mEntry.setContent((String) pValue, Content.Type.XML);
			} else {
				throw new NotImplementedException();
			}
		} else {
			throw new NotImplementedException();
		}
	}

	/**
	 * Whole-map operations from here on all throw NotImplementedException, because the adapter
	 * only writes and looks up single entry fields.
	 */
	@Override
	public void clear() {
		throw new NotImplementedException();
	}

	@Override
	public boolean containsKey(final Object pKey) {
		if (pKey.equals("link")) {
			final List<Link> links = mEntry.getLinks();
			// True only when the entry has a non-null, non-empty link list.
			return links != null && links.size() != 0;
		}
		return false;
	}

	@Override
	public boolean containsValue(final Object pValue) {
		throw new NotImplementedException();
	}

	@Override
	public Set<Map.Entry<String, List<Object>>> entrySet() {
		throw new NotImplementedException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> get(final Object pKey) {
		// Answers only for the key "links"; the double cast presents the entry's Link list as
		// List<Object> without copying it.
		if (pKey.equals("links")) {
			return (List<Object>) (List<?>) mEntry.getLinks();
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		throw new NotImplementedException();
	}

	@Override
	public Set<String> keySet() {
		throw new NotImplementedException();
	}

	@Override
	public List<Object> put(final String pKey, final List<Object> pValue) {
		throw new NotImplementedException();
	}

	@Override
	public void putAll(final Map<? extends String, ? extends List<Object>> pT) {
		throw new NotImplementedException();
	}

	@Override
	public List<Object> remove(final Object pKey) {
		throw new NotImplementedException();
	}

	@Override
	public int size() {
		throw new NotImplementedException();
	}

	@Override
	public Collection<List<Object>> values() {
		throw new NotImplementedException();
	}
}
