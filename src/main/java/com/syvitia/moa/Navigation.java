/*
 * Hosts a WebView that shows server pages for one of several office functions, chosen at launch by
 * the "nav" extra, and keeps a native header in step with the page. Each function method loads its
 * URL through loadurl and then calls headChange. headChange shows either two toggle buttons or two
 * title texts and records the screen name in presentFunc. The back key, the back button, the
 * toggle buttons and page scripts (through the "head" interface) all move between screens using
 * the shared fields presentFunc, preFunc, choosedNav and URL. Loads show a progress dialog through
 * handler message 0, and it is hidden by message 1 once progress reaches 100.
 */
package com.syvitia.moa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.util.EncodingUtils;

public class Navigation extends Activity {
	WebView oapage;
	Button navLeft, navRight, back, logout;
	TextView txtLeft, txtRight;
	Handler handler;
	Runnable headThread;
	/**
	 * presentFunc names the current screen and is set only by headChange. preFunc remembers which
	 * of two lists opened a detail screen. choosedNav holds "left" or "right". URL keeps the last
	 * full address built by the script-facing loadurl, which sendState, sendInfo and applyInfo
	 * read.
	 */
	String port, domain, presentFunc, choosedNav, choosedFunc, preFunc, URL;
	Intent it;
	private String URLnotDoReceive,
			URLdidReceive, URLsend, URLsendState, URLsendInfo, URLstartApply,
			URLnotDoApply, URLdidApply, URLapplyInfo, URLnotDoApprove,
			URLdidApprove, URLnotice, URLfilesList, URLcontacts, URLnoRead,
			URLisRead, URLmySchedule;
	/**
	 * Shown and hidden only through handler messages, so every show or hide runs on the thread
	 * that owns handler.
	 */
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigation);

		MyApp.getInstance().addActivity(this);

		oapage = (WebView) findViewById(R.id.oapage);
		navLeft = (Button) findViewById(R.id.navleft);
		navRight = (Button) findViewById(R.id.navright);
		back = (Button) findViewById(R.id.back);
		logout = (Button) findViewById(R.id.logout);
		txtLeft = (TextView) findViewById(R.id.txtleft);
		txtRight = (TextView) findViewById(R.id.txtright);

		it = this.getIntent();
		// fromHome calls equals on this value, so the "nav" extra must be present.
		choosedFunc = it.getStringExtra("nav");

		// init has to run before fromHome, because it fills the URL fields, sets up the WebView
		// clients and creates pd. The clients refer to handler only when their callbacks fire,
		// which is after handler is assigned below.
		init();

		// Created in onCreate, so it is bound to the main thread's looper, and runnables posted to
		// it touch views on the UI thread. Message 0 shows the dialog, 1 hides it, and any other
		// value is ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:

						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		navLeft.setOnClickListener(new NavListener());
		navRight.setOnClickListener(new NavListener());
		back.setOnClickListener(new BackListener());
		logout.setOnClickListener(new LogoutListener());
		oapage.setDownloadListener(new downLoadListener());

		// This runs last because the function methods post to handler and use pd, and both must
		// exist by then.
		fromHome();
	}

	/**
	 * Returns true once the load is queued, not when the page arrives. When offline it shows a
	 * toast and returns false, and callers then leave the header and presentFunc unchanged. The
	 * dialog message and the load are posted together so that both happen on the UI thread, even
	 * when this is reached from a script callback.
	 */
	public boolean loadurl(final WebView view, final String url) {
		boolean ok = false;
		if (!MyApp.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.noconn,
					Toast.LENGTH_SHORT).show();
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
					view.loadUrl(url);
				}
			});
			ok = true;
		}
		return ok;
	}

	@JavascriptInterface
	public boolean loadurl(String url, String reqType, String data) {
		boolean ok = false;
		System.out.println("--------------供JS调用,载入网页de URl1-------------:"+url);
		if (!MyApp.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.noconn,
					Toast.LENGTH_SHORT).show();
		} else {
			url = "http://" + domain + port + url;
			System.out.println("--------------供JS调用,载入网页de URl2-------------:"+url);
			URL=url;
			if (reqType.equals("get")) {
				System.out.println("-------------------------get方法得到的URL:"+url);
				loadurl(oapage, url);
			} else {
				System.out.println("-------------------------post方法得到的URL:"+url);
				final String posturl = url;
				final byte[] postdata = EncodingUtils.getBytes(data, "BASE64");
				handler.post(new Runnable() {

					@Override
					public void run() {
						oapage.postUrl(posturl, postdata);
					}
				});
			}
			ok = true;
		}
		return ok;
	}

	/**
	 * If no installed activity can handle ACTION_DIAL for the number, nothing happens and no
	 * message is shown.
	 */
	@JavascriptInterface
	public void dial(String callnumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + callnumber));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, 0);
		if (!resInfo.isEmpty())
			this.startActivity(intent);
	}

	/**
	 * Follows the same pattern as loadurl: it checks the network, then posts the dialog message
	 * and the reload to the UI thread.
	 */
	public void reload(final WebView view) {
		if (!MyApp.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.noconn,
					Toast.LENGTH_SHORT).show();
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
					view.reload();
				}
			});
		}
	}

	/**
	 * The fixed list URLs join the domain straight to the resource path. Only the script-facing
	 * loadurl adds the port resource between domain and path.
	 */
	public void init() {
		domain = Login.staticdomainurl;
		port = this.getString(R.string.port);

		URLnotDoReceive = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLnotDoReceive);
		URLdidReceive = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLdidReceive);
		URLsend = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLsend);
		URLsendState = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLsendState);
		URLsendInfo = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLsendInfo);
		URLstartApply = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLstartApply);
		URLnotDoApply = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLnotDoApply);
		URLdidApply = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLdidApply);
		URLapplyInfo = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLapplyInfo);
		URLnotDoApprove = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLnotDoApprove);
		URLdidApprove = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLdidApprove);
		URLnotice = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLnotice);
		URLfilesList = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLfilesList);
		URLcontacts = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLcontacts);
		URLnoRead = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLnoRead);
		URLisRead = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLisRead);
		URLmySchedule = "http://" + Login.staticdomainurl
				+ this.getString(R.string.URLmySchedule);

		// JavaScript must be on for pages to reach this activity through the "head" interface
		// registered below.
		oapage.getSettings().setJavaScriptEnabled(true);
		oapage.getSettings().setCacheMode(32768);
		// page scripts call back into this activity as "head"
		oapage.addJavascriptInterface(this, "head");
		oapage.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		oapage.requestFocusFromTouch();
		oapage.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Replaces the failed page with a bundled asset page, whatever the error code.
				oapage.loadUrl("file:///android_asset/error.html");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		oapage.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress 100 is the only point that sends message 1. A load that never reaches
				// 100 leaves the dialog showing.
				if (progress == 100)
					handler.sendEmptyMessage(1);
				super.onProgressChanged(view, progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setTitle(R.string.prompt).setMessage(message)
						.setPositiveButton(R.string.sure, null);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				result.confirm();
				return true;
			}
		});

		// Runs only when Login holds a cookie. It sets two cookie strings for domain, one built
		// from that cookie's domain and one carrying Login.serverid, and then sync flushes them to
		// the WebView's cookie store.
		Cookie sessionCookie = Login.cookie;
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		if (sessionCookie != null) {
			String cookieString = "domain=" + sessionCookie.getDomain();
			String s = "serverid=" + Login.serverid;
			cookieManager.setCookie(domain, cookieString);
			cookieManager.setCookie(domain, s);
			CookieSyncManager.getInstance().sync();
		}
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(this.getString(R.string.loading));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fromBack();
			ok = true;
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		return ok;
	}

	/**
	 * Maps the launch extra to a list screen. A value not listed here loads nothing and leaves
	 * presentFunc unset.
	 */
	protected void fromHome() {
		if (choosedFunc.equals("notDoReceive"))
			notDoReceive();
		else if (choosedFunc.equals("didReceive"))
			didReceive();
		else if (choosedFunc.equals("send"))
			send();
		else if (choosedFunc.equals("startApply"))
			startApply();
		else if (choosedFunc.equals("notDoApply"))
			notDoApply();
		else if (choosedFunc.equals("notDoApprove"))
			notDoApprove();
		else if (choosedFunc.equals("notice"))
			notice();
		else if (choosedFunc.equals("filesList"))
			filesList();
		else if (choosedFunc.equals("contacts"))
			contacts();
		else if (choosedFunc.equals("noRead"))
			noRead();
		else if (choosedFunc.equals("isRead"))
			isRead();
		else if (choosedFunc.equals("mySchedule"))
			mySchedule();
	}

	/**
	 * Switches between the two tabs of a paired screen. choosedNav is the side that was tapped;
	 * for example, "right" while on notDoApply goes to didApply. Screens not listed ignore the
	 * tap.
	 */
	protected void fromNav() {
		if (choosedNav.equals("right")) {
			if (presentFunc.equals("sendState"))
				sendInfo();
			else if (presentFunc.equals("notDoApply"))
				didApply();
			else if (presentFunc.equals("notDoApprove"))
				didApprove();
		} else if (choosedNav.equals("left")) {
			if (presentFunc.equals("sendInfo"))
				sendState();
			else if (presentFunc.equals("didApply"))
				notDoApply();
			else if (presentFunc.equals("didApprove"))
				notDoApprove();
		}
	}

	/**
	 * Detail screens return to the list that opened them. preFunc picks between the receive lists
	 * and between the read lists. For apply and approve details, choosedNav decides, because
	 * title-only headers never change it, so it still holds the tab that was last shown. Any other
	 * screen, including every list, returns to Home and finishes this activity.
	 */
	protected void fromBack() {
		if (presentFunc.equals("receiveInfo")) {
			if (preFunc.equals("notDoReceive"))
				notDoReceive();
			else if (preFunc.equals("didReceive"))
				didReceive();
		} else if (presentFunc.equals("sendState")
				|| presentFunc.equals("sendInfo")) {
			send();
		} else if (presentFunc.equals("applyInfo")) {
			if (choosedNav.equals("left"))
				notDoApply();
			else if (choosedNav.equals("right"))
				didApply();
		} else if (presentFunc.equals("myApproveInfo")) {
			if (choosedNav.equals("left"))
				notDoApprove();
			else if (choosedNav.equals("right"))
				didApprove();
		} else if (presentFunc.equals("noticeInfo"))
			notice();
		else if (presentFunc.equals("filesInfo"))
			filesList();
		else if (presentFunc.equals("contactsInfo"))
			contacts();
		else if (presentFunc.equals("readInfo")) {
			if (preFunc.equals("noRead"))
				noRead();
			else if (preFunc.equals("isRead"))
				isRead();
		} else {
			Intent it = new Intent();
			it.setClass(this, Home.class);
			startActivity(it);
			finish();
		}
	}

	@JavascriptInterface
	public void fromList() {
		if (presentFunc.equals("notDoReceive")
				|| presentFunc.equals("didReceive"))
			receiveInfo();
		else if (presentFunc.equals("send"))
			sendState();
		else if (presentFunc.equals("notDoApply")
				|| presentFunc.equals("didApply"))
			applyInfo();
		else if (presentFunc.equals("notDoApprove")
				|| presentFunc.equals("didApprove"))
			myApproveInfo();
		else if (presentFunc.equals("notice"))
			noticeInfo();
		else if (presentFunc.equals("filesList"))
			filesInfo();
		else if (presentFunc.equals("contacts"))
			contactsInfo();
		else if (presentFunc.equals("receiveInfo")) {
			if (preFunc.equals("notDoReceive"))
				notDoReceive();
			else
				didReceive();
		} else if (presentFunc.equals("startApply"))
			notDoApply();
		else if (presentFunc.equals("noRead") || presentFunc.equals("isRead"))
			readInfo();
		else if (presentFunc.equals("readInfo")) {
			if (preFunc.equals("noRead"))
				noRead();
			else
				isRead();
		}
	}

	/**
	 * The view changes are posted to handler because this can run on a script thread. presentFunc
	 * is set at once on the calling thread, before the posted header update runs. In toggle mode
	 * navleftchecked decides which side is highlighted and sets choosedNav inside the runnable;
	 * title mode leaves choosedNav untouched.
	 */
	protected void headChange(final boolean navisibility,
			final boolean navleftchecked, final String navleftxt,
			final String navrightxt, final String titleleftxt,
			final String titlerightxt, final String presentFunc) {
		headThread = new Runnable() {

			@Override
			public void run() {
				if (navisibility) {
					navLeft.setText(navleftxt);
					navRight.setText(navrightxt);
					if (navleftchecked) {
						navLeft.setBackgroundResource(R.drawable.navcheckedleft);
						navRight.setBackgroundResource(R.drawable.navright);
						navLeft.setTextColor(getResources().getColor(
								R.color.choosed));
						navRight.setTextColor(getResources().getColor(
								R.color.unchoosed));
						choosedNav = "left";
					} else {
						navLeft.setBackgroundResource(R.drawable.navleft);
						navRight.setBackgroundResource(R.drawable.navcheckedright);
						navLeft.setTextColor(getResources().getColor(
								R.color.unchoosed));
						navRight.setTextColor(getResources().getColor(
								R.color.choosed));
						choosedNav = "right";
					}
					txtLeft.setVisibility(View.GONE);
					txtRight.setVisibility(View.GONE);
					navLeft.setVisibility(View.VISIBLE);
					navRight.setVisibility(View.VISIBLE);
				} else {
					txtLeft.setText(titleleftxt);
					txtRight.setText(titlerightxt);
					navLeft.setVisibility(View.GONE);
					navRight.setVisibility(View.GONE);
					txtLeft.setVisibility(View.VISIBLE);
					txtRight.setVisibility(View.VISIBLE);
				}
			}
		};
		handler.post(headThread);
		this.presentFunc = presentFunc;
	}

	protected void notDoReceive() {
		if (loadurl(oapage, URLnotDoReceive)) {
			// preFunc is set only after a successful load, so a later receiveInfo knows which
			// receive list to return to.
			headChange(false, false, null, null, "待收", "公文", "notDoReceive");
			preFunc = "notDoReceive";
		}
	}

	protected void didReceive() {
		if (loadurl(oapage, URLdidReceive)) {
			headChange(false, false, null, null, "已收", "公文", "didReceive");
			preFunc = "didReceive";
		}
	}

	protected void receiveInfo() {
		headChange(false, false, null, null, "收文", "详细", "receiveInfo");
	}

	protected void send() {
		if (loadurl(oapage, URLsend))
			headChange(false, false, null, null, "已发", "公文", "send");
	}

	protected void sendState() {
		String url = URL;
		System.out.println("发文处理状态URL:"+url);
		String[] urls = url.split("/");
		url = URLsendState + urls[urls.length - 1];
		System.out.println("sendStateUrl():" + url);
		if (loadurl(oapage, url))
			headChange(true, true, "处理状态", "发文详细", null, null, "sendState");
	}

	/**
	 * Uses the same last segment as sendState and appends "/2", so ".../doc/42" gives URLsendInfo
	 * + "42/2", with the right tab checked.
	 */
	protected void sendInfo() {
		String url = URL;
		System.out.println("sendInfoUrl方法传入的URL参数："+url);
		String[] urls = url.split("/");
		url = URLsendInfo + urls[urls.length - 1] + "/2";
		System.out.println("sendInfoUrl():" + url);
		if (loadurl(oapage, url))
			headChange(true, false, "处理状态", "发文详细", null, null, "sendInfo");
	}

	protected void startApply() {
		if (loadurl(oapage, URLstartApply))
			headChange(false, false, null, null, "发起", "申请", "startApply");
	}

	protected void notDoApply() {
		if (loadurl(oapage, URLnotDoApply)) {
			System.out.println("待办申请URL:"+URLnotDoApply);
			headChange(true, true, "待办申请", "已办申请", null, null, "notDoApply");
		}
	}

	protected void didApply() {
		if (loadurl(oapage, URLdidApply))
			headChange(true, false, "待办申请", "已办申请", null, null, "didApply");
	}

	protected void applyInfo() {
		String[] urls = URL.split("/");
		String url = URLapplyInfo + urls[urls.length - 2] + "/1";
		if (loadurl(oapage, url))
			headChange(false, false, null, null, "申请", "信息", "applyInfo");
	}

	protected void notDoApprove() {
		if (loadurl(oapage, URLnotDoApprove))
			headChange(true, true, "未审批", "已审批", null, null, "notDoApprove");
	}

	protected void didApprove() {
		if (loadurl(oapage, URLdidApprove))
			headChange(true, false, "未审批", "已审批", null, null, "didApprove");
	}

	protected void myApproveInfo() {
		// Changes the header only; the detail page is whatever the script already loaded.
		headChange(false, false, null, null, "审批", "信息", "myApproveInfo");
	}

	protected void notice() {
		if (loadurl(oapage, URLnotice))
			headChange(false, false, null, null, "通知", "公告", "notice");
	}

	protected void noticeInfo() {
		headChange(false, false, null, null, "公告", "详细", "noticeInfo");
	}

	protected void filesList() {
		if (loadurl(oapage, URLfilesList))
			headChange(false, false, null, null, "文件", "列表", "filesList");
	}

	protected void filesInfo() {
		headChange(false, false, null, null, "文件", "内容", "filesInfo");
	}

	protected void contacts() {
		if (loadurl(oapage, URLcontacts))
			headChange(false, false, null, null, "联系", "人", "contacts");
	}

	protected void contactsInfo() {
		headChange(false, false, null, null, "联系人", "详细", "contactsInfo");
	}

	protected void noRead() {
		if (loadurl(oapage, URLnoRead)) {
			headChange(false, false, null, null, "待阅", "文件", "noRead");
			preFunc = "noRead";
		}
	}

	protected void readInfo() {
		headChange(false, false, null, null, "文件", "内容", "readInfo");
	}

	protected void isRead() {
		if (loadurl(oapage, URLisRead)) {
			headChange(false, false, null, null, "已阅", "文件", "isRead");
			preFunc = "isRead";
		}
	}

	protected void mySchedule() {
		if (loadurl(oapage, URLmySchedule))
			headChange(false, false, null, null, "我的", "日程", "mySchedule");
	}

	/**
	 * Clicking it does the same as the hardware back key.
	 */
	class BackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			fromBack();
		}
	}

	class LogoutListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			it.putExtra("iset", "true");
			it.setClass(Navigation.this, Login.class);
			startActivity(it);
		}
	}

	/**
	 * The button's tag gives the tapped side. presentNav is the side the current screen already
	 * highlights, and fromNav runs only when the other side is tapped. Tapping the highlighted tab
	 * does nothing.
	 */
	class NavListener implements View.OnClickListener {
		String presentNav;

		@Override
		public void onClick(View v) {
			choosedNav = (String) ((Button) v).getTag();

			if (presentFunc.equals("sendState")
					|| presentFunc.equals("notDoApply")
					|| presentFunc.equals("approveInfo")
					|| presentFunc.equals("notDoApprove")) {
				presentNav = "left";
			} else
				presentNav = "right";

			if (!presentNav.equals(choosedNav))
				fromNav();
		}
	}

	private class downLoadListener implements DownloadListener {

		/**
		 * Hands every download URL to whichever app opens ACTION_VIEW for it, ignoring the MIME
		 * type and length.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	class refreshListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			System.out.println("oapage.getUrl():"+oapage.getUrl());
			reload(oapage);
		}
	}

	@Override
	protected void onStop() {
		pd.dismiss();
		super.onStop();
	}
}
