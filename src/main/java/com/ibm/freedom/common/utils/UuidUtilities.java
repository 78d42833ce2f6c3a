/*
 * Generates random UUIDs, either as the standard 36-character hyphenated text or as a shorter
 * URL-safe Base64 form; the class keeps no state and cannot be instantiated.
 */
package com.ibm.freedom.common.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Makes unique ids.
 */
public final class UuidUtilities
{
	private UuidUtilities()
	{
	}

	/**
	 * @return a random UUID in its 36 character form
	 */
	public static String getUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * @return a random UUID in 22 URL-safe characters
	 */
	public static String getShortUuid()
	{
		UUID uuid = UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits());
		// The 16 bytes (128 bits) become 22 characters at 6 bits each once the two padding
		// characters are dropped; with padding there would be 24.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
	}
}
