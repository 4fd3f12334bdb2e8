/*
 * Home screen that fetches pending-item counts from the server on a worker thread and shows them
 * as badges on its navigation buttons. The worker calls getNotDo for the HTTP request, then
 * showNotDo posts back to the UI thread. There it fills the badges, hides the spinner and finally
 * runs updateVersion with the version fields that getNotDo stored. The shared handler takes
 * message 0 to show the spinner, 1 to dismiss it and 2 to toast a timeout. Most buttons open
 * Navigation with their tag as the nav extra; the settings button reopens Login with an iset
 * extra.
 */
package com.syvitia.moa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity {
		Button set;
		Button send;
		Button notdoreceive;
		Button didreceive;
		Button startapply;
		Button myapply;
		Button myapprove;
		Button notice;
		Button fileslist;
		Button contacts;
		Button noread;
		Button isread;
		Button approvenum;
		Button applynum;
		Button receivenum;
		Button sendnum;
		Button wjnum;
		Button myschedule;
		/**
		 * Written by getNotDo on the worker thread and read by updateVersion after the handler
		 * post. They stay null until a response parses both keys.
		 */
		String android_version;
		String android_url;
		Dialog alertDialog;

		/**
		 * Created in initView, so the handler must not get message 0 before initView has run.
		 */
		ProgressDialog pd;
        Handler handler;
		
        /**
         * Milliseconds for connecting and for waiting on socket data; applied to fresh params on
         * every getNotDo call.
         */
        private int timeoutConnection = 30000;
        private int timeoutSocket = 60000;
        /**
         * Built anew for each request and shut down once the body has been read.
         */
        private DefaultHttpClient httpClient;
        private HttpParams httpParameters;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.main);  
	        MyApp.getInstance().addActivity(this);
	        MyApp.getInstance().reqSet(this,getIntent(),2400000);
	        // Must come before the handler and worker thread, since both use pd and the badge
	        // buttons that it looks up.
	        initView();
	        handler=new Handler(){
	        	public void handleMessage(Message msg){
	        		switch(msg.what){
	        			case 0:
	        				pd.show();
	        				break;
	        			case 1:
	        				pd.dismiss();
	        				break;
	        			case 2:
	        				Toast.makeText(getApplicationContext(), R.string.timeout, Toast.LENGTH_SHORT).show();
	        				break;
	        		}
	        		super.handleMessage(msg);
	        	};
	        };
	        // The matching message 1 comes from showNotDo on both the success and the failure
	        // path.
	        handler.sendEmptyMessage(0);
	        // Keeps network I/O off the UI thread; showNotDo then returns to it through
	        // handler.post.
	        new Thread(){
	        	public void run(){
	        		showNotDo(getNotDo());
	        		}
	        }.start();
	    }
	    
		/**
		 * Compares the installed versionName with android_version from the last getNotDo. It does
		 * nothing when the server value is null or equal, or when the activity is finishing, so no
		 * dialog is raised on a window that is going away.
		 */
		protected void updateVersion(){
	     	   //查询版本号与服务器进行对比，如果不一致，提示更新
	     	   //应用程序的版本名称
	     	   PackageManager pm = getPackageManager();
	     	   PackageInfo pi = null;
				try {
					pi = pm.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}  
	     	   String versionName = pi.versionName;
	     	   if(android_version!=null&&!versionName.equals(android_version)&&!isFinishing()){//提示更新
	     	     dialog(android_version,android_url);
	     	   } 
	     	     
	     	}
		
	    /**
	     * The positive button opens url in whatever app handles ACTION_VIEW; the negative button
	     * only closes the dialog. The dialog is kept in alertDialog.
	     */
	    protected void dialog(final String version,final String url) { 
	      AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	      builder.setTitle("更新提示"); 
	      builder.setMessage("发现新版本："+"v"+version+"，推荐更新"); 
	      builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent =new Intent(); 
	        	intent.setAction(Intent.ACTION_VIEW);
	        	Uri content_url = Uri.parse(url);
	        	intent.setData(content_url); 
	        	startActivity(intent); 
	        } 
	      }); 
	      builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() { 
	        @Override 
	        public void onClick(DialogInterface dialog, int which) { 
	        } 
	      }); 
	      alertDialog = builder.create();
	      alertDialog.show(); 
	     }
        
		/**
		 * Posts {"serverid": Login.serverid} as JSON and returns the counts in fixed order:
		 * receivenum, sendnum, applynum, approvenum, wjnum. Every slot starts at -1, so an
		 * exception leaves -1s, which showNotDo treats as failure. For example, an IOException
		 * before parsing returns {-1,-1,-1,-1,-1}. If a later key is missing, the earlier slots
		 * keep their values and the rest stay -1.
		 */
		public int[] getNotDo(){
			  int[] notDoNum={-1,-1,-1,-1,-1};
		       
		        // The host comes from Login.staticdomainurl, which Login sets before it opens
		        // Home.
		        String URLnotdonum="http://"+Login.staticdomainurl+getString(R.string.URLnotdonum);
		        HttpPost httpPostRequest = new HttpPost(URLnotdonum);
		        JSONObject param = new JSONObject();
		        httpParameters = new BasicHttpParams();
		          HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		          HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		          
		        try {
		        	param.put("serverid",Login.serverid);
		            StringEntity se = new StringEntity(param.toString(), "UTF-8");
		            se.setContentType("application/json");
		            httpPostRequest.setEntity(se);
		            httpClient = new DefaultHttpClient(httpParameters);
		            	HttpResponse httpResponse = httpClient.execute(httpPostRequest);
							String retSrc = EntityUtils.toString(httpResponse.getEntity());
							httpClient.getConnectionManager().shutdown();
							JSONObject result = new JSONObject(retSrc);  
						    notDoNum[0]= (Integer) result.get("receivenum");
						    notDoNum[1]=(Integer) result.get("sendnum");
						    notDoNum[2]=(Integer) result.get("applynum");
						    notDoNum[3]=(Integer) result.get("approvenum");
						    notDoNum[4]=(Integer) result.get("wjnum");
						    android_version =  (String) result.get("android_version");
						    android_url =  (String) result.get("android_url");
		            
		          } catch (JSONException e) {
		            e.printStackTrace();
		          } catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
		          } catch (IOException e) {
		            e.printStackTrace();
		          }
			return notDoNum;
		}
        
        /**
         * Runs on the UI thread through handler.post, so views can be touched. Badges are shown
         * only when all five counts are non-negative, and then only the nonzero ones. For example,
         * {3,0,0,1,0} shows receivenum "3" and approvenum "1". Any -1 toasts a timeout instead.
         */
        public void showNotDo(final int[] num){
        	handler.post(new Runnable() {@Override
        	public void run() {
	    		if(num[0]>=0&&num[1]>=0&&num[2]>=0&&num[3]>=0&&num[4]>=0){
	    			if(num[0]!=0){receivenum.setText(num[0]+"");receivenum.setVisibility(View.VISIBLE);}
	    			if(num[1]!=0){sendnum.setText(num[1]+"");sendnum.setVisibility(View.VISIBLE);}
	    			if(num[2]!=0){applynum.setText(num[2]+"");applynum.setVisibility(View.VISIBLE);}
	    			if(num[3]!=0){approvenum.setText(num[3]+"");approvenum.setVisibility(View.VISIBLE);}
	    			if(num[4]!=0){wjnum.setText(num[4]+"");wjnum.setVisibility(View.VISIBLE);}
	    		}
	    		else{handler.sendEmptyMessage(2);}
    			
    			// Dismissed in both branches; the version check runs last so that it sees the
    			// fields getNotDo set.
    			handler.sendEmptyMessage(1);
    			updateVersion();
        	}});
        }
	    
	    /**
	     * Badge buttons such as receivenum get no listener; only the section buttons do.
	     */
	    public void initView(){
	    	set=(Button)findViewById(R.id.homeset);
	    	send=(Button)findViewById(R.id.homesend);
	    	notdoreceive=(Button)findViewById(R.id.homenotdoreceive);
	    	didreceive=(Button)findViewById(R.id.homedidreceive);
	    	startapply=(Button)findViewById(R.id.homestartapply);
	    	myapply=(Button)findViewById(R.id.homemyapply);
	    	myapprove=(Button)findViewById(R.id.homemyapprove);
	    	notice=(Button)findViewById(R.id.homenoticesub);
	    	fileslist=(Button)findViewById(R.id.homefileslist);
	    	contacts=(Button)findViewById(R.id.homecontacts);
	    	noread=(Button)findViewById(R.id.homenoread);
	    	isread=(Button)findViewById(R.id.homeisread);
	    	myschedule=(Button)findViewById(R.id.homemyschedule);
	    	receivenum=(Button)findViewById(R.id.receivenum);
	    	sendnum=(Button)findViewById(R.id.sendnum);
	    	applynum=(Button)findViewById(R.id.applynum);
	    	approvenum=(Button)findViewById(R.id.approvenum);
	    	wjnum=(Button)findViewById(R.id.wjnum);
	    
	    	set.setOnClickListener(new setListener());
	    	send.setOnClickListener(new BTListener());
	    	notdoreceive.setOnClickListener(new BTListener());
	    	didreceive.setOnClickListener(new BTListener());
	    	startapply.setOnClickListener(new BTListener());
	    	myapply.setOnClickListener(new BTListener());
	    	myapprove.setOnClickListener(new BTListener());
	    	notice.setOnClickListener(new BTListener());
	    	fileslist.setOnClickListener(new BTListener());
	    	contacts.setOnClickListener(new BTListener());
	    	noread.setOnClickListener(new BTListener());
	    	isread.setOnClickListener(new BTListener());
	    	myschedule.setOnClickListener(new BTListener());
	    	
	    	pd=new ProgressDialog(this);
	    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	pd.setMessage(getString(R.string.loading));
	    	 
	    }
	    
	    /**
	     * Back is consumed and turned into an exit confirmation instead of closing just this
	     * activity.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	     	boolean reProcessed = false;
	     	if (keyCode == KeyEvent.KEYCODE_BACK) {
	     		ConfirmExit();
	     		reProcessed = true;
	     	} else {
	     		reProcessed = super.onKeyDown(keyCode, event);
	     	}
	     	return reProcessed;
	    }
	   
	   /**
	    * Yes calls exit on the shared MyApp instance; No only closes the dialog.
	    */
	   public void ConfirmExit(){
			AlertDialog.Builder ad=new AlertDialog.Builder(Home.this);
			ad.setTitle(R.string.exit);
			ad.setMessage(R.string.confirmexit);
			ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int i) {
				MyApp.getInstance().exit();
				}
			});
			ad.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
				
			public void onClick(DialogInterface dialog, int i) {
						}
				});
			ad.show();
		}
	    
		/**
		 * The iset extra makes Login's iSet return true, which skips auto-login so the saved
		 * settings can be changed.
		 */
		class setListener implements View.OnClickListener{
			public void onClick(View v) {
				Intent it=new Intent();
				
				it.putExtra("iset", "true");
				it.setClass(Home.this, Login.class);
				startActivity(it);
			}
		}
	    
		class exitListener implements View.OnClickListener{

			public void onClick(View v) {
				ConfirmExit();
			}	
		}
		
	    /**
	     * Each instance takes Home's own launch intent when it is constructed. The nav extra is
	     * added to that intent, so any extras it already carried, such as serverid from Login, are
	     * passed on to Navigation.
	     */
	    class BTListener implements View.OnClickListener{
	    	
			Intent it=Home.this.getIntent();
	    	public void onClick(View v) {
	    		
	    		// With no network the user stays on this screen and sees a toast.
	    		if(!MyApp.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(getApplicationContext(), R.string.noconn, Toast.LENGTH_SHORT).show();
	    		}
	    		else{
		    		// The button's tag must be a String, since it is cast directly.
		    		String nav=(String) ((Button) v).getTag();
		    		it.putExtra("nav", nav);
	    			it.setClass(Home.this,Navigation.class);
		    		startActivity(it);
		    		// Home finishes after launching Navigation, so coming back means a new Home
		    		// whose onCreate fetches the counts again.
		    		finish();	
	    		}
			}
	    	
	    }
}
