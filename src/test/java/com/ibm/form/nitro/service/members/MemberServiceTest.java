/*
 * Wires a SimpleMemberManager into a MemberManagerProvider and that into MemberService and
 * MemberValidateService, and checks their look-ups against the users file in the program's
 * resources. Before each test the manager is activated through proxies, so no framework is needed.
 * Results are turned into "TYPE displayName" strings so each test compares one list.
 */
package com.ibm.form.nitro.service.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.validate.members.MemberValidateService;
import com.ibm.form.platform.service.dispatcher.SimpleMemberManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The member look-ups of the REST services, answered from the users file that the settings name,
 * through the member manager provider as the components join them.
 */
public class MemberServiceTest
{
	private final MemberManagerProvider mProvider = new MemberManagerProvider();

	private final MemberService mService = new MemberService();

	/** An editor, whom the look-ups always allow. */
	private final IUser mEditor = (IUser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IUser.class },
			(pProxy, pMethod, pArgs) -> true);

	@Before
	public void setUp() throws Exception
	{
		// Any call whose first argument is nitro.users.file answers with the users file path;
		// every other call answers null.
		final BundleContext bundle = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
				(pProxy, pMethod, pArgs) -> "nitro.users.file".equals(pArgs[0]) ? "src/main/resources/users.properties" : null);
		SimpleMemberManager manager = new SimpleMemberManager();
		// Every call on the component context returns the bundle context proxy, so the users file
		// path is the only setting the manager can find.
		manager.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class },
				(pProxy, pMethod, pArgs) -> bundle));
		// The provider gets its manager before the service gets the provider.
		mProvider.setMemberManager(manager);
		mService.setMemberManagerProvider(mProvider);
	}

	private static String describe(ExternalResultSet<?> pResults)
	{
		List<String> members = new ArrayList<String>();
		for (Object member : pResults.getResults())
		{
			// The result set is typed with a wildcard, so each member is cast to IExternalMember
			// to read its type and display name.
			members.add(((IExternalMember) member).getType() + " " + ((IExternalMember) member).getProperty(IExternalMemberProperty.displayName));
		}
		return members.toString();
	}

	@Test
	public void usersAreFoundByAnyPropertyIgnoringCaseSortedAndLimited()
	{
		// "LOCALHOST" matches the users' addresses despite case, and the limit "2", passed as a
		// string, keeps the first two of the sorted matches.
		assertEquals("[USER Administrator, USER Designer]", describe(mService.queryUsers("LOCALHOST", "2", Locale.ENGLISH, mEditor)));
	}

	@Test
	public void usersAndGroupsAreFoundTogether()
	{
		// With a limit of 60 nothing is cut; groups come before users in the result.
		assertEquals("[GROUP admin, GROUP AdministrativeUsers, USER Administrator]",
				describe(mService.queryAll("admin", "60", Locale.ENGLISH, mEditor)));
	}

	@Test
	public void membersAreValidatedByLoginEmailOrGroupName()
	{
		MemberValidateService validate = new MemberValidateService();
		validate.setMemberManagerProvider(mProvider);
		// Validation matches the email despite case, the login "Admin" finds Administrator, and an
		// unknown name gives null rather than an exception.
		assertEquals("Designer", validate.validateUser("DESIGNER@localhost").getProperty(IExternalMemberProperty.displayName));
		assertEquals("Administrator", validate.validateUser("Admin").getProperty(IExternalMemberProperty.displayName));
		assertNull(validate.validateUser("nobody"));
		assertEquals("EditApplicationsUsers", validate.validateGroup("EditApplicationsUsers").getProperty(IExternalMemberProperty.displayName));
		assertNull(validate.validateGroup("nogroup"));
	}
}
