// Stand-in for Google Play services' ConnectionResult (not served by any registry reached here):
// only the SUCCESS code that LaunchActivity compares against.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
