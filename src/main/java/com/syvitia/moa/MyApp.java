/*
 * A single process-wide object that keeps every Activity passed to addActivity so that exit() can
 * finish them all together. It also offers a static network check and a repeating alarm that
 * broadcasts to MsgServiceBootReceiver. Only exit() empties the list.
 */
package com.syvitia.moa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * 全局: 保存打开的Activity以便一起退出, 检查网络, 设置定时查询新消息
 */
public class MyApp {
	private static MyApp instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static synchronized MyApp getInstance() {
		if (instance == null)
			instance = new MyApp();
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	//关闭所有打开的Activity
	public void exit() {
		for (Activity activity : activityList)
			activity.finish();
		// Clearing after finishing drops the references, so a later exit() does not finish the
		// same activities again.
		activityList.clear();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//每隔ms毫秒由MsgServiceBootReceiver启动MsgService查询新消息
	public void reqSet(Context context, Intent intent, int ms) {
		Intent it = new Intent(context, MsgServiceBootReceiver.class);
		// Request code 0 and flags 0 give an equal PendingIntent on every call, so AlarmManager
		// replaces the earlier alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, it, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first broadcast is due at once and then repeats every ms milliseconds; RTC_WAKEUP
		// wakes the device to deliver it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ms, sender);
	}
}
