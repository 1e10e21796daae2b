/*
 * Broadcast receiver whose onReceive accepts every broadcast and does nothing with it.
 */
package com.talronia.textenApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverLobbies extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
