/*
 * Starts MsgService with an explicit intent on every broadcast it receives, without checking the
 * action.
 */
package com.syvitia.moa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MsgServiceBootReceiver extends BroadcastReceiver {  
	  
    @Override  
    public void onReceive(Context context, Intent intent) {  
    	Intent myIntent = new Intent(context, MsgService.class);
    	context.startService(myIntent);

    }  
}
