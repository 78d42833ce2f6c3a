/*
 * Splits an in-app service id into the application uid and the service name after checking the
 * prefix.
 */
package com.ibm.form.nitro.util.services;

/**
 * Ids of the in-app ("Data Map") services an application defines for itself. Such an id is
 * IN_APP_SERVICE_PREFIX, the uid of the application, '/' and the name of the service, for example
 * "nitro:inapp:6c7d9e2a-1b3f-4d5e-8a9b-0c1d2e3f4a5b/lookup".
 */
public class InAppServiceUtils {

	public static final String IN_APP_SERVICE_PREFIX = "nitro:inapp:";

	/**
	 * The parts of an in-app service id.
	 */
	public static class InAppServiceId {
		public final String mAppUid;
		public final String mServiceName;

		public InAppServiceId(String pAppUid, String pServiceName) {
			mAppUid = pAppUid;
			mServiceName = pServiceName;
		}
	}

	private InAppServiceUtils() {
	}

	/**
	 * @return the parts of the id, or null when pId is not an in-app service id
	 */
	public static InAppServiceId parseInAppServiceId(String pId) {
		if (pId == null || !pId.startsWith(IN_APP_SERVICE_PREFIX)) {
			return null;
		}
		String rest = pId.substring(IN_APP_SERVICE_PREFIX.length());
		int slash = rest.indexOf('/');
		// The split is at the first slash after the prefix, so the uid cannot contain '/' but the
		// name can. An empty uid or name gives null, for example for "nitro:inapp:/x" and
		// "nitro:inapp:app/".
		if (slash <= 0 || slash == rest.length() - 1) {
			return null;
		}
		return new InAppServiceId(rest.substring(0, slash), rest.substring(slash + 1));
	}
}
