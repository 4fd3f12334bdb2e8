/*
 * Login screen that restores a saved server domain and saved credentials from a local SQLite
 * database, can log in automatically, and opens Home on success. execLogin reads the form and
 * preLogin validates it, saving the remember and auto-login choices and the domain. A worker
 * thread then calls reqLogin for the HTTP login and reports back through the handler. The
 * handler's message codes are either control codes 0–3 or string resource ids shown as toasts. The
 * static staticdomainurl, serverid and cookie are set here for other screens to read. onCreate
 * must run initDB and initView before the lookups, because those fill the views.
 */
package com.syvitia.moa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class Login extends Activity {
	Button submit;
	Button exit;
	Button reset;
	EditText domainurl;
	EditText id;
	EditText pwd;
	CheckBox rmbPwd;
	CheckBox autoLog;
    DBHelper dbHelper;
    SQLiteDatabase db;
    String userid="";
    String userpwd="";
    String autoFlag;
    
    ProgressDialog pd;
    /**
     * Host for every request URL, Home's included, so it must be set before Home loads.
     */
    public static String staticdomainurl="";
    String loginflag;
    TextView logintitle;
    ImageView loginlogo ;
    TextView copyright ;
    /**
     * Id taken from the login response; Home sends it in its own requests.
     */
    public static String serverid;
    
	/**
	 * reqLogin sets this to "yes" on an IOException so execLogin can tell a timeout from a
	 * rejected login. execLogin resets it after reporting.
	 */
	String nonresponse="no";
    /**
     * These record whether a userinfo row and a domain row already exist, so preLogin can choose
     * update or insert for the fixed id 1.
     */
    boolean isrmb=false;
    boolean hasdomain=false;
    
    private int timeoutConnection = 10000;
    private int timeoutSocket = 10000;
    /**
     * Holds the last cookie from a successful login's cookie store.
     */
    public  static Cookie cookie;
    private DefaultHttpClient httpClient;
    private HttpParams httpParameters;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        MyApp.getInstance().addActivity(this);

        initDB();
        initView();
        hasdomain=hasDomain();
        isrmb=isRemember();
        boolean autoLoginFlag=isAutoLogin();
        // Auto-login fires only when the saved flag is auto and this launch did not come from
        // Home's settings button carrying iset.
        boolean setFlag=iSet();
        MyApp.getInstance().reqSet(this,getIntent(),2400000);
        if(autoLoginFlag&&!setFlag){
        	execLogin();
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void initView(){
    	loginlogo=(ImageView)findViewById(R.id.loginlogo);
    	logintitle=(TextView)findViewById(R.id.logintitle);
    	copyright=(TextView)findViewById(R.id.copyright);

		submit=(Button)findViewById(R.id.btlogin);
		domainurl=(EditText)findViewById(R.id.domainurl);
		id=(EditText)findViewById(R.id.loginid);
		pwd=(EditText)findViewById(R.id.loginpwd);
		rmbPwd=(CheckBox)findViewById(R.id.loginrmbpwd);
		autoLog=(CheckBox)findViewById(R.id.loginautologin);
		submit.setOnClickListener(new submitOnClickListener());
		rmbPwd.setOnCheckedChangeListener(new rmbPwdCHK());
		autoLog.setOnCheckedChangeListener(new autoLoginCHK());
		
		pd=new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在登录,请稍后");
    }
	
	/**
	 * Calls dbHelper.onCreate directly on every start, not only when the database is first
	 * created.
	 */
	protected void initDB(){
		dbHelper = new DBHelper(this,"moa");
        //得到一个可写的SQLiteDatabase对象  
        db = dbHelper.getWritableDatabase();
		dbHelper.onCreate(db);
    }

	protected void closeDB(){
		db.close();
	}
	
    /**
     * Only the first domain row is read; if one exists it becomes staticdomainurl and fills the
     * field.
     */
    protected boolean hasDomain(){
		Cursor cursor = db.query("domain", null,null, null, null,null, null);
		if(cursor.moveToNext()){
			staticdomainurl=cursor.getString(cursor.getColumnIndex("domainurl"));
			domainurl.setText(staticdomainurl);
			cursor.close();
			return true;
		}
		else{
			cursor.close();
			return false;
		}
	}

   	/**
   	 * The first userinfo row, if any, fills the id and password fields and ticks remember.
   	 */
   	protected boolean isRemember(){
   		Cursor cursor = db.query("userinfo", null, null, null, null, null,null);
   		if(cursor.moveToNext()){
   			userid = cursor.getString(cursor.getColumnIndex("userid"));
   			userpwd = cursor.getString(cursor.getColumnIndex("userpwd"));
   			 id.setText(userid);
   			 pwd.setText(userpwd);
   			 rmbPwd.setChecked(true);
   			 cursor.close();
   			 return true;
   		}
   		else{cursor.close();return false;}
   	}
    	
   	/**
   	 * Checks the first row's autoflag for the exact string auto. Ticking autoLog here also ticks
   	 * rmbPwd through autoLoginCHK.
   	 */
   	protected boolean isAutoLogin(){
   		Cursor cursor = db.query("userinfo", null, null, null, null, null,null);
   		if(cursor.moveToNext()){
   			if(cursor.getString(cursor.getColumnIndex("autoflag")).equals("auto")){
   				autoLog.setChecked(true);
   				cursor.close();
   				return true;
   			}	
   			else{cursor.close();return false;}
   		}
   		else{cursor.close();return false;}
   	}

   	protected boolean iSet(){
   		if(getIntent().getStringExtra("iset")!=null)
   		return true;
   		else return false;
   	}
   	
   	/**
   	 * Runs on the UI thread before any network work. An empty id or password, or an empty domain
   	 * while the domain field is visible, sends the matching string id, which hides the spinner and
   	 * shows a toast. Otherwise the choices are saved. With remember ticked, row 1 is updated if
   	 * isrmb, else inserted, with autoflag auto or manual; with it unticked, row 1 is deleted. The
   	 * domain row is always written.
   	 */
   	protected boolean preLogin(String tmpuserid,String tmpuserpwd,String tmpstaticdomainurl){
		if("".equals(tmpuserid)||tmpuserid==null||"".equals(tmpuserpwd)||tmpuserpwd==null)
		{
			handler.sendEmptyMessage(R.string.noinput);
			return false;
		}
		if(domainurl.getVisibility()==View.VISIBLE&&("".equals(tmpstaticdomainurl)||tmpstaticdomainurl==null))
		{
			handler.sendEmptyMessage(R.string.nodomain);
			return false;
		}
		ContentValues cv;
		if(rmbPwd.isChecked()){
			cv= new ContentValues();
			cv.put("id","1"); //Sqlite会自动递增id,这里放个标示,以便列更新
			cv.put("userid",tmpuserid);
			cv.put("userpwd", tmpuserpwd);
			if(autoLog.isChecked()){
				cv.put("autoflag", "auto");
			}
			else cv.put("autoflag", "manual");
			if(isrmb){
				db.update("userinfo", cv, "id=?",new String[]{"1"});
			}
			else
			db.insert("userinfo", null, cv);
			isrmb=true;
		}
		else{
			if(isrmb){
				db.delete("userinfo", "id=?", new String[]{"1"});
			}
			isrmb=false;
		}
		
		cv= new ContentValues();
		cv.put("id","1"); //Sqlite会自动递增id,这里放个标示,以便列更新
		cv.put("domainurl",tmpstaticdomainurl);
	
    	// A hidden domain field means the built-in R.string.domain host is used and the typed text
    	// is ignored.
    	if(domainurl.getVisibility()!=View.VISIBLE)
    		staticdomainurl=getString(R.string.domain);
    	else staticdomainurl=tmpstaticdomainurl;
    	cv.put("domainurl", staticdomainurl);
    	if(hasdomain){
    		db.update("domain", cv, "id=?",new String[]{"1"});
    	}
    	else
    	db.insert("domain", null, cv);
    	hasdomain=true;

		return true;
	}

	/**
	 * Posts {"id":…, "pwd":…} as JSON to staticdomainurl plus the login path, with 10-second
	 * timeouts. Success requires the flag to equal "success"; serverid comes from the id key. JSON
	 * and encoding errors return false as a plain failure, while an IOException also sets
	 * nonresponse so the caller reports a timeout.
	 */
	protected boolean reqLogin(String tmpuserid,String tmpuserpwd) {
        String URLogin="http://"+staticdomainurl+getString(R.string.URLogin);
        HttpPost httpPostRequest = new HttpPost(URLogin);
        JSONObject param = new JSONObject();
        httpParameters = new BasicHttpParams();
          HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
          HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
          
        try {
            param.put("id",tmpuserid);
            param.put("pwd",tmpuserpwd);
            StringEntity se = new StringEntity(param.toString(), "UTF-8");
            se.setContentType("application/json");
            httpPostRequest.setEntity(se);
            httpClient = new DefaultHttpClient(httpParameters);
            	HttpResponse httpResponse = httpClient.execute(httpPostRequest);
					String retSrc = EntityUtils.toString(httpResponse.getEntity());
					httpClient.getConnectionManager().shutdown();
					JSONObject result = new JSONObject(retSrc);  
				    loginflag = (String) result.get("flag");  
				    System.out.println("--------------------------loginflag:"+loginflag);
				    serverid=(String) result.get("id");
            
          } catch (JSONException e) {
            e.printStackTrace();
            return false;
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
          } catch (IOException e) {
            e.printStackTrace();
            nonresponse="yes";
            return false;
          }
        if (!loginflag.equals("success"))
        {
            return false;
          }
          else
          {
            // The loop leaves cookie holding the last entry; an empty store keeps the previous
            // cookie.
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if(!cookies.isEmpty())
            {
              for(int i = 0; i < cookies.size(); i++) { 
                 cookie = cookies.get(i);
              }
            }
        	return true;
        }
}

	
	/**
	 * The spinner is shown first; if preLogin fails, its toast message hides the spinner again.
	 * Field text is read here on the UI thread and handed to the worker as finals.
	 */
	protected void execLogin(){	
		handler.sendEmptyMessage(0);
		final String tmpuserid=id.getText().toString();
		final String tmpuserpwd=pwd.getText().toString();
		String tmpstaticdomainurl=domainurl.getText().toString();
		
		if(!preLogin(tmpuserid,tmpuserpwd,tmpstaticdomainurl))
		return;
		
		new Thread(){
		    	public void run(){
		    		
		    		if(!MyApp.isNetworkAvailable(getApplicationContext())){
		    			handler.sendEmptyMessage(R.string.noconn);
		    		}
		    		else{
		    			// The database is closed only on success, so a failed attempt can still
		    			// let preLogin write on the next try.
		    			if (reqLogin(tmpuserid,tmpuserpwd))
		    	        {
		    				handler.sendEmptyMessage(R.string.loginsuccess);
				    		Intent it=new Intent();
				    		it.putExtra("serverid", serverid);
				    		it.setClass(Login.this, Home.class); 
				    		closeDB();
				    		startActivity(it);
				    		pd.dismiss();
				    		finish();
				         }
		    			
		    			else if(nonresponse.equals("yes")){
		    				handler.sendEmptyMessage(R.string.timeout);
		    				nonresponse="no";
		    			}	
		    			
		    			else handler.sendEmptyMessage(R.string.loginfail);
		    		}
		    	}
		    }.start();
	}
	
	/**
	 * Codes 0–3 are control codes: 0 shows the spinner, and 1–3 hide it, with 2 and 3 also
	 * unticking remember or auto-login. Any other value is taken as a string resource id and shown
	 * as a toast, which relies on resource ids never falling in 0–3.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0:
					pd.show();
					break;
				case 1:
					pd.hide();
					break;
				case 2:
					pd.hide();
					rmbPwd.setChecked(false);
					break;
				case 3:
					pd.hide();
					autoLog.setChecked(false);
					break;
				default:
					pd.hide();
					Toast.makeText(getApplicationContext(), msg.what, Toast.LENGTH_SHORT).show();
					break;
			}	
    		super.handleMessage(msg);
		}
	};
	
	/**
	 * Back exits the whole app through MyApp rather than returning to a previous screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean reProcessed = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		MyApp.getInstance().exit();
    		reProcessed = true;
    	} else {
    		reProcessed = super.onKeyDown(keyCode, event);
    	}
    	return reProcessed;
    }
    
	class submitOnClickListener implements View.OnClickListener{
		public void onClick(View v) {
			execLogin();
		}
	}

	/**
	 * Unticking remember also unticks auto-login.
	 */
	class rmbPwdCHK implements CheckBox.OnCheckedChangeListener{

		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if(!rmbPwd.isChecked())
				autoLog.setChecked(false);
		}
		
	}
	
	/**
	 * Ticking auto-login forces remember on, since auto-login reads the saved userinfo row.
	 */
	class autoLoginCHK implements CheckBox.OnCheckedChangeListener{

		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if(autoLog.isChecked()){
				rmbPwd.setChecked(true);
			}
				
		}
		
	}
    
	}
