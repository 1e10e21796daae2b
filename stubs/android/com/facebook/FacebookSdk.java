// Stand-in for the Facebook SDK (not served by any registry reached here): initialising it does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
