/*
 * Robolectric tests of the Login page against the local OfficeServer. They cover its initial
 * views, a successful login that stores serverid and cookie and opens Home, and each failure
 * toast. They also cover what the remember-password and auto-login boxes save for the next
 * opening, and the back key. The login helpers in OfficeTest fill the fields, click submit and
 * wait until an activity is started or the progress dialog closes.
 */
package com.syvitia.moa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends OfficeTest {

	@Test
	public void opensWithItsViewsAndTexts() {
		Login login = openLogin(null);
		assertEquals(login.getString(R.string.logintitle), login.logintitle.getText().toString());
		assertEquals(View.VISIBLE, login.domainurl.getVisibility());
		assertEquals(login.getString(R.string.rememberpwd), login.rmbPwd.getText().toString());
		assertEquals(login.getString(R.string.autologin), login.autoLog.getText().toString());
		assertEquals(login.getString(R.string.login), login.submit.getText().toString());
		assertEquals(login.getString(R.string.copyright), login.copyright.getText().toString());
		assertTrue(login.loginlogo.getDrawable() != null);
	}

	@Test
	public void rightPasswordOpensHome() {
		Login login = login(host, "zhangsan", "123456");
		assertEquals(Home.class.getName(), next(login).getComponent().getClassName());
		// serverid is the id the server returns for the user, not the login name: 1001 for
		// zhangsan and 1004 for 赵六. A Chinese user name and password must reach the server intact.
		assertEquals("1001", Login.serverid);
		assertTrue(Login.cookie != null);
		assertEquals(login.getString(R.string.loginsuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());

		login(host, "赵六", "六六六");
		assertEquals("1004", Login.serverid);
	}

	@Test
	public void failedLoginsSayWhy() throws Exception {
		Login login = login(host, "zhangsan", "wrong");
		assertNull(next(login));
		assertEquals(login.getString(R.string.loginfail), ShadowToast.getTextOfLatestToast());

		// The same page is reused, and each step reads the newest toast: an empty password gives
		// noinput and an empty server gives nodomain.
		login(login, host, "zhangsan", "");
		assertEquals(login.getString(R.string.noinput), ShadowToast.getTextOfLatestToast());
		login(login, "", "zhangsan", "123456");
		assertEquals(login.getString(R.string.nodomain), ShadowToast.getTextOfLatestToast());

		int closed;
		// Binding a ServerSocket and then closing it yields a port that was free a moment ago, so
		// the connection is refused and Login must report timeout.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		login(login, "127.0.0.1:" + closed, "zhangsan", "123456");
		assertEquals(login.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a network, login must stop at the noconn toast, start nothing and leave serverid
		// null.
		shadowOf(cm).setActiveNetworkInfo(null);
		login(login, host, "zhangsan", "123456");
		assertEquals(login.getString(R.string.noconn), ShadowToast.getTextOfLatestToast());
		assertNull(next(login));
		assertNull(Login.serverid);
	}

	@Test
	public void remembersServerAndUserUntilUnticked() {
		Login first = openLogin(null);
		// Checking autoLog also checks rmbPwd, and unchecking rmbPwd unchecks autoLog, because
		// auto login needs a remembered password.
		first.autoLog.setChecked(true);
		assertTrue(first.rmbPwd.isChecked());
		first.rmbPwd.setChecked(false);
		assertFalse(first.autoLog.isChecked());
		first.rmbPwd.setChecked(true);
		// Even a failed login saves the server, user and password while rmbPwd is checked, as the
		// second page shows.
		login(first, host, "zhangsan", "wrong");

		Login second = openLogin(null);
		assertEquals(host, second.domainurl.getText().toString());
		assertEquals("zhangsan", second.id.getText().toString());
		assertEquals("wrong", second.pwd.getText().toString());
		assertTrue(second.rmbPwd.isChecked());
		assertFalse(second.autoLog.isChecked());
		second.rmbPwd.setChecked(false);
		// Logging in again with rmbPwd unticked clears the saved user, but the server address is
		// kept.
		login(second, host, "zhangsan", "wrong");

		Login third = openLogin(null);
		assertEquals(host, third.domainurl.getText().toString());
		assertEquals("", third.id.getText().toString());
		assertFalse(third.rmbPwd.isChecked());
	}

	@Test
	public void autoLoginRunsUnlessOpenedFromSet() {
		Login first = openLogin(null);
		first.autoLog.setChecked(true);
		login(first, host, "zhangsan", "123456");
		assertEquals(Home.class.getName(), next(first).getComponent().getClassName());
		Login.serverid = null;

		// When Login is opened from set, the boxes still show the saved state, but no Home may
		// start even after the looper has run.
		Login set = openLogin(new Intent().putExtra("iset", "true"));
		assertTrue(set.autoLog.isChecked());
		idle();
		assertNull(next(set));

		// When Login is opened normally with auto login saved, it logs in by itself; waitFor is
		// needed because the server's answer arrives later.
		Login auto = openLogin(null);
		waitFor(() -> shadowOf(auto).peekNextStartedActivity() != null);
		assertEquals(Home.class.getName(), next(auto).getComponent().getClassName());
		assertEquals("1001", Login.serverid);
	}

	@Test
	public void backExitsAtOnce() {
		Login login = openLogin(null);
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(login.isFinishing());
	}
}
