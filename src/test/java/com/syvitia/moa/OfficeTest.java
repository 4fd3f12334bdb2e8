/*
 * Base class for the Robolectric tests. It starts one OfficeServer per test class on a free local
 * port with the sample data, and it clears Login's static session fields before each test. Its
 * helpers open Login and Home and log in the way a user would. Server answers come in on other
 * threads and are handed to the main looper, so waitFor keeps running that looper until a
 * condition holds.
 */
package com.syvitia.moa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import office.OfficeServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 测试基类: 在空闲端口启动办公服务器替身(样例数据), 并像用户一样登录 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfficeTest {
	/** Home的12个功能按钮依次带给Navigation的"nav" */
	static final String[] NAVS = {"notDoReceive", "didReceive", "send", "startApply", "notDoApply", "notDoApprove",
			"notice", "filesList", "contacts", "noRead", "isRead", "mySchedule"};
	static HttpServer server;
	static String host;

	@BeforeClass
	public static void startServer() throws Exception {
		server = OfficeServer.start(0, Paths.get("stubs/office/sample.txt"));
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void resetStatics() {
		// These statics outlive each test's activities, so without this reset one test's server,
		// serverid and cookie would leak into the next.
		Login.staticdomainurl = "";
		Login.serverid = null;
		Login.cookie = null;
	}

	static Login openLogin(Intent intent) {
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	/** 填写服务器、用户名、密码后点登录, 等到有结果(打开下一页或提示) */
	static Login login(String server, String user, String pwd) {
		return login(openLogin(null), server, user, pwd);
	}

	static Login login(Login login, String server, String user, String pwd) {
		login.domainurl.setText(server);
		login.id.setText(user);
		login.pwd.setText(pwd);
		login.submit.performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !login.pd.isShowing());
		return login;
	}

	/** 登录后按Login给的Intent打开Home, 等到未办数量的请求结束 */
	static Home openHome(String server, String user, String pwd) {
		Login login = login(server, user, pwd);
		Home home = Robolectric.buildActivity(Home.class, next(login)).setup().get();
		waitFor(() -> !home.pd.isShowing());
		return home;
	}

	static void waitFor(BooleanSupplier done) {
		// It tries at most 400 times, sleeping 25 ms each time (about 10 seconds), before failing
		// with "timed out". The looper is idled before each check so that posted callbacks have
		// run.
		for (int i = 0; i < 400; i++) {
			idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
