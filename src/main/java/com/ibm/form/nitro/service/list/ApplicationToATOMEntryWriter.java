/*
 * Builds one Atom entry from an application and writes it to the response as JSON, pretty-printed
 * XML or plain XML, depending on the requested media subtype. writeTo takes the entry's base URI
 * and edit link from the injected request info, optionally replacing the base with a configured
 * server URI. It then adds fixed access and view links, authors from design groups and users, and
 * the application source as XML content. The source is first checked by the parser and upgraded
 * when it is not in the latest form. The parser and config come from the setters, and both must be
 * set before writeTo runs.
 */
package com.ibm.form.nitro.service.list;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;
import org.apache.abdera.writer.Writer;

@Consumes({"application/atom+xml;q=0.1","application/atom+json;q=0.1","application/atom+xml+pretty;q=0.1"})
public class ApplicationToATOMEntryWriter extends AbstractMessageBodyWriter<IApplication<?>> {

    // Injected per request by the JAX-RS runtime; supplies the base URI and request path that the
    // base and edit link are built from.
    @Context
    UriInfo mUriInfo;
    
    // Set through setParser; writeTo uses it to check and upgrade the stored source, so it must be
    // present before any entry is written.
    ISourceParser mParser;

    // Set through setNitroConfig; a null getServerURI keeps the request's own base URI on the
    // entry.
    NitroConfig mNitroConfig;

    public ApplicationToATOMEntryWriter() {
        super(IApplication.class);
    }

    /* (non-Javadoc)
     * @see com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter#writeTo(java.lang.Object, java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], com.ibm.javax.ws.rs.core.MediaType, com.ibm.javax.ws.rs.core.MultivaluedMap, java.io.OutputStream)
     */
    @Override
    public void writeTo( IApplication<?> pApp, Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType,
            MultivaluedMap<String, Object> pHttpHeaders, OutputStream pEntityStream ) throws IOException,
            WebApplicationException {

        Factory atomFactory = AtomUtilities.getNewFactory();
        Entry entry = atomFactory.newEntry();

        // The Object[] cast hands build a null varargs array rather than an array holding one
        // null, so the base is built with no template values and then normalized.
        IRI baseURI = new IRI(mUriInfo.getBaseUriBuilder().build((Object [])null).normalize().toString());
        // A configured server URI replaces the request base only as the entry's xml:base; the edit
        // href below is still derived from the request base.
        IRI newBaseURI = mNitroConfig.getServerURI() == null ? baseURI : new IRI(mNitroConfig.getServerURI());
        entry.setBaseUri(newBaseURI);
        
        entry.setId(pApp.getUid());
        
        entry.addCategory( "application" );

        Link link = AtomUtilities.getNewFactory().newLink();
        // The edit href is the request path made relative to the request's base URI.
        IRI relativizedIRI = IRI.relativize(baseURI, new IRI(mUriInfo.getPath()));
        link.setHref( relativizedIRI.toString() );
        link.setRel( "edit" );
        entry.addLink( link );

        link = AtomUtilities.getNewFactory().newLink();
        // The appAccess and userAppAccess hrefs use the numeric org id, e.g. org id 7 and uid u9
        // give secure/7/app/u9/source/latest/access.xml, while the view links use the org value.
        link.setHref( UriBuilder.fromPath( "secure/{0}/app/{1}/source/latest/access.xml" )
                                .build( new Object[] {String.valueOf( pApp.getOrg().getOrgId() ), pApp.getUid() } ).toString() );
        link.setRel( "appAccess" );
        entry.addLink( link );
        
        link = AtomUtilities.getNewFactory().newLink();
        link.setHref( UriBuilder.fromPath( "secure/{0}/app/{1}/source/latest/useraccess" )
                                .build( new Object[] {String.valueOf( pApp.getOrg().getOrgId() ), pApp.getUid() } ).toString() );
        link.setRel( "userAppAccess" );
        entry.addLink( link );
        
        link = AtomUtilities.getNewFactory().newLink();
        link.setHref( UriBuilder.fromPath( "landing/{0}/app/{1}/viewdata/index.html" )
        .build( new Object[] {String.valueOf( pApp.getOrg().getOrgValue() ), pApp.getUid() } ).toString() );
        link.setRel( "view" );
        entry.addLink( link );
        
        // Same view href added a second time, this one without a rel.
        link = AtomUtilities.getNewFactory().newLink();
        link.setHref( UriBuilder.fromPath( "landing/{0}/app/{1}/viewdata/index.html" )
        .build( new Object[] {String.valueOf( pApp.getOrg().getOrgValue() ), pApp.getUid() } ).toString() );
        entry.addLink( link );

        entry.setTitle(pApp.getLabel());
        
        // Groups with a negative group type get an id of group: plus their external id; other
        // groups are added with a null id and no email.
        Collection<IGroup> designGroups = pApp.getDesignGroups();
        for (IGroup designGroup : designGroups) {
            String id = null;
            if(designGroup.getGroupType() < 0) {
                id = "group:" + designGroup.getExternalGroupId();
            }
            entry.addAuthor(designGroup.getGroupName(), null, id);
        }
        
        // Users get a person: id only when they have an external id; name and email are passed
        // either way.
        Collection<IUser> designUsers = pApp.getDesignUsers();
        for( IUser designUser : designUsers ) {
            String id = null;
            if(designUser.getExternalId() != null) {
                id = "person:" + designUser.getExternalId();
            }
            entry.addAuthor( designUser.getDisplayName(), designUser.getEmail(), id );
        }
        
        entry.setUpdated( pApp.getUpdated() );
        entry.setSummary( pApp.getDescription() );

        // The stored content is checked by validateLatest; when it is not in the latest form, it
        // is parsed and serialized again so the entry carries the upgraded XML, otherwise the
        // stored text goes in unchanged.
        BufferedReader br = new BufferedReader(new StringReader(pApp.getContent()), 2050);
        if(!mParser.validateLatest(br, ApplicationSource.class)) {
            
            StringWriter sw = new StringWriter();
            ApplicationSource source = mParser.parse(br, ApplicationSource.class, null);
            mParser.serialize(source, sw);
            
            entry.setContent( sw.toString(), "text/xml" );
        } else {
        
            entry.setContent( pApp.getContent(), "text/xml" );
        }

        // The subtype picks the writer: atom+json and atom+xml+pretty use named writers, and any
        // other subtype, plain atom+xml included, uses the entry's own XML output.
        if( pMediaType.getSubtype().equals( "atom+json" ) ) {
            Writer w = AtomUtilities.getNewWriterFactory().getWriter("json");
            w.writeTo( entry, pEntityStream );
        } else if ( pMediaType.getSubtype().equals( "atom+xml+pretty" ) ) {
            Writer w = AtomUtilities.getNewWriterFactory().getWriter("PrettyXML");
            w.writeTo( entry, pEntityStream );
        } else {
            entry.writeTo( pEntityStream );
        }
    }
    
    public void setParser(ISourceParser pParser) {
        mParser = pParser;
    }

    public void setNitroConfig(NitroConfig pConfig) {
        mNitroConfig = pConfig;
    }
}
