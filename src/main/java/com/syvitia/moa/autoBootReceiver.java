/*
 * Reacts to the device boot broadcast by handing the context and intent to the app singleton's
 * reqSet.
 */
package com.syvitia.moa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机自动运行服务
 *
 */
public class autoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        // Any other broadcast action is ignored.
        if (act.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	// The last argument is 2 * 60 * 1000 = 120000, two minutes in milliseconds.
        	MyApp.getInstance().reqSet(context, intent, 2 * 60 * 1000);
        }
    }
}
