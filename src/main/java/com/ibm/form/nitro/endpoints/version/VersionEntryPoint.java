/*
 * Serves a JAX-RS "version" resource that reports three kinds of version: the bundle build
 * version, the version of each known database table group, and the version of each known
 * dependency, each as plain text or JSON. The aggregate methods walk the fixed key maps filled in
 * the constructor and hand each key to the per-item methods, so plain-text, JSON and single-item
 * answers all share one lookup path. The bundle version is read in activate and the collaborators
 * arrive through setters. The version and table methods dereference these without checks, so all
 * of them must be set before requests are served.
 */
package com.ibm.form.nitro.endpoints.version;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.dependency.BasicDependencyService;
import com.ibm.form.platform.service.db.management.DatabaseInfo;
import com.ibm.form.platform.service.db.management.DatabaseProductInfo;
import com.ibm.form.platform.service.db.management.TableManager;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.JSONValueBuilder;
import com.ibm.json.saj.SajException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * <p>Entry point to get runtime versions (build, database, dependencies)
 **/
@Path("version")
public class VersionEntryPoint {

	/**
	 * Bundle version, null until activate runs; getVersionAsString needs it set.
	 */
	private Version mVersion;

	/**
	 * Maps the short group key used in URLs and output to the group name passed to the table
	 * manager.
	 */
	private Map<String, String> mTableGroups = new HashMap<String, String>();

	/**
	 * Maps the short dependency key to the name looked up in the dependency service's map.
	 */
	private Map<String, String> mDependencyGroups;

	private DatabaseInfo mDatabaseInfo;

	private TableManager mTableManager;

	private BasicDependencyService mBasicDependencyService;

	private NitroConfig mNitroConfig;

	public void setDatabaseInfo(DatabaseInfo pDatabaseInfo) {
		mDatabaseInfo = pDatabaseInfo;
	}

	public void setTableManager(TableManager pTableManager) {
		mTableManager = pTableManager;
	}

	public void setBasicDependencyService(BasicDependencyService pBasicDependencyService) {
		mBasicDependencyService = pBasicDependencyService;
	}

	public void setNitroConfig(NitroConfig pNitroConfig) {
		mNitroConfig = pNitroConfig;
	}

	/**
	 * Takes the version of the bundle holding this class from the component context.
	 */
	protected void activate(ComponentContext pContext) {
		mVersion = pContext.getBundleContext().getBundle().getVersion();
	}

	/**
	 * Fixes the keys served: only these two table groups and two dependencies are reported, and an
	 * entry added here shows up in every listing and as its own sub-path.
	 */
	public VersionEntryPoint() {
		mTableGroups.put("core", "Nitro Core");
		mTableGroups.put("cmis", "Nitro CMIS");

		mDependencyGroups = new HashMap<String, String>();
		mDependencyGroups.put("database", "nitro.dependency.database");
		mDependencyGroups.put("groovyTemplates", "nitro.dependency.groovy.templates");
	}

	/**
	 * Plain-text form: a build line, then one "key: version" line per table group and per
	 * dependency; HashMap iteration order decides the line order inside each section.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllVersionsAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append("build: ").append(getVersionAsString()).append("\n");
		sb.append(getAllTablesVersionAsString());
		sb.append(getAllDependenciesVersionAsString());
		return sb.toString();
	}

	/**
	 * JSON form with properties build, tables and dependencies, the last two nested objects
	 * written by the same helpers the section-only JSON endpoints use; a builder error becomes a
	 * 500.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONValue getAllVersionsAsJSON() {
		JSONValueBuilder builder = new JSONValueBuilder();
		try {
			builder.beginObject();
			builder.beginProperty("build");
			builder.value(getVersionAsString());
			builder.endProperty();
			builder.beginProperty("tables");
			buildAllTablesVersionAsJSON(builder);
			builder.endProperty();
			builder.beginProperty("dependencies");
			buildAllDependenciesVersionAsJSON(builder);
			builder.endProperty();
			builder.endObject();
		}
		catch (SajException ex) {
			throw new WebApplicationException(ex, Status.INTERNAL_SERVER_ERROR);
		}
		return builder.getValue();
	}

	@GET
	@Path("build")
	@Produces(MediaType.TEXT_PLAIN)
	public String getVersionAsString() {
		// Appends the build stamp only when config is set and the stamp is non-empty, e.g. version
		// 1.2.3 with stamp b42 gives "1.2.3-b42", while an empty stamp gives just "1.2.3".
		if ((mNitroConfig != null) && (mNitroConfig.getBuildStamp() != null)
			&& (mNitroConfig.getBuildStamp().length() > 0)) {
			return mVersion.toString() + "-" + mNitroConfig.getBuildStamp();
		}
		else {
			return mVersion.toString();
		}
	}

	@GET
	@Path("tables")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllTablesVersionAsString() {
		StringBuilder sb = new StringBuilder();
		for (String tableGroup : mTableGroups.keySet()) {
			sb.append(tableGroup).append(": ").append(getTableVersionAsString(tableGroup));
			sb.append("\n");
		}
		return sb.toString();
	}

	@GET
	@Path("tables")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONValue getAllTablesVersionAsJSON() {
		JSONValueBuilder builder = new JSONValueBuilder();
		try {
			buildAllTablesVersionAsJSON(builder);
		}
		catch (SajException ex) {
			throw new WebApplicationException(ex, Status.INTERNAL_SERVER_ERROR);
		}
		return builder.getValue();
	}

	/**
	 * Writes one string property per table group inside an object; the caller owns any surrounding
	 * property, so the aggregate and tables-only endpoints can both use it.
	 */
	private void buildAllTablesVersionAsJSON(JSONValueBuilder pBuilder) throws SajException {
		pBuilder.beginObject();
		for (String tableGroup : mTableGroups.keySet()) {
			pBuilder.beginProperty(tableGroup);
			pBuilder.value(getTableVersionAsString(tableGroup));
			pBuilder.endProperty();
		}
		pBuilder.endObject();
	}

	@GET
	@Path("tables/{groupName}")
	@Produces(MediaType.TEXT_PLAIN)
	public String getTableVersionAsString(@PathParam("groupName") String groupName) {
		boolean exists = false;
		try {
			// Any SQLException is swallowed and leaves exists false, so a database failure reports
			// "n/a" instead of an error.
			exists = mTableManager.checkGroupVersionTableExists(mDatabaseInfo);
		}
		catch (SQLException ex) {
		}
		// The unknown-group check runs after the database probe, so an unknown key still costs one
		// existence query before the 404.
		String tableGroup = mTableGroups.get(groupName);
		if (tableGroup == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		// Only the presence of the group version table is probed; the product info is fetched on
		// every call and passed with the group name to read that group's version.
		if (exists) {
			DatabaseProductInfo productInfo = mTableManager.getDatabaseProductInfo(mDatabaseInfo);
			Version version = mTableManager.getActualGroupVersion(mDatabaseInfo, productInfo, tableGroup);
			return version.toString();
		}
		else {
			return "n/a";
		}
	}

	@GET
	@Path("dependencies")
	@Produces(MediaType.TEXT_PLAIN)
	public String getAllDependenciesVersionAsString() {
		StringBuilder sb = new StringBuilder();
		for (String depName : mDependencyGroups.keySet()) {
			sb.append(depName).append(": ").append(getDependencyVersionAsString(depName));
			sb.append("\n");
		}
		return sb.toString();
	}

	@GET
	@Path("dependencies")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONValue getAllDependenciesVersionAsJSON() {
		JSONValueBuilder builder = new JSONValueBuilder();
		try {
			buildAllDependenciesVersionAsJSON(builder);
		}
		catch (SajException ex) {
			throw new WebApplicationException(ex, Status.INTERNAL_SERVER_ERROR);
		}
		return builder.getValue();
	}

	/**
	 * getDependencyVersionAsString throws 404 when the service has no version for a known key, so
	 * one missing dependency makes this whole object, and the aggregate JSON endpoint, answer 404.
	 */
	private void buildAllDependenciesVersionAsJSON(JSONValueBuilder pBuilder) throws SajException {
		pBuilder.beginObject();
		for (String depName : mDependencyGroups.keySet()) {
			pBuilder.beginProperty(depName);
			pBuilder.value(getDependencyVersionAsString(depName));
			pBuilder.endProperty();
		}
		pBuilder.endObject();
	}

	@GET
	@Path("dependencies/{groupName}")
	@Produces(MediaType.TEXT_PLAIN)
	public String getDependencyVersionAsString(@PathParam("groupName") String groupName) {
		// Two lookups, each a 404 on a miss: the key must be known here, then the mapped name must
		// appear in the service's current dependency map.
		String depName = mDependencyGroups.get(groupName);
		if (depName == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		Map<String, String> dependencies = mBasicDependencyService.getDependencies();
		String depVersion = dependencies.get(depName);
		if (depVersion == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		return depVersion;
	}

}
