/*
 * Exercises the JDBC data store factory against a test database that is reset and rebuilt before
 * every test. Work runs on the factory's connection for the current thread. closeConnection(true)
 * ends it so that later reads see the writes, and closeConnection(false), which tearDown also
 * calls, discards whatever a test left open. The tests also expect lookups to ignore case and a
 * failed insert to leave the open transaction usable.
 */
package com.ibm.form.nitro.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IOrg;
import com.ibm.form.nitro.datastore.model.IUser;

public class JdbcDataStoreFactoryTest
{
	private JdbcDataStoreFactory mFactory;

	@Before
	public void setUp() throws Exception
	{
		mFactory = new JdbcDataStoreFactory();
		// reset(true) drops both schemas and builds the tables again, so counts and lookups start
		// from nothing in every test.
		mFactory.setDatabaseInfo(TestDatabase.reset(true));
	}

	@After
	public void tearDown()
	{
		mFactory.closeConnection(false);
	}

	/**
	 * Builds a user of org "1" with the given login id without storing it; every call gives the
	 * same display name.
	 */
	private IUser user(String pLoginId)
	{
		IUser user = mFactory.createUser();
		user.setOrgId("1");
		user.setLoginId(pLoginId);
		user.setDisplayName("Ann Smith");
		return user;
	}

	@Test
	public void organizationUserAndApplicationRoundTrip()
	{
		IOrg org = mFactory.createOrg();
		org.setOrgId("1");
		org.setOrgValue("org");
		mFactory.getOrgData().createOrg(org);
		IUser user = user("ann");
		mFactory.getUserData().createUser(user);
		IApp app = mFactory.createApplication();
		app.setOrgId("1");
		app.setName("Orders");
		app.setLabel("Orders");
		app.setOwnerId(user.getUserId());
		app.setUpdated(new Timestamp(0));
		mFactory.getApplicationData().createApplication(app);
		mFactory.closeConnection(true);

		// These reads come after the first commit, and the upper-case "ORG" and "ANN" must still
		// find the rows stored in lower case.
		assertEquals("org", mFactory.getOrgData().getOrgByValue("ORG").getOrgValue());
		assertEquals(user.getUserId(), mFactory.getUserData().getUserByLoginId("1", "ANN").getUserId());
		IApp read = mFactory.getApplicationData().getApplicationById("1", app.getUuid());
		assertEquals("Orders", read.getName());
		assertEquals("Ann Smith", read.getAuthorName());
		assertEquals("ann", read.getCreatedBy().getLoginId());
		assertTrue(mFactory.getApplicationData().isApplicationEditable("1", app.getUuid(), user.getUserId()));
		assertFalse(mFactory.getApplicationData().isApplicationEditable("1", app.getUuid(), "someone else"));
		// The first page, with ten rows per page and the search text "%ord%", must hold exactly
		// the one application.
		Iterator<IApp> page = mFactory.getApplicationSearchData().getMyApplicationsASC("1", user.getUserId(), 1, "%ord%", Arrays.asList(),
				mFactory.createApplicationPageResultSetHandler(1, 10));
		assertEquals(app.getUuid(), page.next().getUuid());
		assertFalse(page.hasNext());
		mFactory.closeConnection(true);
	}

	@Test
	public void duplicateKeyFailsWithSqlStateAndTheTransactionGoesOn()
	{
		mFactory.getUserData().createUser(user("bob"));
		try
		{
			mFactory.getUserData().createUser(user("bob"));
			fail();
		}
		catch (RuntimeException e)
		{
			// The second insert fails with SQL state 23505, the standard unique-violation state,
			// carried as the cause of a runtime exception.
			assertEquals("23505", ((SQLException) e.getCause()).getSQLState());
		}
		// The first row is still readable after the failure, so the error neither rolled back nor
		// aborted the open transaction.
		assertNotNull(mFactory.getUserData().getUserByLoginId("1", "bob"));
		mFactory.closeConnection(true);
		assertEquals(1, mFactory.getUserData().countAllUsers("1"));
	}

	@Test
	public void theThreadConnectionSurvivesCloseAndRollsBackOnFailure() throws Exception
	{
		((Connection) mFactory.getConnection()).close();
		// The thread's connection was closed just before this line, yet the factory must still do
		// the work. The rollback below must then discard the attachment, so the lookup returns
		// null.
		IAttachment attachment = mFactory.createAttachment(new byte[] { 1, 2 }, "a.txt", "text/plain", "app", null);
		mFactory.getAttachmentData().createAttachment(attachment);
		assertNotNull(attachment.getUuid());
		assertEquals(attachment.getUuid(), mFactory.getAttachmentData().getUuidById(attachment.getId()));
		mFactory.closeConnection(false);
		assertNull(mFactory.getAttachmentData().getAttachmentByUuid(null, "app", attachment.getUuid()));
	}
}
