/*
 * Gives a fresh random UUID in its usual 36 character text form, for use as an identifier.
 */
package com.milefen.common;

import java.util.UUID;

public class UID {

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
