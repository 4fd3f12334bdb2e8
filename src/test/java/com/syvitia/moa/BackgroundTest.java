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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundTest extends OfficeTest {

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** 记住用户登录一次, 再像闹钟那样经MsgServiceBootReceiver启动MsgService, 返回其发出的通知数 */
	static int checkMessages(String user, String pwd) {
		Login login = openLogin(null);
		login.rmbPwd.setChecked(true);
		login(login, host, user, pwd);
		Login.staticdomainurl = "";
		Login.serverid = null;

		Application app = RuntimeEnvironment.getApplication();
		MyApp.getInstance().reqSet(app, new Intent(), 2400000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(2400000, alarm.interval);
		alarms().fireAlarm(alarm);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MsgService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MsgService.class, started).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void pendingItemsPostANotificationThatOpensHome() {
		assertEquals(1, checkMessages("zhangsan", "123456"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Home.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nothingPendingPostsNothing() {
		assertEquals(0, checkMessages("wangwu", "111111"));
	}

	@Test
	public void failedLoginPostsNothing() {
		assertEquals(0, checkMessages("zhangsan", "wrong"));
	}

	@Test
	public void bootSetsTheAlarmAndOtherActionsDoNot() {
		Application app = RuntimeEnvironment.getApplication();
		new autoBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(120000, alarms().peekNextScheduledAlarm().interval);
	}
}
