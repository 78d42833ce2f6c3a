/*
 * Builds an Atom feed holding one entry per TagInfo, in list order, with the tag name as the entry
 * title and the tag weight as the length of a link whose rel is TAG_LINK. An empty list gives a
 * feed with no entries, and a null list throws at the size call.
 */
package com.ibm.freedom.service.tags;

import com.ibm.form.nitro.util.atom.AtomUtilities;

import java.util.List;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;

/**
 * This class creates appropriate Atom feeds for tags.
 */
public class ApplicationTagFeedsHelper
{	public static Feed getTagFeeds(List<TagInfo> pTags)
	{	Feed feed = AtomUtilities.getNewFactory().newFeed();
		int count = pTags.size();
		for (int i = 0; i < count; i++) {
			String tagName = pTags.get(i).getName();
			String tagLink = ""; 
			int size = pTags.get(i).getWeight();
			
			Entry entry = AtomUtilities.getNewFactory().newEntry();
			entry.setTitle(tagName);
			Link link = entry.addLink(tagLink, "TAG_LINK");
			// The weight travels in the link's length attribute, so a consumer sizes a tag from
			// that attribute rather than from the title.
			link.setLength(size);
			feed.addEntry(entry);
		}
		return feed;
	}
}
