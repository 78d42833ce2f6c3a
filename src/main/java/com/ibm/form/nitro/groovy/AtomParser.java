/*
 * Converts Atom entries into business-object maps and JSON metadata maps, and escapes text for
 * single-quoted strings. constructBusinessObjectFromEntry parses the entry content as XML and has
 * the supplied parser turn the root element into a map. It then calls
 * constructBasicBusinessObjectFromEntry, which adds the title, timestamps and user fields. Every
 * method is static, and no state is kept between calls.
 */
package com.ibm.form.nitro.groovy;

import com.ibm.form.nitro.service.data.IXml2BusinessObjectParser;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.xml.DOMBuilderCache;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.json.saj.JSONReader;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.ast.ValueNode;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Person;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AtomParser
{
  public static final String METADATA_NAMESPACE_URI = "http://www.ibm.com/xmlns/prod/forms/nitro/metadata";

  /**
   * Adds the standard fields to pBusinessObject in place and replaces any values already under
   * those keys; pUser supplies the owner and author, and the entry's first contributor, when
   * present, supplies the updater.
   */
  public static void constructBasicBusinessObjectFromEntry(IUser pUser, Map<String, Object> pBusinessObject, Entry pEntry) 
  {
    // set all of the metadata for items which are not directly specified in the IXml2BusinessObjectParser:
    pBusinessObject.put("title", pEntry.getTitle());

    // set any timestamps. Order of precedence is declaration in incoming XML, then now
    Timestamp ts = null;
    
    Date updated = pEntry.getUpdated();
    if(updated != null)
    {
      // if there's an updated date, then we've got a timestamp
      ts = new Timestamp(updated.getTime());
    }
    // "updated" is stored as null when the entry has no updated date, while creation_time always
    // gets a value.
    pBusinessObject.put("updated", ts);
    
    Date published = pEntry.getPublished();
    // An entry with only an updated date gets that date as creation_time; one with neither date
    // gets the current time.
    if(published == null)
    {
      if(updated == null)
      {
        // no dates specified
        ts = new Timestamp((new Date()).getTime());
      } else
      {
        // use the updated date, since published is not specified
        ts = new Timestamp(updated.getTime());
      }
    } else
    {
      // use published date
      ts = new Timestamp(published.getTime());
    }
    pBusinessObject.put("creation_time", ts);

    // author and updater are both taken from the current user
    pBusinessObject.put("author_name", pUser.getDisplayName());
    pBusinessObject.put("author_email", pUser.getEmail());
    pBusinessObject.put("updater_name", pUser.getDisplayName());

    // ownerId - the current user
    pBusinessObject.put("ownerid", pUser.getUserId());

    // updaterId - the first contributor of the entry if given, otherwise the same value as ownerid
    String updaterId = pUser.getUserId();
    if (pEntry.getContributors() != null && pEntry.getContributors().size() > 0)
    {
      Person contributor = pEntry.getContributors().get(0);
      if (contributor != null)
      {
        // The login extension on the contributor is preferred, and the contributor's name is used
        // only when that lookup returns null.
        String login = contributor.getSimpleExtension("http://www.ibm.com/xmlns/prod/forms/extension/1.0", "login", "");
        if (login == null)
        {
          login = contributor.getName();
        }
        // get user object
        if (login != null)
        {
          // The login is resolved within the current user's organization, and the found user's id,
          // not the login, becomes updaterid.
          IUser entryContributor = pUser.getContainer().getUserModel().getUserByLoginId(pUser.getOrg().getOrgId(), login, true);

          updaterId = entryContributor.getUserId();
        }
      }
    }
    pBusinessObject.put("updaterid", updaterId);
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> constructBusinessObjectFromEntry(IUser pUser, IXml2BusinessObjectParser pXMLParser, Entry pEntry) throws ParserConfigurationException,
          SAXException, IOException
  {
    // The entry content must be a complete XML document; a parse failure propagates as
    // SAXException or IOException.
    DocumentBuilder documentBuilder = DOMBuilderCache.getInstance().getDocumentBuilder();
    Document document = documentBuilder.parse(new InputSource(new StringReader(pEntry.getContent())));
        
    Map<String, Object> businessObject = pXMLParser.getBusinessObject(document.getDocumentElement());
    // This runs after the parser, so the standard fields win over any keys of the same name that
    // the parser produced.
    constructBasicBusinessObjectFromEntry(pUser, businessObject, pEntry);
    return businessObject;
  }
  /**
   * Returns the JSON held in the first metadata element in METADATA_NAMESPACE_URI, or an empty
   * modifiable map when there is none; later matches are ignored.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> constructMetadataFromEntry(Entry pEntry)
  {
    Map<String, Object> metadata = null;
    List<Element> elements = pEntry.getElements();
    for (Element element : elements)
    {
      if("metadata".equals(element.getQName().getLocalPart()) && METADATA_NAMESPACE_URI.equals(element.getQName().getNamespaceURI()))
      {
        String text = element.getText();
        try
        {
          JSONReader reader = new JSONReader(new StringReader(text));
          ValueNode value = reader.readJSON();
          JSONValue v = new JSONValue(value);
          // A parsed value that is not a Map fails here with ClassCastException.
          metadata = (Map<String, Object>)v.toObject();
          reader.close();
        }
        catch(SajException ex)
        {
          throw new ServicesPlatformException(ex);
        }
        catch(IOException ex)
        {
          throw new ServicesPlatformException(ex);
        }
        break;
      }
    }
    if(metadata == null)
    {
      metadata = new HashMap<String, Object>();
    }
    return metadata;
  }

  /**
   * Doubles each single quote, so "it's" becomes "it''s"; null stays null.
   */
  public static  String escape( String pValue ) 
  {
      if ( pValue == null )
          return null;
      StringBuffer result = new StringBuffer();
      for ( int i = 0; i != pValue.length(); ++i ) {
          char next = pValue.charAt( i );
          if ( next == '\'' )
              result.append( '\'' );
          
          result.append( next );
      }
      return result.toString();
  }
  public static  String escape( IRI pIri ) 
  {
      if ( pIri == null )
          return null;
      return escape( pIri.toString() );
  }
}
