/*
 * Runs the login screen. A tap on the login button checks that account and password are non-empty,
 * passes them with the static identify to LoginController and starts its login. onLoginSuccess
 * takes the server's JSON reply, fills the session in AppConfig and JsApiConfig, prepares
 * per-account storage, marks settings as logged in, saves the session and opens MainActivity. Two
 * other paths end by clicking the same button: a broadcast from hybrid pages that fills the
 * fields, and a QQ sign-in that first registers an account on the server. onCreate installs the
 * activity as default uncaught exception handler and onDestroy hands that role back.
 */
package com.obvovik.comcap.View;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.util.Md5Utils;
import com.obvovik.util.MessageDbHelper;
import com.obvovik.util.IdGenerator;
import com.obvovik.util.StoragePaths;
import com.obvovik.comcap.R;
import com.obvovik.comcap.xytapplication;
import com.obvovik.comcap.base.BaseActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.AppSettings;
import com.obvovik.comcap.model.LoginInfo;
import com.obvovik.comcap.model.UserInfo;
import com.obvovik.comcap.net.LoginController;
import com.obvovik.comcap.net.NetworkTasks.AltLoginThread;
import com.obvovik.comcap.net.NetworkTasks.LoginThread;
import com.obvovik.comcap.net.NetworkTasks.ResultCallback;
import com.obvovik.comcap.network.SessionStore;
import com.obvovik.zuijsapi.AccountSession;
import com.obvovik.zuijsapi.AppState;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Thread.UncaughtExceptionHandler{

	private Context context;
	private com.tencent.tauth.Tencent tencent;
	private EditText accountInput;
	private EditText passwordInput;
	private View accountLine;
	private View accountLinePress;
	private View passwordLine;
	private View passwordLinePress;
	private ImageView accountClearImage;
	private Button loginButton;
	private LinearLayout registerLayout;
	private TextView forgetView;

	private com.thirdpart.SVProgressHUD.b progressHud;
	private HybridMessageReceiver hybridReceiver;

	/**
	 * Built in a field initializer, so the controller holds this activity before onCreate runs;
	 * onLoginSuccess later reads the credentials it cached via getInfo.
	 */
	private LoginController loginHelper = new LoginController(this);

	/**
	 * Static and shared by all instances: the hybrid broadcast and the QQ flow write it, and the
	 * login click passes it to setCredentials, so a value left by an earlier sign-in is still used
	 * until overwritten.
	 */
	public static String identify  = "";
	public static String savedPassword = "";
	private Handler  handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// uncaughtException only logs and then forwards to the application's saved handler, so
		// installing this adds a log line without swallowing the crash.
		Thread.setDefaultUncaughtExceptionHandler(this);
		initViews();
		bindListeners();
		registerHybridReceiver();
		MainActivity.verifyStoragePermissions(this);
	}

	private void initViews() {
		context = this;
		handler = new Handler(getMainLooper());
		accountInput = (EditText) findViewById(R.id.account);
		accountLine = findViewById(R.id.account_line);
		accountLinePress = findViewById(R.id.account_line_press);

		passwordLine = findViewById(R.id.password_line);
		passwordLinePress = findViewById(R.id.password_line_press);
		passwordInput = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login);
		registerLayout = (LinearLayout) findViewById(R.id.register);
		forgetView = (TextView) findViewById(R.id.forget);
		accountClearImage = (ImageView) findViewById(R.id.account_right_img);

		// AppConfig.userInfo is static and is only created here when absent; onLoginSuccess
		// replaces it with a fresh object anyway.
		if (AppConfig.userInfo == null) {
			AppConfig.userInfo = new UserInfo();
		}
		progressHud = new com.thirdpart.SVProgressHUD.b(context);


		accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					accountLine.setVisibility(View.GONE);
					accountLinePress.setVisibility(View.VISIBLE);
				} else {
					accountLine.setVisibility(View.VISIBLE);
					accountLinePress.setVisibility(View.GONE);
				}
			}
		});

		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordLine.setVisibility(View.GONE);
					passwordLinePress.setVisibility(View.VISIBLE);
				} else {
					passwordLine.setVisibility(View.VISIBLE);
					passwordLinePress.setVisibility(View.GONE);
				}
			}
		});


		accountInput.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon shows only at exactly 11 characters; for example, a 10-character
				// entry keeps it hidden, an 11th character reveals it and a 12th hides it again.
				if (s.length() == 11) {
					accountClearImage.setVisibility(View.VISIBLE);
				} else {
					accountClearImage.setVisibility(View.GONE);
				}
			}

			@Override public void afterTextChanged(Editable s) {

			}
		});
	}

	private void bindListeners() {
		loginButton.setOnClickListener(this);
		registerLayout.setOnClickListener(this);
		forgetView.setOnClickListener(this);
	}

	@Override public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login: {
				Boolean inputMissing = false;
				String account = accountInput.getText().toString();
				String password = passwordInput.getText().toString();
				// When both fields are empty, one combined dialog appears; otherwise each empty
				// field gets its own dialog, and any empty field stops the login.
				if (TextUtils.isEmpty(account) && TextUtils.isEmpty(password)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("输入问题")
						.setMessage("账号密码不能空！")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null);
					builder.show();
					inputMissing =true;
				} else {
					if (TextUtils.isEmpty(account)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("输入问题")
							.setMessage("账号不能空！")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", null);
						builder.show();
						inputMissing =true;
					}

					if (TextUtils.isEmpty(password)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("输入问题")
							.setMessage("密码不能空！")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", null);
						builder.show();
						inputMissing = true;
					}
				}

				if(!inputMissing) {
					try {
						// If setCredentials throws, the exception is only printed and login() is
						// still called with whatever the controller holds.
						loginHelper.setCredentials(account, password,identify);
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					loginHelper.login();
					progressHud.d();
				}
			}
			break;
			case R.id.register: {
				Intent intent = new Intent(context, WebBrowserActivity.class);
				// Register and forget both open the same checkPath page in the hybrid
				// WebBrowserActivity.
				intent.putExtra("url",AppConfig.getInstance().checkPath);
				startActivity(intent);
			}
			break;
			case R.id.forget: {
				Intent intent = new Intent(context, WebBrowserActivity.class);
				intent.putExtra("url",AppConfig.getInstance().checkPath);
				startActivity(intent);

			}
			break;
			default:
				break;
		}
	}

	public void registerHybridReceiver() {
		hybridReceiver = new HybridMessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		intentFilter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
		// From Android 13 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older versions
		// instead require the sender to hold AppState.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(hybridReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(hybridReceiver, intentFilter, AppState.BROADCAST_PERMISSION, null);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (hybridReceiver != null) {
			unregisterReceiver(hybridReceiver);
		}
		// The application's handler is restored only if this activity is still the default, so a
		// handler installed later by other code is not replaced.
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			Thread.setDefaultUncaughtExceptionHandler(xytapplication.defaultHandler);
		}
	}

	public class HybridMessageReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(intent.getAction())) {
				String module = intent.getStringExtra("module");
				String evt = intent.getStringExtra("evt");
				String account = intent.getStringExtra("user");
				String password = intent.getStringExtra("pass");
				// identify is overwritten by every broadcast with this action, before module and
				// event are checked, and becomes null when the extra is absent.
				identify  = intent.getStringExtra("identify");

				// With both account and password, the fields are filled, the password is
				// lowercased and the login button is clicked. With only an account, the password
				// field is cleared and the user must type it. Every branch replies "ok" through
				// AppState's listener.
				if (module.equals("login") && evt.equals("autologin")) {
					if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
						accountInput.setText(account);
						passwordInput.setText(password.toLowerCase());
						// performClick runs onClick synchronously, so validation and the login
						// request start before the reply is sent.
						loginButton.performClick();
						AppState.getListener().send("ok");
					} else if (!TextUtils.isEmpty(account)) {
						accountInput.setText(account);
						passwordInput.setText("");
						AppState.getListener().send("ok");
					} else {
						AppState.getListener().send("ok");
					}
				}
			}
		}
	}

	//捕获异常
	@Override public void uncaughtException(Thread t, Throwable e) {

		Log.i("登录问题", "问题描述：" + e);
		// Forwarding keeps normal crash handling after the log line; if the application saved no
		// handler, the exception is only logged.
		if (xytapplication.defaultHandler != null) {
			xytapplication.defaultHandler.uncaughtException(t, e);
		}

	}

	public void onLoginSuccess(String result) throws JSONException {

		JSONObject json = new JSONObject(result);
		// optInt yields 0 and optString an empty string when the reply lacks userid or url, and
		// login proceeds with those values.
		int userid = json.optInt("userid");
		String homepage = json.optString("url");
		JsApiConfig.getInstance().setHomepage(context,homepage);

		AppConfig.userInfo = new UserInfo();
		LoginInfo loginInfoCache=loginHelper.getInfo();
		JsApiConfig.accountSession = new AccountSession();
		JsApiConfig.accountSession.userId = userid;
		JsApiConfig.accountSession.account = accountInput.getText().toString();
		// The session password comes from the controller's cached LoginInfo, not from the password
		// field; SessionStore below saves account, password and identify from that same object.
		JsApiConfig.accountSession.password = loginInfoCache.password;
		AppConfig.userInfo.userId = userid;
		AppConfig.userInfo.account = accountInput.getText().toString();

		// Failures creating the account's directories or message table are only logged, and login
		// continues.
		try {
			StoragePaths storagePaths = StoragePaths.getInstance(this);
			storagePaths.setPackageName(AppConfig.getInstance().appId);
			storagePaths.createUserDirectories(AppConfig.userInfo.account);
			MessageDbHelper.createMessageTable(this, AppConfig.userInfo.account);
		} catch (Exception ex) {
			Log.e("xytask",ex.toString());
		}

		// load may return null, in which case the logged-in flag is not set; a failing save is
		// ignored.
		AppConfig.settings = AppSettings.getInstance(this).load();
		if (AppConfig.settings != null) {
			AppConfig.settings.isLogin = true;
			try {
				AppConfig.settings.save();
			} catch (Exception e) {
			}
		}

		//保存登录信息
		SessionStore.saveSession(this,loginInfoCache.account, loginInfoCache.password, loginInfoCache.identify);
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//如果这个Activity已经存在Taks中,将之放到前台
		// MainActivity receives splashHide and mine=refresh as extras; finish removes this screen
		// so Back does not return to login.
		intent.putExtra("splashHide", "splashHideFlag");
		intent.putExtra("mine", "refresh");
		startActivity(intent);
		finish();
	}

	public void dismissProgress() {
		if (progressHud != null) {
			progressHud.f();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, new QqLoginListener());

		if (requestCode == 10100) {
			if (resultCode == 11101) {
				com.tencent.tauth.Tencent.handleResultData(data, new QqLoginListener());
			}
		}
	}


	public void ttLogin(View view){
		Intent intent = new Intent(LoginActivity.this, TTLoginActivity.class);
		startActivity(intent);
	}

	public void qqLogin(View view){
		// The instance is kept in the tencent field because QqLoginListener.onComplete uses it to
		// store the openid and token; a new instance is created on every tap.
		tencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		tencent.login(LoginActivity.this, "all", new QqLoginListener());
	}

	public void loginForThirdParty(View view){
		// show() is called before setContentView so that the inflated layout replaces the dialog's
		// default content.
		final AlertDialog dialog = new android.app.AlertDialog.Builder(context).create();
		dialog.show();
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_third_party_login,null,false);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		LinearLayout ll_cancel = (LinearLayout) dialogView.findViewById(R.id.ll_cancel);
		LinearLayout ll_tt	= (LinearLayout) dialogView.findViewById(R.id.third_login_tt);
		LinearLayout ll_qq	= (LinearLayout) dialogView.findViewById(R.id.third_login_qq);

		ll_tt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, TTLoginActivity.class);
				LoginActivity.this.startActivity(intent);
				dialog.dismiss();
			}
		});
		ll_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				tencent.login(LoginActivity.this, "all", new QqLoginListener());
				dialog.dismiss();
			}
		});
		ll_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	//qq登录
	private JSONObject userJson;
	private class QqLoginListener implements com.tencent.tauth.IUiListener {
		@Override
		public void onComplete(Object response) {

			JSONObject obj = (JSONObject) response;
			Log.i("LoginActivity:", "onComplete");

			String openId = obj.optString("openid");
			// Setting the openid and access token on the instance lets getQQToken below carry them
			// into the user-info request.
			tencent.setOpenId(openId);
			tencent.setAccessToken(obj.optString("access_token"), obj.optString("expires_in"));

			// The local account is derived from the openid; an empty result stops the flow with a
			// toast.
			final String qqAccount = IdGenerator.generateId(openId, 0);
			String validationString = null;

			if (TextUtils.isEmpty(qqAccount)) {
				Toast.makeText(LoginActivity.this, "生成账号失败", Toast.LENGTH_SHORT).show();
			} else {
				// userJson is a field shared by both callbacks: this one sets account, the fixed
				// QQ password string, identify and source, and the nickname callback adds nickname
				// before the JSON is sent.
				userJson = new JSONObject();

				try {
					userJson.put("account", qqAccount);
					userJson.put("password", "qq_login_password_placeholder");
					userJson.put("identify", openId);
					userJson.put("source", 2);
					validationString = Md5Utils.md5(qqAccount + AppConfig.getInstance().appToken);
				} catch (JSONException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				// clientId has the form "<account>|<md5 of account plus appToken>"; if hashing
				// failed, validationString stays null and the text "null" follows the bar.
				final String clientId = qqAccount + "|" + validationString;

				//获取个人信息
				com.tencent.connect.auth.QQToken info = tencent.getQQToken();
				com.tencent.connect.UserInfo userInfo = new com.tencent.connect.UserInfo(context.getApplicationContext(), info);

				userInfo.getUserInfo(new com.tencent.tauth.IUiListener() {
					@Override
					public void onComplete(Object response) {
						JSONObject obj = (JSONObject) response;
						Log.i("LoginActivity:", obj.toString());

						String name = obj.optString("nickname");

						try {

							// A nickname containing special characters is replaced by the
							// generated account name.
							if(IdGenerator.hasSpecialChars(name)){
								userJson.put("nickname", qqAccount);
							}else{

								userJson.put("nickname", name);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						final String json = userJson.toString();
						// LoginThread sends the user JSON first; only on success does
						// AltLoginThread send it again with clientId, and the account in that
						// reply is used to sign in. Results reach the UI through handler, which
						// runs on the main looper.
						new LoginThread(new ResultCallback() {
							@Override public void onSuccess(int resultCode, String result) {
								new AltLoginThread(new ResultCallback() {
									@Override public void onSuccess(int statusCode, String result) {
										try {
											JSONObject json = new JSONObject(result);
											final String account = json.optString("account");
											handler.post(new Runnable() {
												@Override public void run() {


													accountInput.setText(account);
													// The password is lowercased as the broadcast path
													// does, and identify is set to the openid just
													// before the click so that setCredentials receives
													// it.
													passwordInput.setText("qq_login_password_placeholder".toLowerCase());
													identify = openId;
													loginButton.performClick();

												}
											});
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override public void onError(int statusCode, String result) {
										handler.post(new Runnable() {
											@Override public void run() {
												Toast.makeText(LoginActivity.this, "请求失败,请检查您的网络", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}, json, clientId).start();
							}

							@Override public void onError(int statusCode, String result) {

								handler.post(new Runnable() {
									@Override public void run() {
										Toast.makeText(LoginActivity.this, "注册失败,请检查您的网络", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}, json).start();
					}

					@Override
					public void onError(com.tencent.tauth.UiError e) {
						// A failed or cancelled nickname request ends the flow here with only a
						// toast, and no account is registered.
						Toast.makeText(LoginActivity.this.context, "获取QQ昵称失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCancel() {
						Toast.makeText(LoginActivity.this.context, "取消获取QQ昵称", Toast.LENGTH_SHORT).show();
					}
				});

			}
		}

		@Override
		public void onError(com.tencent.tauth.UiError e) {
			// Authorization errors are logged with message and detail and reported by a toast; no
			// other state changes.
			Log.i("LoginActivity:", "errorMsg:" + e.errorMessage
				+ "errorDetail:" + e.errorDetail + "onError");
			Toast.makeText(LoginActivity.this.context, "授权发生错误", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this.context, "已取消", Toast.LENGTH_SHORT).show();
		}
	}
}
