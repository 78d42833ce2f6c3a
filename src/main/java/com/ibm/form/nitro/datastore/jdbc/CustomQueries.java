/*
 * Handles data access that does not fit the statement-per-method model. It streams record roles
 * into a caller's context, lists in-use attachments with their on-disk folder, reads attachment
 * content from the file system and rebuilds the per-application statistics rows. Each method wraps
 * the connection from the factory in a JdbcData and queries it directly. The statement text comes
 * from DaoHandler.sql where a dao.sql entry exists and is written inline otherwise. Rows come back
 * keyed by lower-case column label, which the row.get lookups here rely on, and Entity calls
 * fileContent when an attachment's content is null.
 */
package com.ibm.form.nitro.datastore.jdbc;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IRoleSelectContext;
import com.ibm.form.nitro.datastore.model.IRoleSelectContext.RoleMemberType;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;

/**
 * The data access methods that a dao.sql statement and its return type alone cannot carry out (see
 * DaoHandler): the record roles streamed into a role select context, the in-use attachments with
 * the file-system path of those that store none, and the statistics of applications, which count
 * the rows of each form's record table.
 */
public class CustomQueries
{
	private final JdbcDataStoreFactory mFactory;

	CustomQueries(JdbcDataStoreFactory pFactory)
	{
		mFactory = pFactory;
	}

	/**
	 * A new wrapper on every call; it holds only the connection that the factory returns.
	 */
	private JdbcData data()
	{
		return new JdbcData(mFactory.getSqlConnection());
	}

	public void getRecordUserRoles(String pAppId, String pFormId, IRoleSelectContext pContext) throws SQLException, FreedomException
	{
		addRecordRoles(DaoHandler.sql("IRecordUserRoleData.getRecordUserRoles"), pAppId, pFormId, pContext, RoleMemberType.userId);
	}

	public void getRecordGroupRoles(String pAppId, String pFormId, IRoleSelectContext pContext) throws SQLException, FreedomException
	{
		addRecordRoles(DaoHandler.sql("IRecordGroupRoleData.getRecordGroupRoles"), pAppId, pFormId, pContext, RoleMemberType.groupId);
	}

	private void addRecordRoles(String pSql, String pAppId, String pFormId, IRoleSelectContext pContext, RoleMemberType pType) throws FreedomException
	{
		// Both role queries take the app id and the form id as their first two parameters, in that
		// order.
		for (Map<String, Object> row : data().query(pSql, new Object[] { pAppId, pFormId }))
		{
			pContext.addResult((String) row.get("record_id"), (String) row.get("role_id"), (String) row.get("member_id"), pType);
		}
	}

	/**
	 * The in-use attachments of an application, without their content. One whose path is not
	 * stored has its content on the file system in the attachment directory of the settings, in a
	 * folder of its org and application.
	 */
	public Iterator<IAttachment> listReducedInUseAttachmentsByAppId(String pOrgId, String pAppId)
	{
		// The dao.sql text names its arguments :1 and :2 for DaoHandler; running it straight on
		// JdbcData needs plain ? placeholders instead.
		String sql = DaoHandler.sql("IAttachmentData.listReducedInUseAttachmentsByAppId").replace(":1", "?").replace(":2", "?");
		List<IAttachment> attachments = new ArrayList<IAttachment>();
		for (Map<String, Object> row : data().query(sql, new Object[] { pOrgId, pAppId }))
		{
			// computeIfAbsent also fills in a key mapped to null, so a row whose stored path is
			// null gets <attachment directory>/<org>/<app>; the entity then holds it under the key
			// filesystempath.
			row.computeIfAbsent("file_system_path", k -> new File(new File(RootModelImpl.sConfig.getAttachmentDirectory(), pOrgId), pAppId).getPath());
			attachments.add(Entity.create(IAttachment.class, mFactory, row));
		}
		return attachments.iterator();
	}

	/**
	 * The content of an attachment (its values) that the database holds none of: the file named by
	 * its uuid in the folder its row names, or else in the folder of its org and application in the
	 * attachment directory of the settings, where the migration to the file system writes it.
	 * Null when there is no such file.
	 */
	static byte[] fileContent(Map<String, Object> pValues)
	{
		Object uuid = pValues.get("uuid");
		Object folder = pValues.get("filesystempath");
		// The keys here are entity keys, lower case and without underscores, because Entity passes
		// its own values map. With no settings the directory is empty, and no fallback folder is
		// built.
		String directory = RootModelImpl.sConfig == null ? "" : RootModelImpl.sConfig.getAttachmentDirectory();
		if (folder == null && !directory.isEmpty() && pValues.get("orgid") != null && pValues.get("applicationid") != null)
		{
			folder = new File(new File(directory, pValues.get("orgid").toString()), pValues.get("applicationid").toString());
		}
		// Without a folder or a uuid the file name is unknown, so there is no content.
		if (folder == null || uuid == null)
		{
			return null;
		}
		File file = new File(folder.toString(), uuid.toString());
		try
		{
			// A missing file or a directory gives null, and a read failure is thrown unchecked.
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		catch (IOException e)
		{
			throw new ServicesPlatformException(e);
		}
	}

	public void updateAllAppStats()
	{
		for (Map<String, Object> app : data().query("SELECT ORG_ID, UUID FROM FREEDOM.APPLICATIONS", new Object[0]))
		{
			updateStatsForApp((String) app.get("org_id"), (String) app.get("uuid"));
		}
	}

	/**
	 * Replaces the statistics rows of an application: one a form, with the counts of its record
	 * table and in-use attachments, or one without form when the application has none.
	 */
	public void updateStatsForApp(String pOrgId, String pAppId)
	{
		JdbcData data = data();
		// Old rows are deleted first, so repeated runs replace the statistics rather than add to
		// them.
		data.update("DELETE FROM FREEDOM.APP_STATS WHERE ORG_ID = ? AND APP_UID = ?", pOrgId, pAppId);
		List<Map<String, Object>> forms = data.query("SELECT FORM_ID, ALIAS, LABEL FROM FREEDOM.FORMS WHERE APP_ID = ? ORDER BY FORM_ORDER", new Object[] { pAppId });
		String insert = DaoHandler.sql("IAppStatsData.insert");
		if (forms.isEmpty())
		{
			// The insert parameters are form id, alias, label, table, record count, latest
			// creation, latest update, attachment count, attachment bytes, org and app. An
			// application without forms still gets one row of zeros.
			data.update(insert, new Object[] { null, null, null, null, 0L, null, null, 0L, 0L, pOrgId, pAppId });
		}
		for (Map<String, Object> form : forms)
		{
			String formId = (String) form.get("form_id");
			// The table name is the form id's hex digits read as one number and written in base
			// 32. A form id that is all zeros except a final 20 gives 32, written "10", so the
			// table is APP_DATA."10".
			String table = "APP_DATA.\"" + new BigInteger(formId.replaceAll("-", ""), 16).toString(32).toUpperCase() + "\"";
			Object[] records = { 0L, null, null };
			// substring(10, length - 1) strips the 10 characters of APP_DATA." and the closing
			// quote, leaving the bare name. A form without a table keeps the counts 0, null, null.
			if (!data.query("SELECT 1 FROM information_schema.tables WHERE table_schema = 'app_data' AND table_name = ?",
					new Object[] { table.substring(10, table.length() - 1) }).isEmpty())
			{
				Map<String, Object> row = data.query("SELECT COUNT(*) AS N, MAX(CREATION_TIME) AS C, MAX(UPDATED) AS U FROM " + table, new Object[0]).get(0);
				records = new Object[] { row.get("n"), row.get("c"), row.get("u") };
			}
			// COALESCE makes the byte total 0 rather than null when no attachment matches, so the
			// longValue call below always gets a number.
			Map<String, Object> attachments = data.query("SELECT COUNT(*) AS C, COALESCE(SUM(OCTET_LENGTH(CONTENT)), 0) AS S FROM FREEDOM.ATTACHMENTS"
					+ " WHERE APPLICATION_ID = ? AND FORM_ID = ? AND IN_USE = 1", new Object[] { pAppId, formId }).get(0);
			data.update(insert, new Object[] { formId, form.get("alias"), form.get("label"), table, records[0], records[1], records[2], attachments.get("c"),
					((Number) attachments.get("s")).longValue(), pOrgId, pAppId });
		}
	}
}
