/*
 * Robolectric tests of Home against the local OfficeServer that OfficeTest starts. They cover the
 * badge buttons that show pending counts, the timeout toast when nothing answers, and the update
 * dialog that the server's android_version triggers. They also cover how the function buttons, the
 * set button and the back key leave the page. Most tests log in first through openHome, which
 * waits until the counts request has finished and its progress dialog has closed.
 */
package com.syvitia.moa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import office.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends OfficeTest {

	@Test
	public void badgesShowTheServersCountsAboveZero() {
		// Counts come from the sample data file for each user; a count of zero hides its badge
		// (GONE) instead of showing 0.
		Home home = openHome(host, "lisi", "654321");
		assertEquals(View.VISIBLE, home.receivenum.getVisibility());
		assertEquals("1", home.receivenum.getText().toString());
		for (Button zero : new Button[] {home.sendnum, home.applynum, home.approvenum, home.wjnum})
			assertEquals(View.GONE, zero.getVisibility());

		Home zhang = openHome(host, "zhangsan", "123456");
		assertEquals("2", zhang.receivenum.getText().toString());
		assertEquals("1", zhang.wjnum.getText().toString());
	}

	@Test
	public void missingAnswerGivesTimeout() {
		// Nothing listens on port 1 of the local host, so the counts request fails. Home is built
		// without Login's intent and relies only on the static server address.
		Login.staticdomainurl = "127.0.0.1:1";
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitFor(() -> !home.pd.isShowing());
		assertEquals(home.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, home.receivenum.getVisibility());
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		Home home = openHome(host, "zhangsan", "123456");
		// With the sample data, the server's version makes Home offer an update; the positive
		// button opens android_url as an ACTION_VIEW intent.
		assertTrue(home.alertDialog.isShowing());
		((AlertDialog) home.alertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = next(home);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8080/moa-1.1.apk", view.getDataString());

		Path data = Files.createTempFile("office", ".txt");
		// A copy of the sample data whose version line reads "version 1.0" starts a second server,
		// and against it Home must not create any dialog (alertDialog stays null).
		Files.write(data, Files.readAllLines(Paths.get("stubs/office/sample.txt")).stream()
				.map(l -> l.startsWith("version") ? "version 1.0" : l).toList());
		HttpServer same = OfficeServer.start(0, data);
		try {
			assertNull(openHome("127.0.0.1:" + same.getAddress().getPort(), "zhangsan", "123456").alertDialog);
		} finally {
			same.stop(0);
		}
	}

	@Test
	public void leavingBeforeTheCountsArriveOffersNoUpdate() throws Exception {
		// The latch holds back the server's answer until after the notice button has been clicked,
		// so the counts arrive only once Home has begun to leave.
		CountDownLatch left = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				left.await();
			} catch (InterruptedException e) {
			}
			byte[] b = "{receivenum:0,sendnum:0,applynum:0,approvenum:0,wjnum:0,android_version:'9.9',android_url:'x'}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		slow.start();
		try {
			Login.staticdomainurl = "127.0.0.1:" + slow.getAddress().getPort();
			Home home = Robolectric.buildActivity(Home.class).setup().get();
			home.notice.performClick();
			left.countDown();
			waitFor(() -> !home.pd.isShowing());
			// The answer names version 9.9, yet because Home was already leaving, no update dialog
			// may be created.
			assertNull(home.alertDialog);
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void functionButtonsOpenNavigation() {
		Home home = openHome(host, "zhangsan", "123456");
		// The ids are in the same order as NAVS, so button i must pass NAVS[i] as the nav extra;
		// Home is finishing once the buttons have opened Navigation.
		int[] ids = {R.id.homenotdoreceive, R.id.homedidreceive, R.id.homesend, R.id.homestartapply, R.id.homemyapply,
				R.id.homemyapprove, R.id.homenoticesub, R.id.homefileslist, R.id.homecontacts, R.id.homenoread,
				R.id.homeisread, R.id.homemyschedule};
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			Intent it = next(home);
			assertEquals(Navigation.class.getName(), it.getComponent().getClassName());
			assertEquals(NAVS[i], it.getStringExtra("nav"));
		}
		assertTrue(home.isFinishing());
	}

	@Test
	public void withoutNetworkHomeStays() {
		Home home = openHome(host, "zhangsan", "123456");
		// With no active network, the click must only toast noconn, start nothing and keep Home
		// open.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.homenoticesub).performClick();
		assertEquals(home.getString(R.string.noconn), ShadowToast.getTextOfLatestToast());
		assertNull(next(home));
		assertFalse(home.isFinishing());
	}

	@Test
	public void setOpensLoginWithoutAutoLogin() {
		Home home = openHome(host, "zhangsan", "123456");
		home.set.performClick();
		Intent it = next(home);
		assertEquals(Login.class.getName(), it.getComponent().getClassName());
		// iset=true is the extra that stops Login from logging in by itself, as
		// autoLoginRunsUnlessOpenedFromSet in LoginTest checks.
		assertEquals("true", it.getStringExtra("iset"));
	}

	@Test
	public void backAsksBeforeExitingEverything() {
		Home home = openHome(host, "zhangsan", "123456");
		// A second open activity, so the test can see that confirming exit finishes more than
		// Home.
		Login set = openLogin(new Intent().putExtra("iset", "true"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.confirmexit), shadowOf(confirm).getMessage().toString());
		// The negative button must leave Home open; the positive one, below, must finish both
		// activities.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(home.isFinishing());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
		assertTrue(set.isFinishing());
	}
}
