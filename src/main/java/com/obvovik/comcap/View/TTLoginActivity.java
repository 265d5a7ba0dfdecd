/*
 * Web-based login: the WebView loads the passport login page and loginClient intercepts the
 * callback URL, reading accountNo, token, timestamp and ckey from its query. requestLogin looks up
 * the account with ContactSearchThread, parses the XML reply with parseUsers, then sends a signed
 * request with AltLoginThread. A JSON reply goes to onLoginSuccess, which fills the global session
 * in AppConfig and JsApiConfig, prepares per-user storage and the message table, saves the session
 * and opens MainActivity; a "0" reply opens a registration page instead. onDestroy wipes the
 * WebView cache, history and all cookies.
 */
package com.obvovik.comcap.View;

import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.comcap.R;
import com.obvovik.comcap.base.BaseActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.AppSettings;
import com.obvovik.comcap.model.UserInfo;
import com.obvovik.comcap.net.NetworkTasks;
import com.obvovik.comcap.network.SessionStore;
import com.obvovik.util.IdGenerator;
import com.obvovik.util.MessageDbHelper;
import com.obvovik.util.Md5Utils;
import com.obvovik.util.StoragePaths;
import com.obvovik.zuijsapi.AccountSession;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TTLoginActivity extends BaseActivity{

	private TextView titleText;
	private LinearLayout backButton;
	private WebView webView;
	/**
	 * Bound to the main looper in initViews; showToast posts through it so toasts run on the main
	 * thread whatever thread calls it.
	 */
	private Handler handler;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through the login page history first; the activity only handles it when there
		// is none.
		if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tt_login);
	
		initViews();
		setupWebView();		
	}
	
	private void initViews(){
		titleText = (TextView) findViewById(R.id.txtTitle);
		backButton = (LinearLayout) findViewById(R.id.btnBack);
		webView = (WebView) findViewById(R.id.web_for_login);
		handler = new Handler(getMainLooper());
	}
	private void setupWebView(){
		titleText.setText("返回");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TTLoginActivity.this.finish();
			}
		});
		
		webView.loadUrl(AppConfig.getInstance().passportLoginUrl);
		webView.setWebViewClient(loginClient);
		WebSettings webSettings = webView.getSettings();
		// No cache, with JavaScript and DOM storage on for the login page.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);	
	}
	private WebViewClient loginClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			// Any URL containing "token" anywhere is treated as the login callback; returning true
			// stops the WebView from loading it. Missing parameters come back as null.
			if (url.contains("token")) {
				// 从登录回调地址中取出参数
				Uri callbackUri = Uri.parse(url);
				String identify = callbackUri.getQueryParameter("accountNo");
				String token = callbackUri.getQueryParameter("token");
				String timestamp  = callbackUri.getQueryParameter("timestamp");
				String ckey = callbackUri.getQueryParameter("ckey");
				
				// 请求服务器判断用户
				requestLogin(identify,token,timestamp,ckey);	
				result = true;
			} else {
				result =  super.shouldOverrideUrlLoading(view, url);
				
			}
			return result;
		}
	};
	
	/**
	 * 请求服务器查找用户信息
	 * @param identify 返回用户登录的唯一标示
	 * @param token 	返回用户的token信息
	 * @param timestamp 返回用户的时间戳信息
	 * @param ckey		返回用户的ckey信息
	 */
	private void requestLogin(final String identify ,final String token,final String timestamp,final String ckey){
		// The no-argument Handler binds to the calling thread's looper, here the main thread since
		// WebView calls shouldOverrideUrlLoading there. Only what == 0 is handled; other codes are
		// silently ignored.
		new NetworkTasks.ContactSearchThread(identify, new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					String searchResult = msg.obj.toString();
					List<UserEntry > users = parseUsers(searchResult);
				
					// null covers a blank or unparsable reply; an empty list means no <user>
					// element.
					if ((users == null) || (users.size() <= 0)){
						// 用户信息为空
						Toast.makeText(TTLoginActivity.this, "未能查询到该账号的手机号", Toast.LENGTH_SHORT).show();
					
					} else {
						// 用户信息不为空
						final String mobile = users.get(0).getMobile();
						final String nickname = users.get(0).getNickname();
						final String realname = users.get(0).getRealname();
						
						final JSONObject json = new JSONObject();
						try {
							json.put("identify", identify);
							json.put("source", 1);
							json.put("token", token);
							json.put("timestamp", timestamp);
							json.put("ckey",ckey);
							
							// Signature is the mobile, a bar, then the MD5 of mobile plus
							// appToken; mobile "m" and token "t" give "m|" + md5("mt").
							String apiKey = mobile+"|"+Md5Utils.md5(mobile+AppConfig.getInstance().appToken);
							String requestData = json.toString();
							// Generated from identify with source 1; an empty result stops the
							// login. It is used only in the registration URL, since the success
							// path takes the account from the server reply.
							final String account = IdGenerator.generateId(identify,1);
							
							if(TextUtils.isEmpty(account)){
								Toast.makeText(TTLoginActivity.this, "生成账号失败", Toast.LENGTH_SHORT).show();
								return;
							}
							
							//完成登录					
							new NetworkTasks.AltLoginThread(new NetworkTasks.ResultCallback() {
							
								@Override
								public void onSuccess(int code,String resultJson) {
									
									// A reply of exactly "0" means no existing account and leads
									// to registration; anything else is parsed as JSON.
									if(!"0".equals(resultJson)){
										
										try {
											JSONObject obj = new JSONObject(resultJson);
											// Missing keys yield 0 for userid and "" for the
											// strings.
											int userId = obj.optInt("userid");
											String loginUrl = obj.optString("url");
											String pwd = obj.optString("password");
									
											String userAccount = obj.optString("account");
											onLoginSuccess(userAccount,identify,userId,loginUrl,pwd);
										} catch (JSONException e) {
											e.printStackTrace();
										}	
									}else{						
										showToast("授权成功,请设置密码.");
										Intent intent = new Intent(TTLoginActivity.this, WebBrowserActivity.class);
										// nickname and realname are URI-encoded; UserEntry
										// guarantees they are never null here.
										intent.putExtra("url", AppConfig.getInstance().registerPath+"?account="+account+"&&source=1&&identify="+identify+"&&nickname="+Uri.encode(nickname)+"&&realname="+Uri.encode(realname)+"&&mobile="+mobile);
										startActivity(intent);	
										// Finishing keeps the login screen off the back stack.
										finish();
									}
								}
								@Override
								public void onError(int code,String msg) {
									showToast("请求失败,请检查您的网络");
								}
							}, requestData, apiKey).start();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}					
					}
					break;
				}
			}
		}).start();
	}
	
	/**
	 * Order matters: AppConfig.userInfo.account must be set before the per-user directories and
	 * message table are created from it. Storage errors are only logged and the login continues; a
	 * null settings object is skipped, and a failed save is ignored.
	 */
	public void onLoginSuccess(String account, String identify, int userId,String loginUrl,String password){
		
		JsApiConfig.getInstance().setHomepage(this, loginUrl);
		
		AppConfig.userInfo = new UserInfo();
		
		JsApiConfig.accountSession = new AccountSession();
		JsApiConfig.accountSession.userId = userId;
		JsApiConfig.accountSession.account = account;
		JsApiConfig.accountSession.password = password;

		AppConfig.userInfo.userId = userId;
		AppConfig.userInfo.account = account;
		AppConfig.userInfo.identify = identify;
		
		try {
			StoragePaths sharedStoragePaths = StoragePaths.getInstance(TTLoginActivity.this);
			sharedStoragePaths.setPackageName(AppConfig.getInstance().appId);
			sharedStoragePaths.createUserDirectories(AppConfig.userInfo.account);

			MessageDbHelper.createMessageTable(TTLoginActivity.this, AppConfig.userInfo.account);
		}catch (Exception e){
			Log.e("xytask",e.toString());
		}
		
		AppConfig.settings = AppSettings.getInstance(this).load();
		if (AppConfig.settings != null) {
			AppConfig.settings.isLogin = true;
			try {
				AppConfig.settings.save();
			} catch (Exception e) {
			}
		}

		SessionStore.saveSession(this,account,password,identify);
		
		Intent intent = new Intent(this, MainActivity.class);
		// Brings an existing MainActivity in the task to the front instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("splashHide", "splashHideFlag");
		startActivity(intent);
		finish();
	}

	/**
	 * 根据服务器返回xml字符串解析出用户的电话号码、昵称和真实姓名
	 */
	public static List<UserEntry> parseUsers(String searchResult) {
		try {
			if (searchResult == null || searchResult.trim().equals("")) {
				return null;
			}
			List<UserEntry> result = new ArrayList<UserEntry>();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(searchResult.getBytes());

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();

			Document document = builder.parse(inputStream);
			Element root = document.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("user");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element e = (Element) nodeList.item(i);
				UserEntry user = new UserEntry();

				user.setMobile(e.getAttribute("mobile"));
				user.setRealname(e.getAttribute("realname"));
				user.setNickname(e.getAttribute("nickname"));

				result.add(user);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy(); the WebView is still referenced and can be cleared.
		webView.clearCache(true);
		webView.clearHistory();
		clearCookies();
	}

	/**
	 * 清除WebView的Cookie
	 */
	@SuppressWarnings("deprecation")
	public void clearCookies() {
		// createInstance is required before CookieManager on older Android releases;
		// removeAllCookie wipes every cookie held by the app's WebViews, not only those from
		// login.
		CookieSyncManager.createInstance(this);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.removeAllCookie(); 
	}

	/**
	 * Holds the three attributes of one <user> element; nickname and realname setters turn null or
	 * empty input into "", while mobile is stored as given.
	 */
	private static class UserEntry {
		private String mobile;
		private String nickname;
		private String realname;

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			if (TextUtils.isEmpty(nickname)) {
				this.nickname = "";
			} else {
				this.nickname = nickname;
			}

		}

		public String getRealname() {
			return realname;
		}

		public void setRealname(String realname) {
			if (TextUtils.isEmpty(realname)) {
				this.realname = "";
			} else {
				this.realname = realname;
			}
		}	
	}
	private void showToast(final String content){
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TTLoginActivity.this, content, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
