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
        String ACTIONNAME = "android.intent.action.BOOT_COMPLETED"; 
        String act = intent.getAction();
        // Only the boot-completed broadcast reaches reqSet; any other action is ignored.
        if (act.equals(ACTIONNAME)) {
        	// 2 * 60 * 1000 = 120000, passed to reqSet.
        	int minuts = 2 * 60 * 1000;
        	MyApp myapp = MyApp.getInstance();
        	myapp.reqSet(context, intent, minuts);
        }
    }
}
