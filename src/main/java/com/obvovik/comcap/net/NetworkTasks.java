/*
 * Runs each network request on its own Thread subclass: run() makes one blocking Apache HttpClient
 * call with 5-second connect and read timeouts, then hands the outcome back. The login-style
 * threads post the form fields Source, RequestData and Token, read a JSON reply whose Status must
 * be 200, and pass ResponseData to a ResultCallback. The other threads send the raw body string to
 * an Android Handler as a Message with what 0. The version check also sends what -1 when it fails.
 * Request URLs come from AppConfig, and MessageFetchThread also reads, clears and saves
 * AppConfig.settings.isFirst. Callers must call start(); the callback and handler calls then
 * happen on that worker thread.
 */
package com.obvovik.comcap.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.config.Switches;
import com.obvovik.comcap.model.HttpSetting;
import com.obvovik.comcap.network.HttpUtils;
import com.obvovik.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkTasks {
	/**
	 * The login threads always pass resultCode 0. onSuccess receives the server's ResponseData
	 * string. onError receives a user-facing Chinese message. Because the inner catch also wraps
	 * onSuccess, an exception thrown inside onSuccess leads to an onError call as well.
	 */
	public static interface ResultCallback {
		public void onSuccess(int resultCode, String token);
		public void onError(int resultCode, String error);
	}

	/**
	 * 获取最新版本
	 */
	public static class LatestVersionThread extends Thread{
		/**
		 * Must be non-null: every path through run(), including the catch block, sends a message
		 * to it.
		 */
		private Handler handler = null;
		
		public LatestVersionThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run() {
			try {
				// 5 * 1000 is 5000 ms, used both for establishing the connection and for waiting
				// on socket data.
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				HttpGet httpGet = new HttpGet(AppConfig.getInstance().apkVersionUrl);
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");

				// Parsing through java.net.URI throws URISyntaxException for a malformed
				// configured URL. That exception lands in the catch below, which reports what -1.
				httpGet.setURI(new URI(AppConfig.getInstance().apkVersionUrl));
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// Only HTTP 200 counts as success; any other status sends what -1 with no obj.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String result = EntityUtils.toString(httpEntity, "UTF-8");
					Message msg=new Message();
					msg.what=0;
					// The body is sent without checking for emptiness, with ",2" appended. For
					// example, body "1.3" gives obj "1.3,2", and an empty body gives ",2".
					// Receivers must split on the last comma.
					msg.obj=result+","+2;
					System.out.println("结果"+msg.obj);
					handler.sendMessage(msg);
					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Log.i(AppConfig.getInstance().appId,"LatestVersionInfo结果："+result);
						}
					}
				}else{
					Message msg=new Message();
					msg.what=-1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				
				// Any failure, such as a timeout, an unknown host or an unreadable body, reaches
				// the handler as what -1 with a null obj.
				Message msg=new Message();
				msg.what=-1;
				handler.sendMessage(msg);				
				e.printStackTrace();
			}
		}
	}

	/**
	 * 带Token提交登录请求，结果通过回调返回。
	 */
	public static class TokenLoginThread extends Thread{
		/**
		 * All three values are fixed at construction and read once in run().
		 */
		private ResultCallback callback = null;
		private String requestData = null;
		private String token = null;
		
		public TokenLoginThread(ResultCallback callback, String requestData, String token){
			this.callback = callback;
			this.requestData = requestData;
			this.token = token;
		}
		
		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				// Created without a target; setURI below supplies accountLoginDetailUrl before
				// execute.
				HttpPost httpPost = new HttpPost();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Source", "APP"));
				params.add(new BasicNameValuePair("RequestData", requestData));
				params.add(new BasicNameValuePair("Token", token));
				httpPost.setURI(new URI(AppConfig.getInstance().accountLoginDetailUrl));
				// The form is URL-encoded in UTF-8 as Source=APP&RequestData=...&Token=..., so
				// requestData is sent as an escaped string, not as a raw JSON body.
				httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));  
				HttpResponse httpResponse = httpClient.execute(httpPost);
				System.out.println("返回码："+httpResponse.getStatusLine().getStatusCode());
				// Non-200 HTTP statuses get the same "check the network" message as connection
				// failures in the outer catch.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String result = EntityUtils.toString(httpEntity, "UTF-8");
					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Logger.logInfo(AppConfig.getInstance().appId,"PostGetLoginDataThread结果："+result);
						}
						try {
							JSONObject jsonResult = new JSONObject(result);
							// The JSON Status is separate from the HTTP status. getInt throws if
							// Status is missing or not numeric, which sends the "abnormal data"
							// error from the inner catch.
							int status = jsonResult.getInt("Status");
							if (status == 200) {
								// optString returns "" when ResponseData is absent, so onSuccess
								// can receive an empty string.
								String responseData = jsonResult.optString("ResponseData");
								this.callback.onSuccess(0, responseData);
							} else {
								// Any Status other than 200 reports the same "empty data" text as
								// an empty body, so callers cannot tell the two cases apart.
								this.callback.onError(0, "返回数据为空");
							}
						} catch (Exception e) {
							this.callback.onError(0, "返回数据异常：" + e.toString());
						}
					} else {
						this.callback.onError(0, "返回数据为空");
					}
				} else {
					this.callback.onError(0, "无法登录，请检查网络后再试。");
				}
			}
			catch (Exception e) {
				// Covers the request itself: timeouts, DNS failures, a bad URI and I/O errors
				// while reading the entity.
				Log.i("ERR", e.toString());
				this.callback.onError(0, "无法登录，请检查网络后再试。");
			}
		}
	}

	/**
	 * 带Token提交登录请求，结果通过回调返回。
	 */
	public static class AltLoginThread extends Thread{
		/**
		 * Same fields and reply handling as TokenLoginThread; only the target URL in run()
		 * differs.
		 */
		private ResultCallback callback = null;
		private String requestData = null;
		private String token = null;
		
		public AltLoginThread(ResultCallback callback, String requestData, String token){
			this.callback = callback;
			this.requestData = requestData;
			this.token = token;
		}
		
		@Override
		public void run() {
			try{
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				HttpPost httpPost = new HttpPost();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Source", "APP"));
				params.add(new BasicNameValuePair("RequestData", requestData));
				params.add(new BasicNameValuePair("Token", token));
				// thirdPartyLoginUrl is the one difference from TokenLoginThread; the form fields
				// and the JSON Status/ResponseData handling are identical.
				httpPost.setURI(new URI(AppConfig.getInstance().thirdPartyLoginUrl));
				httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));  
				HttpResponse httpResponse = httpClient.execute(httpPost);
				System.out.println("返回码："+httpResponse.getStatusLine().getStatusCode());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String result = EntityUtils.toString(httpEntity, "UTF-8");

					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Logger.logInfo(AppConfig.getInstance().appId,"PostGetLoginDataThread结果："+result);
						}
						try {
							JSONObject jsonResult = new JSONObject(result);
							int status = jsonResult.getInt("Status");
							if (status == 200) {
								String responseData = jsonResult.optString("ResponseData");
								this.callback.onSuccess(0, responseData);
							} else {
								this.callback.onError(0, "返回数据为空");
							}
						} catch (Exception e) {
							this.callback.onError(0, "返回数据异常：" + e.toString());
						}
					} else {
						this.callback.onError(0, "返回数据为空");
					}
				} else {
					this.callback.onError(0, "无法登录，请检查网络后再试。");
				}
			}
			catch (Exception e) {
				Log.i("ERR", e.toString());
				this.callback.onError(0, "无法登录，请检查网络后再试。");
			}
		}
	}

	/**
	 * 不带Token提交登录请求，结果通过回调返回。
	 */
	public static class LoginThread extends Thread{
		/**
		 * Holds no token, unlike the other two login threads.
		 */
		private ResultCallback callback = null;
		private String requestData = null;

		public LoginThread(ResultCallback callback, String requestData){
			this.callback = callback;
			this.requestData = requestData;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				HttpPost httpPost = new HttpPost();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Source", "APP"));
				params.add(new BasicNameValuePair("RequestData", requestData));
				// Token is still sent, as an empty value, so the server receives the same three
				// form fields as in the token-based logins.
				params.add(new BasicNameValuePair("Token", ""));
				// Posts to accountRegisterUrl, but the reply is parsed exactly like the login
				// replies.
				httpPost.setURI(new URI(AppConfig.getInstance().accountRegisterUrl));
				httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				System.out.println("返回码："+httpResponse.getStatusLine().getStatusCode());
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					String result = EntityUtils.toString(httpEntity, "UTF-8");
					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Logger.logInfo(AppConfig.getInstance().appId,"PostGetLoginDataThread结果："+result);
						}
						try {
							JSONObject jsonResult = new JSONObject(result);
							int status = jsonResult.getInt("Status");
							if (status == 200) {
								String responseData = jsonResult.optString("ResponseData");
								this.callback.onSuccess(0, responseData);
							} else {
								this.callback.onError(0, "返回数据为空");
							}
						} catch (Exception e) {
							this.callback.onError(0, "返回数据异常：" + e.toString());
						}
					} else {
						this.callback.onError(0, "返回数据为空");
					}
				} else {
					this.callback.onError(0, "无法登录，请检查网络后再试。");
				}
			}
			catch (Exception e) {
				Log.i("ERR", e.toString());
				this.callback.onError(0, "无法登录，请检查网络后再试。");
			}
		}
	}

	/**
	 * 获取消息模块信息，首次使用时附带isfirst标记
	 */
	public static class MessageFetchThread extends Thread{
		/**
		 * Written into the request JSON as a bare number under "id".
		 */
		private int messageId = 0;
		private String token = null;
		private Handler handler = null;
				
		public MessageFetchThread(Handler handler, int messageId, String token){
			this.handler = handler;
			this.messageId = messageId;
			this.token = token;
		}
		
		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				HttpPost httpRequest = new HttpPost(AppConfig.getInstance().messageIndexUrl);
				httpRequest.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Source", "APP"));
				
				// The JSON is built by string concatenation. messageId 7 on first use yields
				// {"id":7,"isfirst":1}, and otherwise {"id":7}. The closing brace is appended only
				// after the optional field.
				String requestData="{\"id\":"+messageId;
				
				params.add(new BasicNameValuePair("Token", token));
				if (AppConfig.settings.isFirst) {
					if (Switches.enabled) {
						Log.i("tt","第一次使用APP");
					}
					
					requestData+=",\"isfirst\":"+1;
					// The flag is cleared and saved before the request executes. If this request
					// then fails, later runs still omit isfirst.
					AppConfig.settings.isFirst = false;
					AppConfig.settings.save();

				}
				requestData+="}";
				params.add(new BasicNameValuePair("RequestData", requestData));
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					// Decoded as GB2312, unlike the UTF-8 decoding used by the login and
					// system-message threads.
					String result = EntityUtils.toString(httpEntity, "GB2312");
					// A non-200 status or an empty body sends nothing, so the handler only ever
					// sees what 0, and a failure looks the same as no reply.
					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Log.i("service","消息模块获取信息："+result);
						}
						
						Message msg=new Message();
						msg.what=0;
						msg.obj=result;
						handler.sendMessage(msg);
					}
				}
			} catch (ClientProtocolException e){
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			} catch (IOException e) {
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			} catch (Exception e) {
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			}
		}
	}
	
	/**
	 * 上报设备信息
	 */
	public static class PostDeviceInfoThread extends Thread{
		private String apiKey = null;
		private String deviceId=null;
		private String token=null;
		
		/**
		 * The parameter order (apiKey, token, deviceId) differs from the field order; callers must
		 * pass the token second.
		 */
		public PostDeviceInfoThread(String apiKey,String token, String deviceId){
			this.apiKey =apiKey;
			this.deviceId = deviceId;
			this.token=token;
		}
		
		@Override
		public void run() {
			try {

				JSONObject para = new JSONObject();
				para.put("sb", "android");
				// deviceId is sent under the key "ver", and the token field goes into the JSON
				// body.
				para.put("ver", deviceId);
				// Manufacturer and SDK string are joined with no separator: manufacturer "abc" and
				// SDK "23" give "abc23".
				para.put("device", android.os.Build.MANUFACTURER+android.os.Build.VERSION.SDK);
				para.put("token",token);

				// apiKey, not the token field, is what HttpSetting receives through setToken.
				HttpSetting setting = new HttpSetting.Builder()
						.setUrl(AppConfig.getInstance().devicePushRegisterUrl)
						.setRequestData(para)
						.setToken(apiKey)
						.build();
				// Whatever HttpUtils reports is only logged; nothing is passed back to the code
				// that started this thread.
				HttpUtils.send(setting, new HttpUtils.ResponseCallback() {
					@Override
					public void onSuccess(int state, String message) {
						Log.i("PostDeviceInfoThread", message);
					}

					@Override
					public void onFailure(int state, String message) {
						Log.i("PostDeviceInfoThread", message);
					}
				});
			} catch (Exception e) {
				Log.i("PostDeviceInfoThread", e.toString());
			}
		}
	}

	/**
	 * 按关键字获取联系人信息
	 */
	public static class ContactSearchThread extends Thread{
		/**
		 * Sent as the only form field; this request carries no Source or Token.
		 */
		private String keyword = "";
		private Handler handler = null;
		public ContactSearchThread(String keyword, Handler handler){
			this.keyword = keyword;
			this.handler = handler;
		}

		@Override
		public void run() {
			try{
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				// The URL is read from a static AppConfig field rather than through getInstance().
				HttpPost httpRequest = new HttpPost(AppConfig.addFriendUrl);
				httpRequest.setHeader("charset", "utf-8");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("keyword", keyword));

				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (Switches.enabled) {	
					// Logged after execute returns, so it records that a response arrived, not
					// that the request started.
					Log.i("tt", "添加联系人模块获取信息ing"+keyword);
				}
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					if (Switches.enabled) {	
						Log.i("tt", "添加联系人模块获取信息end!");
					}
					// Decoded as GB2312, matching MessageFetchThread.
					String result = EntityUtils.toString(httpEntity, "GB2312");
					// As in the message fetch, only a non-empty 200 body reaches the handler, and
					// failures are only logged and printed.
					if(!TextUtils.isEmpty(result)){
						if (Switches.enabled) {
							Log.i("tt","添加联系人模块获取信息："+result);
						}
						
						Message msg=new Message();
						msg.what=0;
						msg.obj=result;
						handler.sendMessage(msg);
					}
				}


			} catch (ClientProtocolException e){
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}


	/**
	 * 获取系统消息
	 */
	public static class SystemMessageThread extends Thread{
		private String token = null;
		private Handler handler = null;
				
		public SystemMessageThread(String token, Handler handler){
			this.token = token;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); // 请求超时

				// Posts only Source and Token to taskNumUrl; no RequestData field is sent.
				HttpPost httpRequest = new HttpPost(AppConfig.getInstance().taskNumUrl);
				httpRequest.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Source", "APP"));
				params.add(new BasicNameValuePair("Token", token));
				
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					// Decoded as UTF-8, and a non-empty body is forwarded verbatim as obj with
					// what 0.
					String result = EntityUtils.toString(httpEntity, "UTF-8");
					if(!TextUtils.isEmpty(result)){
						Message msg=new Message();
						msg.what=0;
						msg.obj=result;
						handler.sendMessage(msg);
					}
				}
			}
			catch (ClientProtocolException e) {
				// Failures are logged under the same prefix as the message fetch, and the handler
				// receives nothing.
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			} catch (IOException e) {
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			} catch (Exception e) {
				Log.i("ERR","DownloadSystemMessage err:"+e.toString());
			}
		}
	}
}
