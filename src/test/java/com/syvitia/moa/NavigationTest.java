/*
 * Robolectric tests of Navigation, the WebView page that Home opens with a nav extra naming one
 * function. openNav logs in and builds Navigation from the intent Login started, with the nav
 * extra added. Robolectric's WebView only records what it is asked to load, so fetch reads the
 * page over HTTP with the WebView's cookies. clickFirstItem takes the first item's head.loadurl
 * call out of the list HTML and invokes it on the JavaScript interface, as the page would. The
 * tests cover list URLs, detail pages, paired tabs, posting, back and logout, downloads and load
 * errors.
 */
package com.syvitia.moa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class NavigationTest extends OfficeTest {

	/** 像Home一样带着"nav"打开Navigation */
	static Navigation openNav(String nav) {
		Login login = login(host, "zhangsan", "123456");
		Navigation navigation = Robolectric.buildActivity(Navigation.class, next(login).putExtra("nav", nav)).setup().get();
		idle();
		return navigation;
	}

	static ShadowWebView web(Navigation nav) {
		return shadowOf(nav.oapage);
	}

	/** 以WebView的cookie取页面, 返回内容; 非200时失败 */
	static String fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The page server answers 403 without a serverid cookie, so the 200 check also proves that
		// Navigation put that cookie into CookieManager for the URL.
		conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** 像页面那样: 点列表中第一项, 调head.loadurl(路径)与head.fromList() */
	static void clickFirstItem(Navigation nav) throws IOException {
		Matcher m = Pattern.compile("head\\.loadurl\\('([^']+)','get',''\\);head\\.fromList\\(\\)")
				.matcher(fetch(web(nav).getLastLoadedUrl()));
		assertTrue(m.find());
		// The object registered under the JavaScript name head is Navigation itself, so the test
		// can call its bridge methods directly.
		Object head = web(nav).getJavascriptInterface("head");
		((Navigation) head).loadurl(m.group(1), "get", "");
		((Navigation) head).fromList();
		idle();
	}

	@Test
	public void eachFunctionLoadsItsListFromTheServer() throws IOException {
		int[] urls = {R.string.URLnotDoReceive, R.string.URLdidReceive, R.string.URLsend, R.string.URLstartApply,
				R.string.URLnotDoApply, R.string.URLnotDoApprove, R.string.URLnotice, R.string.URLfilesList,
				R.string.URLcontacts, R.string.URLnoRead, R.string.URLisRead, R.string.URLmySchedule};
		for (int i = 0; i < NAVS.length; i++) {
			Navigation nav = openNav(NAVS[i]);
			String url = web(nav).getLastLoadedUrl();
			assertEquals("http://" + host + nav.getString(urls[i]), url);
			assertTrue(fetch(url).contains("head.fromList()"));
			assertEquals(NAVS[i], nav.presentFunc);
		}
		Navigation nav = openNav("mySchedule");
		// mySchedule shows its title as two plain texts, and its left tab is hidden.
		assertEquals("我的", nav.txtLeft.getText().toString());
		assertEquals("日程", nav.txtRight.getText().toString());
		assertEquals(View.VISIBLE, nav.txtLeft.getVisibility());
		assertEquals(View.GONE, nav.navLeft.getVisibility());
	}

	@Test
	public void pageCallbacksLoadDetailsAndDial() throws IOException {
		Navigation notice = openNav("notice");
		clickFirstItem(notice);
		// A notice item opens /oa/item/notice/51, switches presentFunc to noticeInfo and titles
		// the page 公告.
		assertEquals("http://" + host + "/oa/item/notice/51", web(notice).getLastLoadedUrl());
		assertEquals("noticeInfo", notice.presentFunc);
		assertEquals("公告", notice.txtLeft.getText().toString());
		assertTrue(fetch(web(notice).getLastLoadedUrl()).contains("元旦放假安排"));

		Navigation send = openNav("send");
		clickFirstItem(send);
		// A send item opens its state page; an apply item opens applyInfo with a trailing /1 and
		// sets presentFunc to applyInfo.
		assertEquals("http://" + host + "/oa/sendState/21", web(send).getLastLoadedUrl());
		assertTrue(fetch(web(send).getLastLoadedUrl()).contains("处理状态"));

		Navigation apply = openNav("notDoApply");
		clickFirstItem(apply);
		assertEquals("http://" + host + "/oa/applyInfo/32/1", web(apply).getLastLoadedUrl());
		assertEquals("applyInfo", apply.presentFunc);
		assertTrue(fetch(web(apply).getLastLoadedUrl()).contains("出差申请"));

		Navigation contacts = openNav("contacts");
		contacts.dial("13800000000");
		// With no activity that handles ACTION_DIAL, dial must start nothing; once the package
		// manager resolves the tel: URI, dial starts that intent.
		assertNull(next(contacts));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(contacts.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL,
				android.net.Uri.parse("tel:13800000000")), dialer);
		contacts.dial("13800000000");
		assertEquals("tel:13800000000", next(contacts).getDataString());
	}

	@Test
	public void pagePostGoesToTheGivenPathOnTheMainThread() throws Exception {
		Navigation nav = openNav("startApply");
		String[] posted = new String[2];
		// This WebView subclass records the postUrl call and whether it ran on the main looper.
		nav.oapage = new WebView(nav) {
			@Override
			public void postUrl(String url, byte[] data) {
				posted[0] = url;
				posted[1] = new String(data) + (Looper.myLooper() == Looper.getMainLooper());
			}
		};
		// JavaScript interface methods are called on a background thread, so loadurl is called
		// from a new thread here; after join, idle runs whatever loadurl posted to the main
		// looper.
		Thread bridge = new Thread(() -> nav.loadurl("/startApply", "post", "title=x"));
		bridge.start();
		bridge.join();
		idle();
		assertEquals("http://" + host + "/oa/startApply", posted[0]);
		// The body must arrive unchanged, and the "true" suffix proves that postUrl ran on the
		// main thread.
		assertEquals("title=xtrue", posted[1]);
	}

	@Test
	public void pairedTabsSwitchAndShowTheCheckedSide() throws IOException {
		Navigation nav = openNav("notDoApply");
		// Clicking the right tab loads the "did" list and gives the right tab the choosed colour
		// and the navcheckedright background, while the left tab turns unchoosed. Clicking left
		// restores the first list and the navcheckedleft background.
		nav.navRight.performClick();
		idle();
		assertEquals("http://" + host + nav.getString(R.string.URLdidApply), web(nav).getLastLoadedUrl());
		assertEquals(nav.getResources().getColor(R.color.choosed), nav.navRight.getCurrentTextColor());
		assertEquals(nav.getResources().getColor(R.color.unchoosed), nav.navLeft.getCurrentTextColor());
		assertEquals(R.drawable.navcheckedright, shadowOf(nav.navRight.getBackground()).getCreatedFromResId());
		nav.navLeft.performClick();
		idle();
		assertEquals("http://" + host + nav.getString(R.string.URLnotDoApply), web(nav).getLastLoadedUrl());
		assertEquals(R.drawable.navcheckedleft, shadowOf(nav.navLeft.getBackground()).getCreatedFromResId());

		Navigation approve = openNav("notDoApprove");
		approve.navRight.performClick();
		idle();
		// Tab switches also change presentFunc, here between notDoApprove and didApprove.
		assertEquals("didApprove", approve.presentFunc);
		approve.navLeft.performClick();
		idle();
		assertEquals("notDoApprove", approve.presentFunc);

		Navigation send = openNav("send");
		clickFirstItem(send);
		// On a send item's state page, the tabs switch between sendState/21 and sendInfo/21/2 for
		// the same item instead of between lists.
		send.navRight.performClick();
		idle();
		assertEquals("http://" + host + "/oa/sendInfo/21/2", web(send).getLastLoadedUrl());
		assertTrue(fetch(web(send).getLastLoadedUrl()).contains("发文详细"));
		send.navLeft.performClick();
		idle();
		assertEquals("http://" + host + "/oa/sendState/21", web(send).getLastLoadedUrl());
	}

	@Test
	public void backGoesFromDetailToListToHomeAndLogoutOpensLogin() throws IOException {
		Navigation nav = openNav("notice");
		clickFirstItem(nav);
		// The on-screen back button returns from a detail to its list. The back key on a list then
		// opens Home and finishes Navigation, and logout opens Login with iset=true, so no auto
		// login follows.
		nav.back.performClick();
		idle();
		assertEquals("notice", nav.presentFunc);
		assertEquals("http://" + host + nav.getString(R.string.URLnotice), web(nav).getLastLoadedUrl());
		assertTrue(nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Home.class.getName(), next(nav).getComponent().getClassName());
		assertTrue(nav.isFinishing());

		Navigation other = openNav("contacts");
		other.logout.performClick();
		Intent it = next(other);
		assertEquals(Login.class.getName(), it.getComponent().getClassName());
		assertEquals("true", it.getStringExtra("iset"));
	}

	@Test
	public void downloadsOpenAViewIntentAndErrorsShowTheErrorPage() throws IOException {
		Navigation nav = openNav("filesList");
		String file = "http://" + host + "/oa/file/61";
		// A download is handed to another app as an ACTION_VIEW intent for the file URL.
		web(nav).getDownloadListener().onDownloadStart(file, "", "attachment", "text/plain", 12);
		Intent view = next(nav);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file, view.getDataString());

		// -2 is WebViewClient.ERROR_HOST_LOOKUP. After a load error, the page must be replaced by
		// the bundled asset error.html, which must exist and not be empty.
		web(nav).getWebViewClient().onReceivedError(nav.oapage, -2, "host lookup", web(nav).getLastLoadedUrl());
		assertEquals("file:///android_asset/error.html", web(nav).getLastLoadedUrl());
		try (InputStream in = nav.getAssets().open("error.html")) {
			assertTrue(in.read() > 0);
		}
	}
}
