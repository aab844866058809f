/*
 * Stand-in for Google Play services' ConnectionResult (stubs/, see the README): only the codes
 * that the app uses.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	/** What the stand-in answers when no com.google.android.gms package is installed. */
	public static final int SERVICE_MISSING = 1;
}
