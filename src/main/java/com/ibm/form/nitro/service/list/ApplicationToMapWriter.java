/*
 * Turns an application into values in a multivalued map, received in the headers parameter, for
 * feed writers that ask for application/atom-entry+map; writeTo never writes to the output stream.
 * Scalar fields go in with putSingle, while links, authors and extension elements accumulate in
 * the order they are added. Which links appear depends on the application's kind: data-entry and
 * running applications gain a view href plus per-form launch and data links, and each deployed app
 * page gets a link. A default-launch alias is chosen from default forms and pages, or from the
 * deployed default id when the isDomino flag is set. Dates pass through one shared GMT formatter
 * under its lock.
 */
package com.ibm.form.nitro.service.list;

import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter;
import com.ibm.freedom.service.AtomExtension;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.abdera.model.Link;
import org.apache.abdera.model.Person;

@Produces("application/atom-entry+map")
public class ApplicationToMapWriter extends AbstractMessageBodyWriter<IApplication<?>> {

    /**
     * Qualified names of the extension elements added in writeTo, all in one feed namespace under
     * the nitro prefix; VISITOR_QNAME goes on each user author rather than on the entry.
     */
    private static final QName NAME_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "name",
            "nitro" );

    private static final QName ORGID_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "orgId",
            "nitro" );

    private static final QName STATUS_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "status",
            "nitro" );

    private static final QName CREATED_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "created",
            "nitro" );

    private static final QName START_DATE_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0",
            "startDate", "nitro" );

    private static final QName STOP_DATE_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "stopDate",
            "nitro" );
    
    private static final QName COUNT_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "count",
            "nitro" );
    
    private static final QName TAG_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "tags",
            "nitro" );
    
    private static final QName DEFAULT_LAUNCH_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "default-launch",
            "nitro" );
    
    private static final QName VISITOR_QNAME = new QName( "http://www.ibm.com/xmlns/prod/forms/nitro/feed/1.0", "isVisitor",
            "nitro" );

    
    /**
     * Produces UTC timestamps with a literal .000 in place of milliseconds, so sub-second parts
     * are dropped; the constructor sets the GMT zone before any use.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.000'Z'" );

    public ApplicationToMapWriter() {
        super( IApplication.class );

        dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
    }

    /**
     * SimpleDateFormat keeps state while formatting, so each call locks the one shared instance;
     * pDate must be a type format accepts, such as a Date or a Number.
     */
    private String formatDate( Object pDate ) {
        synchronized( dateFormat ) {
            return dateFormat.format( pDate );
        }
    }

    /**
     * Only for the feed writers, which ask for application/atom-entry+map by name: the map is no
     * response body, so a wildcard of a request's Accept (as in curl's or a browser's) leaves the
     * application to the Atom entry writer.
     */
    @Override
    public boolean isWriteable( Class<?> pType, Type pGenericType, Annotation[] pAnnotations, MediaType pMediaType ) {
        return super.isWriteable( pType, pGenericType, pAnnotations, pMediaType ) && !pMediaType.isWildcardSubtype()
                && pMediaType.isCompatible( new MediaType( "application", "atom-entry+map" ) );
    }

    /* (non-Javadoc)
     * @see com.ibm.form.platform.service.rest.jaxrs.AbstractMessageBodyWriter#writeTo(java.lang.Object, java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], com.ibm.javax.ws.rs.core.MediaType, com.ibm.javax.ws.rs.core.MultivaluedMap, java.io.OutputStream)
     */
    @Override
    public void writeTo( IApplication<?> pApp, Class<?> pClazz, Type pType, Annotation[] pAnnotations, MediaType pMediaType,
            MultivaluedMap<String, Object> pEntryMap, OutputStream pStream ) throws IOException, WebApplicationException {

        // id, title, updated and summary use putSingle and replace any earlier value; category,
        // link, author and extension use add and keep every value in order.
        pEntryMap.putSingle( "id", pApp.getUid() );

        pEntryMap.add( "category", "application" );

        Link link = AtomUtilities.getNewFactory().newLink();
        // The edit link points at the latest application.xml source, addressed by the numeric org
        // id.
        link.setHref( UriBuilder.fromPath( "secure/{0}/app/{1}/source/latest/application.xml" )
                                .build( new Object[] {String.valueOf( pApp.getOrg().getOrgId() ), pApp.getUid() } ).toString() );
        link.setRel( "edit" );
        pEntryMap.add( "link", link );
        
        // The view link is added for every application, but it gets an href only for data-entry or
        // running applications.
        link = AtomUtilities.getNewFactory().newLink();
        if (pApp instanceof IDataEntryApplication || pApp instanceof IRunningApplication) {
            link.setHref( UriBuilder.fromPath( "landing/{0}/app/{1}/viewdata/index.html" )
                    .build( new Object[] {String.valueOf( pApp.getOrg().getOrgValue() ), pApp.getUid() } ).toString() );
        }
        link.setRel( "view" );
        pEntryMap.add( "link", link );
        
        String defaultLaunchAlias = null;
        if (pApp instanceof IDataEntryApplication || pApp instanceof IRunningApplication) {
            List<IForm> forms = null;
            // The running check comes first, so an application implementing both interfaces takes
            // its forms from the running one.
            if (pApp instanceof IRunningApplication) {
                forms = ((IRunningApplication)pApp).getDeployedForms();
            } else {
                forms = ((IDataEntryApplication)pApp).getDeployedForms();
            }
            if (forms != null && forms.size() != 0) {
                for( IForm form : forms ) {
                    String label = form.getLabel();
                    String alias = form.getAlias();

                    // Outside isDomino mode each default form overwrites the alias, so the last
                    // default form wins, and a default app page below overwrites it again.
                    if( !RootModelImpl.sConfig.isDomino() && form.isDefault() ) {
                        defaultLaunchAlias = "form:" + alias;
                    }

                    // Example: org value o1, uid u9 and alias f1 give
                    // landing/o1/app/u9/launch/index.html?form=f1; the data link uses the org id
                    // and application name instead, e.g. resources/7/myapp/f1.
                    URI formUri = UriBuilder.fromPath( "landing/{0}/app/{1}/launch/index.html" )
                            .queryParam( "form", new Object[] { alias } )
                            .build( new Object[] { pApp.getOrg().getOrgValue(), pApp.getUid() } );
                    link = AtomUtilities.getNewFactory().newLink();
                    link.setHref( formUri.toString() );
                    link.setTitle( label );
                    link.setRel( "form" );
                    pEntryMap.add( "link", link );

                    URI feedUri = UriBuilder.fromPath( "resources/{0}/{1}/{2}" )
                            .build( new Object[] { pApp.getOrg().getOrgId(), pApp.getName(), alias });
                    link = AtomUtilities.getNewFactory().newLink();
                    link.setHref( feedUri.toString() );
                    link.setTitle( label );
                    link.setRel( "form-data" );
                    pEntryMap.add( "link", link );
                }
            } else {
                // With no deployed forms, null or empty, a single launch link without a form
                // parameter is added, titled form.
                URI formUri = UriBuilder.fromPath( "landing/{0}/app/{1}/launch/index.html" )
                        .build( new Object[] { pApp.getOrg().getOrgValue(), pApp.getUid() } );
                link = AtomUtilities.getNewFactory().newLink();
                link.setHref( formUri.toString() );
                link.setTitle( "form" );
                link.setRel( "form" );
                pEntryMap.add( "link", link );
            }
        }

        // A further view href with no rel, added whatever the application's kind.
        link = AtomUtilities.getNewFactory().newLink();
        link.setHref( UriBuilder.fromPath( "landing/{0}/app/{1}/viewdata/index.html" )
        .build( new Object[] {String.valueOf( pApp.getOrg().getOrgValue() ), pApp.getUid() } ).toString() );
        pEntryMap.add( "link", link );
        
        // appHref is the base for the app link and for each app page link below.
        String appHref = UriBuilder.fromPath( "landing/{0}/app/{1}" )
                .build( new Object[] {String.valueOf( pApp.getOrg().getOrgValue() ), pApp.getUid() } ).toString();

        link = AtomUtilities.getNewFactory().newLink();
        link.setHref( appHref );
        link.setTitle( pApp.getDisplayName() );
        link.setRel( "app" );
        pEntryMap.add( "link", link );

        // A null page collection adds no page links; each page links to a fragment on the main
        // page, e.g. alias home gives landing/o1/app/u9/main/index.html#home.
        Collection<IAppPage> appPages = pApp.getDeployedAppPages();
        String defaultAppPageName = null;
        if (appPages != null) {
            for( IAppPage appPage : appPages ) {
                String appPageName = appPage.getAlias();
                if (defaultAppPageName == null) {
                    defaultAppPageName = appPageName;
                }
                String appPageLabel = appPage.getLabel();
                
                if (!RootModelImpl.sConfig.isDomino()) {
                    // Example: with a default form f1 and a default page home, the alias ends as
                    // appPage:home, since pages are handled after forms.
                    if (appPage.isDefault()) {
                        defaultLaunchAlias = "appPage:" + appPageName;
                    }
                }

                link = AtomUtilities.getNewFactory().newLink();
                link.setHref( appHref + "/main/index.html#" + appPageName );
                link.setTitle( appPageLabel );
                link.setRel( "appPage" );
                pEntryMap.add( "link", link );
            }
        }

        // Running applications are titled by name, all others by label.
        if( pApp instanceof IRunningApplication ) {
            pEntryMap.putSingle( "title", pApp.getName() );
        } else {
            pEntryMap.putSingle( "title", pApp.getLabel() );
        }

        Collection<IGroup> designGroups = pApp.getDesignGroups();

        for( IGroup designGroup : designGroups ) {
            String id = null;
            if( designGroup.getGroupType() < 0 ) {
                id = "group:" + designGroup.getExternalGroupId();
            }

            // Group authors are stored as a three-element array of name, null email and id rather
            // than as a Person.
            pEntryMap.add( "author", new String[] { designGroup.getGroupName(), null, id } );
        }

        Collection<IUser> designUsers = pApp.getDesignUsers();
        for( IUser designUser : designUsers ) {
            // User authors are Person objects so they can carry the isVisitor extension, which is
            // true or false for the user's own org id.
            Person person = AtomUtilities.getNewFactory().newAuthor();

            person.setName( designUser.getDisplayName() );
            person.setEmail( designUser.getEmail() );

            if( designUser.getExternalId() != null ) {
                person.setUri( "person:" + designUser.getExternalId() );
            }
            person.addSimpleExtension( VISITOR_QNAME, designUser.isVisitor( designUser.getOrg().getOrgId() ) ? "true" : "false");

            pEntryMap.add( "author", person );
        }

        // updated is stored as the raw value from getUpdated, unlike the date extensions below,
        // which are formatted strings.
        pEntryMap.putSingle( "updated", pApp.getUpdated() );
        pEntryMap.putSingle( "summary", pApp.getDescription() );

        pEntryMap.add( "extension", new AtomExtension( NAME_QNAME, pApp.getName() ) );
        pEntryMap.add( "extension", new AtomExtension( ORGID_QNAME, String.valueOf( pApp.getOrg().getOrgId() ) ) );
        pEntryMap.add( "extension", new AtomExtension( STATUS_QNAME, pApp.getStatus() ) );

        // Start, stop and created dates are added only when present.
        if( pApp.getDeploySettings().getStartDate() != null ) {
            pEntryMap.add( "extension", new AtomExtension( START_DATE_QNAME, formatDate( pApp.getDeploySettings()
                                                                                                     .getStartDate() ) ) );
        }

        if( pApp.getDeploySettings().getStopDate() != null ) {
            pEntryMap.add( "extension", new AtomExtension( STOP_DATE_QNAME, formatDate( pApp.getDeploySettings()
                                                                                                   .getStopDate() ) ) );
        }

        if( pApp.getCreated() != null ) {
            pEntryMap.add( "extension", new AtomExtension( CREATED_QNAME, formatDate( pApp.getCreated() ) ) );
        }

        // The count extension is always the string 0.
        pEntryMap.add("extension", new AtomExtension(COUNT_QNAME, "0"));

        pEntryMap.add("extension", new AtomExtension(TAG_QNAME, pApp.getTags()));
        
        // In isDomino mode the alias from forms and pages is replaced by the deployed default
        // launch id; a null alias from either path is written as an empty string.
        if (RootModelImpl.sConfig.isDomino()) {
            defaultLaunchAlias = pApp.getDeployedDefaultLaunchId();
        }
        
        pEntryMap.add("extension", new AtomExtension(DEFAULT_LAUNCH_QNAME, defaultLaunchAlias == null ? "" : defaultLaunchAlias));
    }

}
