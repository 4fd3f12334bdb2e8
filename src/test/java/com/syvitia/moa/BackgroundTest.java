/*
 * Robolectric tests of the background message check. The path runs from a login that remembers the
 * user, through the repeating alarm set by MyApp.reqSet, to the broadcast that makes
 * MsgServiceBootReceiver start MsgService, and ends in the notifications MsgService posts.
 * checkMessages drives that whole path and returns the notification count, so most tests only
 * choose the user and password. Two more tests check that a server which never answers cannot
 * block startCommand, and that only the boot broadcast schedules the alarm.
 */
package com.syvitia.moa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundTest extends OfficeTest {

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** 记住用户登录一次, 再像闹钟那样经MsgServiceBootReceiver启动MsgService, 返回其发出的通知数 */
	static int checkMessages(String user, String pwd) throws InterruptedException {
		Login login = openLogin(null);
		login.rmbPwd.setChecked(true);
		login(login, host, user, pwd);
		// Clearing the session statics that the login left means MsgService must find the server
		// and user in what the remembered login saved, as it would after a restart.
		Login.staticdomainurl = "";
		Login.serverid = null;

		Application app = RuntimeEnvironment.getApplication();
		MyApp.getInstance().reqSet(app, new Intent(), 2400000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// interval is the ms argument given to reqSet; 2400000 ms is 40 minutes.
		assertEquals(2400000, alarm.interval);
		alarms().fireAlarm(alarm);
		// idle delivers the fired broadcast on the main looper, and the receiver then asks for
		// MsgService to be started.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MsgService.class.getName(), started.getComponent().getClassName());
		// Robolectric records a started service but does not run it, so the test builds MsgService
		// from the captured Intent and calls startCommand itself.
		Robolectric.buildService(MsgService.class, started).create().startCommand(0, 1);
		// Threads whose class name begins with MsgService's name are its nested thread classes;
		// joining them makes the count be read only after the server's answer has been handled.
		for (Thread check : Thread.getAllStackTraces().keySet())
			if (check.getClass().getName().startsWith(MsgService.class.getName()))
				check.join();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void pendingItemsPostANotificationThatOpensHome() throws Exception {
		assertEquals(1, checkMessages("zhangsan", "123456"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Home.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nothingPendingPostsNothing() throws Exception {
		assertEquals(0, checkMessages("wangwu", "111111"));
	}

	@Test
	public void failedLoginPostsNothing() throws Exception {
		assertEquals(0, checkMessages("zhangsan", "wrong"));
	}

	@Test
	public void chineseUserAndPasswordLogIn() throws Exception {
		assertEquals(1, checkMessages("赵六", "六六六"));
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
		// A ServerSocket that is bound but never accepts lets the connection open and then gives
		// no reply. The rows written straight into the database point MsgService at it, and
		// startCommand must return within 5000 ms, so the request cannot run on the calling
		// thread.
		try (ServerSocket silent = new ServerSocket(0)) {
			SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "moa").getWritableDatabase();
			db.execSQL("insert into domain values(1, ?)", new Object[] {"127.0.0.1:" + silent.getLocalPort()});
			db.execSQL("insert into userinfo values(1, 'zhangsan', '123456', 'manual')");
			long start = System.currentTimeMillis();
			Robolectric.buildService(MsgService.class).create().startCommand(0, 1);
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void bootSetsTheAlarmAndOtherActionsDoNot() {
		Application app = RuntimeEnvironment.getApplication();
		// An action other than ACTION_BOOT_COMPLETED, given straight to onReceive, must schedule
		// nothing.
		new autoBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// sendBroadcast reaches only receivers that are registered for the action, so the 120000
		// ms (two minute) alarm proves that a receiver is registered for boot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(120000, alarms().peekNextScheduledAlarm().interval);
	}
}
