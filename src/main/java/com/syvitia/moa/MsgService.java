/*
 * Runs a one-off background check each time the service is started. It opens the local "moa"
 * database and reads the saved server domain and the saved user id and password. It then logs in
 * to that server by posting JSON over HTTP, and on success fetches four pending-item counts. If
 * any count is above zero it posts a status-bar notification that opens Home. The steps pass state
 * through instance fields and static fields on Login, so they must run in the order onStartCommand
 * uses: initDB, hasDomain, isRemember, execLogin, getNotDo.
 */
package com.syvitia.moa;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
	
	String autoFlag;
	SQLiteDatabase db;
	DBHelper dbHelper;
	private DefaultHttpClient httpClient;
	private HttpParams httpParameters;
	
	String loginflag;
	String userid = "";	//登录用户名
	String userpwd = "";	//登录密码
	/**
	 * Set to "yes" by reqLogin on an IOException and put back to "no" by execLogin.
	 */
	String nonresponse = "no";//网络无响应
	/**
	 * Becomes "success" in execLogin and is reset to "fail" after each check, so every start must
	 * log in again before counts are fetched.
	 */
	String exceLoginRS = "fail";//登录结果
	boolean isrmb = false;	//该用户是否保存过
	boolean hasdomain = false;	//应用服务器是否设置过
	private int timeoutConnection = 10000;
	private int timeoutSocket = 10000;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);	

	}
	
	/*
	 * 初始化数据库
	 */
	protected void initDB() {
		dbHelper = new DBHelper(this, "moa");
		db =	dbHelper.getWritableDatabase();
		dbHelper.onCreate(db);
	}
	
	/*
	 * 关闭数据库
	 */
	protected void closeDB() {
		// Requires initDB to have run first; execLogin calls this on every path, so the database
		// is already closed when getNotDo runs.
		db.close();
	}
	
	/*
	 * 判断应用服务器是否设置过
	 */
	protected boolean hasDomain() {
		// This local shadows the field; onStartCommand stores the result in the field. Only the
		// first row is read, and an empty table leaves Login.staticdomainurl unchanged.
		boolean hasdomain = false;
		Cursor cursor = db.query("domain", null, null, null, null, null, null);
		if (cursor.moveToNext()) {
			Login.staticdomainurl = cursor.getString(cursor
					.getColumnIndex("domainurl"));
			hasdomain = true;
		}
		cursor.close();
		return hasdomain;
	}

	/*
	 * 判断该用户是否保存过
	 */
	protected boolean isRemember() {
		boolean isrmb = false;
		// Only the first row of "userinfo" fills the userid and userpwd fields; with no rows they
		// keep their earlier values, which start as empty strings.
		Cursor cursor = db.query("userinfo", null, null, null, null, null, null);
		if (cursor.moveToNext()) {
			userid = cursor.getString(cursor.getColumnIndex("userid"));
			userpwd = cursor.getString(cursor.getColumnIndex("userpwd"));
			isrmb = true;
		}
		cursor.close();
		return isrmb;
	}
	
	/**********************手工登录*****************************/
	
	/*
	 * 手工登录的前态判断
	 */
	protected boolean preLogin() {
		// "".equals(x) is false for null, so a null value still reaches the x!=null test and makes
		// the method return false without throwing.
		if(!"".equals(userid) && userid!=null &&
		   !"".equals(userpwd) && userpwd!=null &&
		   !"".equals(Login.staticdomainurl) && Login.staticdomainurl!=null) {
			return true;
		}else {
			return false;
		}
	}
	
	/*
	 * 即时登录请求
	 * 返回flag(String)，用户id(String)
	 */
	protected boolean reqLogin(String tmpuserid, String tmpuserpwd) {
		// The address is always plain http: the saved domain followed by a path taken from string
		// resources.
		String URLogin = "http://"+Login.staticdomainurl+getString(R.string.URLogin);
		HttpPost httpPostRequest = new HttpPost(URLogin);
		JSONObject param = new JSONObject();
        httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		try {
			param.put("id", tmpuserid);
			param.put("pwd", tmpuserpwd);
			//设置编码
			StringEntity se = new StringEntity(param.toString(), "UTF-8");
			//发送JSON数据须指定
			se.setContentType("application/json");
			//设置数据
			httpPostRequest.setEntity(se);
			//实例
			httpClient = new DefaultHttpClient(httpParameters);
			//发送请求、获取请求数据
			HttpResponse httpResponse =httpClient.execute(httpPostRequest);
				String retSrc = EntityUtils.toString(httpResponse.getEntity());
				httpClient.getConnectionManager().shutdown();
				//JSON数据解析
				JSONObject result = new JSONObject(retSrc);

				// Both "flag" and "id" must be present in the reply; a missing key throws
				// JSONException and the method returns false.
				loginflag = (String) result.get("flag");
				Login.serverid = (String) result.get("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			// Only I/O failures mark the server as unresponsive; JSON and encoding errors just
			// return false.
			nonresponse = "yes";
			return false;
		}
		// Reached only after the reply parsed, so loginflag has been set by this call.
		if (loginflag.equals("success")) {
			//登陆后的cookie就在Cookies里。 保存 这次登陆的后的cookie,后面还要用到.
			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				// Each pass overwrites Login.cookie, so only the last cookie is kept; with two
				// cookies in the store, the second one wins.
				for (int i = 0; i < cookies.size(); i++) {
					Login.cookie = cookies.get(i);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * 执行登录方法
	 */
	protected void execLogin() {
		String tmpuserid = userid;
		String tmpuserpwd = userpwd;
		// If the precheck or the network test fails, no request is made and exceLoginRS keeps
		// "fail".
		if (preLogin()) {
			if(MyApp.isNetworkAvailable(getApplicationContext()) == true) {
				if(reqLogin(tmpuserid,tmpuserpwd)) {
					exceLoginRS = "success";
				}else{
					if(nonresponse.equals("yes")) {
						nonresponse = "no";
					}	
				}
			}
		}
		closeDB();
	}
	
	/*
	 * 获取未办信息数量
	 * 接收信数量（int）,发出信数量（int）,申请单数量（int）,审批单数量（int）
	 */
	public int[] getNotDo() {
		// -1 marks a count that was not read. Keys are read in order, so if "sendnum" is missing,
		// entry 0 holds the server value and entries 1 to 3 stay -1.
		int[] notDoNum = {-1,-1,-1,-1};
		String URLnotdonum = "http://"+Login.staticdomainurl+getString(R.string.URLnotdonum);
		HttpPost httpPostRequest = new HttpPost(URLnotdonum);
		JSONObject param = new JSONObject();
        httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		try {
			param.put("serverid", Login.serverid);
			//设置编码
			StringEntity se = new StringEntity(param.toString(), "UTF-8");
			//发送JSON数据须指定
			se.setContentType("application/json");
			//设置数据
			httpPostRequest.setEntity(se);
			//实例
			httpClient = new DefaultHttpClient(httpParameters);
			//发送请求、获取请求数据
			HttpResponse httpResponse =httpClient.execute(httpPostRequest);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			httpClient.getConnectionManager().shutdown();
			//JSON数据解析
			JSONObject result = new JSONObject(retSrc);
			notDoNum[0] = (Integer) result.get("receivenum");
			notDoNum[1] = (Integer) result.get("sendnum");
			notDoNum[2] = (Integer) result.get("applynum");
			notDoNum[3] = (Integer) result.get("approvenum");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return notDoNum;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// 登录与查询会等网络, 放在后台线程, 不占主线程
		new Thread() {
			public void run() {
				initDB();
				hasdomain = hasDomain();
				isrmb = isRemember();
				execLogin();
				if(exceLoginRS.equals("success")) {
					int num[] = getNotDo();
					boolean hasNewMsg = false;
					// A single positive count is enough; {0,0,2,-1} produces a notification, while
					// all -1 after a failure produces none.
					for(int i=0; i<num.length; i++) {
						if(num[i] > 0) {
							hasNewMsg = true;
							break;
						}
					}
					if(hasNewMsg) {
						// 调用系统状态栏服务
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				
						int icon = R.drawable.moa;		//图标
						CharSequence tickerText = "云溪学苑云溪学苑网络办公系统";	//提示状态栏标题
						long when = System.currentTimeMillis();
						Context context = getApplicationContext();
						CharSequence contentTitle = "云溪学苑网络办公系统";
						CharSequence contentText = "您有新消息，请点击查看";
						Intent notificationIntent = new Intent(MsgService.this, Home.class);
						PendingIntent contentIntent = PendingIntent.getActivity(MsgService.this, 0, notificationIntent, 0);
						Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
								.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
						// These flags are added to the already built object: default sound and
						// removal when tapped.
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.sound = Uri.withAppendedPath(
								MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6");
						//最后通知消息
						mNotificationManager.notify(1,notification);
					}
					exceLoginRS = "fail";
				}
			}
		}.start();
		// START_STICKY asks the system to recreate the service after it is killed; each start
		// command launches a new check thread.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
}
