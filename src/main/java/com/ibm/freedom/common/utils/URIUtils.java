/*
 * Computes the relative reference from a base URI to a target URI by comparing their raw path
 * segments, and keeps the target's query and fragment.
 */
package com.ibm.freedom.common.utils;

import java.net.URI;
import java.util.Objects;

/**
 * URI helpers.
 */
public final class URIUtils
{
	private URIUtils()
	{
	}

	/**
	 * @see #createRelative(URI, URI)
	 */
	public static URI createRelative(String pBase, String pTarget)
	{
		return createRelative(URI.create(pBase), URI.create(pTarget));
	}

	/**
	 * @return the relative reference that, resolved against pBase, gives pTarget, such as
	 *         "../x/y?q" from /a/b/c to /a/x/y?q; pTarget itself when its scheme or authority
	 *         differ from pBase's
	 */
	public static URI createRelative(URI pBase, URI pTarget)
	{
		if (!Objects.equals(pBase.getScheme(), pTarget.getScheme())
				|| !Objects.equals(pBase.getRawAuthority(), pTarget.getRawAuthority()))
		{
			return pTarget;
		}
		// The -1 limit keeps empty trailing segments, so a path ending in '/' yields an empty last
		// segment.
		String[] base = pBase.getRawPath().split("/", -1);
		String[] target = pTarget.getRawPath().split("/", -1);
		// the last base segment is the document itself; references resolve against its folder
		int baseDirs = base.length - 1;
		int common = 0;
		// Only folder segments are compared; the target's last segment is its file name, and the
		// output loop always writes it.
		while (common < baseDirs && common < target.length - 1 && base[common].equals(target[common]))
		{
			common++;
		}
		StringBuilder path = new StringBuilder();
		// One "../" is added for each base folder past the shared ones: for /a/b/c to /a/x/y, base
		// has three folder segments ("", a, b), common stops at 2, and one "../" comes before
		// "x/y".
		for (int i = common; i < baseDirs; i++)
		{
			path.append("../");
		}
		for (int i = common; i < target.length; i++)
		{
			path.append(target[i]);
			if (i < target.length - 1)
			{
				path.append('/');
			}
		}
		// "./" is put in front when the path is empty or when its first segment contains ':',
		// which a resolver would otherwise read as a scheme.
		if (path.length() == 0 || (path.indexOf(":") >= 0 && path.indexOf(":") < (path.indexOf("/") < 0 ? path.length() : path.indexOf("/"))))
		{
			path.insert(0, "./");
		}
		if (pTarget.getRawQuery() != null)
		{
			path.append('?').append(pTarget.getRawQuery());
		}
		if (pTarget.getRawFragment() != null)
		{
			path.append('#').append(pTarget.getRawFragment());
		}
		return URI.create(path.toString());
	}
}
