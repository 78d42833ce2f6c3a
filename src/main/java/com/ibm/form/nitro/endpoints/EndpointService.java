/*
 * Keeps a registry of known endpoints grouped by endpoint name and answers three kinds of queries
 * from it. getEndpoint resolves a name and version string to the endpoint with the highest version
 * whose range includes that version, merging ties by priority, and caches the answer, misses
 * included. getEndpointMap builds relative links from a base URI to the highest version of each
 * endpoint under "<context root>/open/<version>/<name>", plus paths from dojo.js and to the server
 * root, and caches the map per base URI. addEndpoint and removeEndpoint clear both caches so that
 * later queries see the change.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.endpoints.IEndpointService;
import com.ibm.form.nitro.service.url.IKnownEndpoint;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.common.utils.URIUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class EndpointService implements IEndpointService
{
  /**
   * Endpoint name to every registered endpoint with that name. Copy-on-write lists let lookups
   * iterate while endpoints are added or removed.
   */
  private final ConcurrentMap<String, Collection<IKnownEndpoint>> mEndpointsByBaseName = new ConcurrentHashMap<String, Collection<IKnownEndpoint>>();

  /**
   * Endpoint name to a map from requested version string to the resolved endpoint, or to
   * sNullEndpoint when nothing matched.
   */
  private final ConcurrentMap<String,ConcurrentMap<String,IKnownEndpoint>> mCachedEndpoints = new ConcurrentHashMap<String,ConcurrentMap<String,IKnownEndpoint>>();

  /**
   * Filled only by calls without a relative prefix; the key is the base URI alone.
   */
  private final ConcurrentMap<URI, Map<String, String>> mCachedEndpointMaps = new ConcurrentHashMap<URI, Map<String, String>>();
  
  private NitroConfig mNitroConfig;
  
  public void setNitroConfig(final NitroConfig pConfig)
  {
    mNitroConfig = pConfig;
  }
  
  public NitroConfig getNitroConfig()
  {
    return mNitroConfig;
  }
  
  /**
   * A sentinel stored for lookups that found nothing, because ConcurrentHashMap cannot hold null
   * values. getEndpoint turns it back into null before returning.
   */
  private static final IKnownEndpoint sNullEndpoint = new IKnownEndpoint() {

    public PageContent resolve(String pPath, boolean bypassCache) {
      return null;
    }

    public VersionRange getEndpointVersionRange() {
      return null;
    }

    public String getEndpointName() {
      return null;
    }

    public Version getEndpointVersion() {
      return null;
    }

    public int getPriority() {
      return 0;
    }
    
  };

  public void addEndpoint(final IKnownEndpoint pEndpoint)
  {
    final String name = pEndpoint.getEndpointName();
    
    Collection<IKnownEndpoint> endpoints = mEndpointsByBaseName.get(name);
    if (endpoints == null)
    {
      final Collection<IKnownEndpoint> newEndpoints = new CopyOnWriteArrayList<IKnownEndpoint>();
      // If another thread stored a list first, putIfAbsent returns that list, so both
      // registrations end up in the same list.
      if ( ((endpoints = mEndpointsByBaseName.putIfAbsent(name, newEndpoints)) == null) )
        endpoints = newEndpoints;      
    }
    
    endpoints.add(pEndpoint);

    // Both caches are derived from the registry, so they are dropped whenever it changes.
    mCachedEndpoints.clear();
    mCachedEndpointMaps.clear();
  }
  
  public void removeEndpoint(final IKnownEndpoint pEndpoint)
  {
    // An unknown name or endpoint leaves the registry as it is, but the caches are still cleared.
    final Collection<IKnownEndpoint> endpoints = mEndpointsByBaseName.get(pEndpoint.getEndpointName());
    
    if ( endpoints != null ) 
      endpoints.remove(pEndpoint);
    
    mCachedEndpoints.clear();
    mCachedEndpointMaps.clear();
  }
  
  public Map<String, String> getEndpointMap(final URI pBaseURI, final String pRelativePrefix)
  {
    // A non-null prefix changes the result, so it skips both reading and writing the cache.
    boolean ignoreCache = pRelativePrefix != null;
    
    Map<String, String> resultMap = mCachedEndpointMaps.get(pBaseURI);
    if ( resultMap != null && !ignoreCache)
    {
      return resultMap;
    }
    resultMap = new HashMap<String, String>();
    
    Map<String, URI> nonDojoEndpoints = new HashMap<String, URI>();
    URI dojoEndpoint = null;
    
    String contextRoot;
    
    Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
    // The context root comes from the configured server URI if one is set, otherwise from the
    // current request's scheme, host, port and context path, and otherwise from the
    // "UpgradeContextRoot" thread-local.
    URI contextRootUri = mNitroConfig.getServerURI();
    
    if (contextRootUri == null) {
      if (request != null) {
        contextRoot = request.getSchemeHostPort() + request.getContextPath();
      } else {
        contextRoot = ThreadLocalStorage.getThreadLocal("UpgradeContextRoot", String.class);
      }
    }
    else {
      contextRoot = contextRootUri.toASCIIString();
      contextRoot = contextRoot.substring(0, contextRoot.length() - 1);
    }
    
    for (Map.Entry<String, Collection<IKnownEndpoint>> pair : mEndpointsByBaseName.entrySet())
    {
      // Determine highest version
      Version highestVersion = new Version(0,0,0);
      for (IKnownEndpoint endpoint : pair.getValue())
      {
        Version version = endpoint.getEndpointVersion();
        if (version.compareTo(highestVersion) > 0)
        {
          highestVersion = version;
        }
      }
      
      // Construct URI from scratch
      StringBuilder sb = new StringBuilder();
      sb.append(contextRoot); 
      sb.append("/open/");
      sb.append(highestVersion.toString());
      sb.append("/");
      sb.append(pair.getKey());
      URI endpointURI;
      try
      {
        endpointURI = new URI(sb.toString());
      }
      catch (URISyntaxException ex)
      {
        throw new ServicesPlatformException(ex);
      }
      // Make relative URI from base
      resultMap.put(pair.getKey(), (pRelativePrefix == null ? "" : pRelativePrefix) + URIUtils.createRelative(pBaseURI, endpointURI).toString());
      
      // Add all endpoints except dojo in order to calculate from Dojo Later
      if ( !pair.getKey().equals("dojo"))
        nonDojoEndpoints.put(pair.getKey(), endpointURI);
      else
      {
        try
        {
          // The dojo link points at the dojo.js file, for example .../open/1.2.0/dojo/dojo.js, so
          // the paths computed from it below are relative to that file's folder.
          dojoEndpoint = new URI(endpointURI.getScheme(), null, endpointURI.getHost(), endpointURI.getPort(),
                            endpointURI.getPath() + "/dojo.js", endpointURI.getQuery(), endpointURI.getFragment());
        }
        catch (URISyntaxException ex)
        {
          throw new ServicesPlatformException(ex);
        }
      }
    }
    // Add relative urls from dojo.js to all other endpoints
    for (Map.Entry<String, URI> pair : nonDojoEndpoints.entrySet())
    {
      // The key upper-cases the first letter of the name, so forms becomes fromDojoToForms.
      resultMap.put("fromDojoTo" + pair.getKey().substring(0, 1).toUpperCase() + pair.getKey().substring(1), URIUtils.createRelative(dojoEndpoint, pair.getValue()).toString());
    }
    
    //Find Dojo relative path to root of the server
    URI endpointURI;
    try
    {
      endpointURI = new URI(contextRoot); 
    }
    catch (URISyntaxException ex)
    {
      throw new ServicesPlatformException(ex);
    }
    String fromDojoToRootStr = URIUtils.createRelative(dojoEndpoint, endpointURI).toString();
    // The trailing slash is removed, so templates can append "/" plus a path themselves.
    resultMap.put("fromDojoToRoot", ( fromDojoToRootStr.endsWith("/") ? fromDojoToRootStr.substring(0, fromDojoToRootStr.length() - 1) : fromDojoToRootStr ));
   
    //Find  path to root of the server from document base
    String rootStr = (pRelativePrefix == null ? "" : pRelativePrefix) + URIUtils.createRelative(pBaseURI, endpointURI).toString();
    // The "root" entry carries the same prefix as the per-endpoint links, again without a trailing
    // slash.
    resultMap.put("root", ( rootStr.endsWith("/") ? rootStr.substring(0, rootStr.length() - 1) : rootStr ));
    
    if ( !ignoreCache )
    {
      mCachedEndpointMaps.put(pBaseURI, resultMap);
    }
    return resultMap;
  }
  
  public IKnownEndpoint getEndpoint(final String pBase, final String pVersion)
  {
    /*
     * Check the cache first; otherwise look at the endpoints whose version range
     * includes the requested version, keep those with the highest endpoint version
     * (merged in priority order when several tie) and cache the result.
     */
    
    ConcurrentMap<String, IKnownEndpoint> endpointsByVersion = mCachedEndpoints.get(pBase);
    
    IKnownEndpoint endpoint = null;
    // A cached sentinel means an earlier lookup found nothing, so null is returned without
    // scanning again.
    if ( endpointsByVersion != null )
    {
      endpoint = endpointsByVersion.get(pVersion);
      if ( endpoint != null)
      {
        if ( endpoint == sNullEndpoint )
        {
          return null;
        }
        else 
          return endpoint;
      }
    }
    
    final Collection<IKnownEndpoint> endpoints = mEndpointsByBaseName.get(pBase);
    
    if ( endpoints != null )
    {
      // The requested version is parsed as an OSGi version, and each candidate's range is tested
      // against it.
      Version version = new Version(pVersion);
      Version highestVersion = new Version(0, 0, 0);
      // A fixed snapshot, so that indexOf in the comparator sees stable registration positions.
      final List<IKnownEndpoint> order = new ArrayList<IKnownEndpoint>(endpoints);
      // Ordered by ascending priority. Endpoints with equal priority keep the order in which they
      // were registered.
      SortedSet<IKnownEndpoint> sortedOrder = new TreeSet<IKnownEndpoint>(new Comparator<IKnownEndpoint>() {

        public int compare(IKnownEndpoint pObject1, IKnownEndpoint pObject2)
        {
          // Lower priority sorts first. For example, priorities 1 and 5 give -4. Equal priorities
          // fall back to registration order, and an endpoint registered twice collapses into one
          // entry because both copies get the same index.
          int diff = pObject1.getPriority() - pObject2.getPriority();
          if (diff != 0)
            return diff;
          return order.indexOf(pObject1) - order.indexOf(pObject2);
        }
      });
      
      for (IKnownEndpoint testEndpoint : order)
      {
        if (testEndpoint.getEndpointVersionRange().isIncluded(version))
        {
          // A higher version starts a new set, an equal version joins it, and a lower one is
          // ignored. For example, a request for 1.5 against in-range candidates 1.0, 1.2 and 1.2
          // keeps the two 1.2 endpoints.
          int compare = highestVersion.compareTo(testEndpoint.getEndpointVersion());
          
          if (compare < 0) // new higher version
          {
            highestVersion = testEndpoint.getEndpointVersion();
            sortedOrder.clear();
            sortedOrder.add(testEndpoint);
          }
          else if (compare == 0) // Same version - add to ordered endpoints
          {
            sortedOrder.add(testEndpoint);
          }
        }
      }
      
      int size = sortedOrder.size();
      // Several tied endpoints are wrapped together in a MergingEndpoint, in priority order; a
      // single endpoint is returned as is.
      if ( size > 1)
      {
        endpoint = new MergingEndpoint(sortedOrder);
      }
      else if (size == 0)
      {
        endpoint = null;
      }
      else
      {
        endpoint = sortedOrder.first();
      }
    }
    
    if (endpointsByVersion == null)
    {
      final ConcurrentMap<String, IKnownEndpoint> newEndpointsByVersion = new ConcurrentHashMap<String, IKnownEndpoint>();
      // The per-name map is created atomically, so concurrent lookups share one map.
      if ( (  (endpointsByVersion = mCachedEndpoints.putIfAbsent(pBase, newEndpointsByVersion)) == null) )
      {
        endpointsByVersion = newEndpointsByVersion;
      }
    }
    
    // If another thread cached a result first, that stored value is returned instead, so every
    // caller gets the same object.
    IKnownEndpoint resultEndpoint = endpointsByVersion.putIfAbsent(pVersion, (endpoint == null ? sNullEndpoint : endpoint));
    
    if (resultEndpoint == null)
      resultEndpoint = endpoint;
    else if (resultEndpoint == sNullEndpoint)
      resultEndpoint = null;
    
    
    return resultEndpoint;
  }

  /**
   * For each name, picks the endpoint with the highest version above 0.0.0. A name whose endpoints
   * are all 0.0.0, or whose list is empty, contributes null. The result is an unmodifiable view of
   * a hash set, so its order is unspecified.
   */
  public Collection<IKnownEndpoint> getLatestEndpoints()
  {
    Set<IKnownEndpoint> endpoints = new HashSet<IKnownEndpoint>();
    for (Map.Entry<String, Collection<IKnownEndpoint>> pair : mEndpointsByBaseName.entrySet())
    {
      IKnownEndpoint latestEndpoint = null;
      // Determine highest version
      Version highestVersion = new Version(0,0,0);
      for (IKnownEndpoint endpoint : pair.getValue())
      {
        Version version = endpoint.getEndpointVersion();
        if (version.compareTo(highestVersion) > 0)
        {
          highestVersion = version;
          latestEndpoint = endpoint;
        }
      }
      endpoints.add(latestEndpoint);
    }
    return Collections.unmodifiableCollection(endpoints);
  }
}
