/*
 * Runs the app's main screen: a pager holding a home page and a "mine" page, switched by two
 * bottom radio tabs. On creation it builds the views in a fixed order, installs or upgrades the
 * bundled web resources, schedules the daily tip, registers a broadcast receiver, and one second
 * later decides between automatic login and sending the user to LoginActivity. Fragments register
 * themselves as Refreshable listeners in onAttachFragment, and the lifecycle callbacks, the
 * broadcast receiver and the login result all talk to them through refresh. mHandler receives the
 * latest-version reply and login outcome codes, and the lifecycle methods write 1 or 0 to a shared
 * file to record whether this screen is in front.
 */
package com.obvovik.comcap.View;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.obvovik.BaseControl.NoScrollViewPager;
import com.obvovik.comcap.Receiver.DayTipReceiver;
import com.obvovik.comcap.Service.DayTipJobService;
import com.obvovik.comcap.base.Refreshable;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.AppSettings;
import com.obvovik.comcap.model.LoginInfo;
import com.obvovik.comcap.model.UserInfo;
import com.obvovik.comcap.net.LoginController;
import com.obvovik.comcap.net.NetworkTasks.LatestVersionThread;
import com.obvovik.comcap.network.SessionStore;
import com.obvovik.comcap.xytapplication;
import com.obvovik.util.DeviceUtils;
import com.obvovik.util.FileUtils;
import com.obvovik.util.HomepageResolver;
import com.obvovik.util.ImageUtils;
import com.obvovik.util.MessageDbHelper;
import com.obvovik.util.StatusBarHelper;
import com.obvovik.util.StoragePaths;
import com.obvovik.util.TextFileUtil;
import com.obvovik.util.UpdateManager;
import com.obvovik.util.ZipUtil;
import com.obvovik.zuijsapi.AccountSession;
import com.obvovik.zuijsapi.AppState;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.JsBridge.JsCallback;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener, Thread.UncaughtExceptionHandler {
	private static final String TAG = "MainActivity";
	private Context mContext = null;
	
	private static final int RESULT_CODE_STARTCAMERA = 2;

	/**
	 * Tab constants are also ViewPager page indexes, so they must match the order of the fragments
	 * array below.
	 */
	public static final int TAB_RECORDS = 0;
	public static final int TAB_MINE = 1;
	
	/**
	 * These strings are passed to the fragments' refresh when this screen is resumed or paused.
	 */
	public static final String MAIN_APPEAR = "main_appear";
	public static final String MAIN_DISAPPEAR = "main_disappear";
	// Fragment列表
	HomeFragment mainFragment = new HomeFragment(AppConfig.getInstance().indexPath);
	MineFragment mineFragment = new MineFragment();

	/**
	 * Position 0 is the home page and position 1 the mine page, matching TAB_RECORDS and TAB_MINE.
	 */
	Fragment[] fragments = {mainFragment, mineFragment};

	// 當前狀態
	private int mState = 0;

	private RadioButton rdoRecords, rdoMine;

	private RelativeLayout tab1;
	private RelativeLayout tab2;
	private NoScrollViewPager viewPager;

	/**
	 * Static, so it outlives recreated activities; onCreate decodes and rounds it only when it is
	 * still null.
	 */
	public static Bitmap g_DefaultFaceBitmap = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		setContentView(com.obvovik.comcap.R.layout.activity_main);

		mContext = this;

		// onDestroy restores xytapplication.defaultHandler only if this activity is still the
		// installed handler.
		Thread.setDefaultUncaughtExceptionHandler(this);

		xytapplication.averageScale = xytapplication.updateScreenScale(this); // 获取全局屏幕的分辨率信息
		AppConfig.getInstance().syncBridgeSettings();
		
		// The order matters: InitView looks up the views, InitViewState uses launchLayout and
		// viewPager, and BindEvent attaches listeners to the radio buttons and tab layouts, so any
		// other order would hit null views.
		InitView(); // 初始化控件设置
		InitViewState(); // 设置各种初始状态
		BindEvent(); // 事件绑定

		// 检查资源
		compareWebAppVersion();

		if (g_DefaultFaceBitmap == null) {
			g_DefaultFaceBitmap = ImageUtils.toRoundedCorners(BitmapFactory.decodeResource(this.mContext.getResources(), com.obvovik.comcap.R.drawable.defaultface), 16.0F);
		}
		// Static reference to the live screen; onDestroy sets it back to null.
		AppConfig.mainActivity = this;
		
		// registe message receiver
		registerMessageReceiver();
		
		// 启动定时器
		startDayTip(21);

		refreshMine();
	}
	
	/**
	 * One second after creation, checks whether the launching intent carried the extra "mine" with
	 * the value "refresh" and, if so, asks the mine fragment to reload.
	 */
	private void refreshMine(){		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = getIntent();
				String refresh = intent.getStringExtra("mine");
				if(refresh != null &&  refresh.equals("refresh") ){
					mMineListener.refresh("refresh");
				}
			}
		}, 1000);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Above KitKat the status bar is styled once the main queue goes idle; the idle handler
		// returns false so it runs only once, but the layout listener it adds re-applies the
		// background after every layout change.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {

					if (isStatusBar()) {
						//重设StatusBar背景
						initStatusBar();
						//布局变化时重新设置StatusBar背景
						getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
								initStatusBar();
							}
						});
					}

					return false;
				}
			});
		} else {
			//sdk <= 19 使用常规方式设置Status标题栏背景
			StatusBarHelper.setStatusBarColor(this, 0xFF14B3F5);
		}
	}
	/**
	 * 定时器 AlarmManager
	 * @param hour
	 */
	public void startDayTip(int hour) {
		long day_time = 24 * 60 * 60 * 1000;
		Calendar calendar = Calendar.getInstance();
		Date curDate = new Date();
		calendar.setTime(curDate);

		int houroftoday = calendar.get(Calendar.HOUR_OF_DAY);
		int minuteoftoday = calendar.get(Calendar.MINUTE);
		int secondoftoday = calendar.get(Calendar.SECOND);

		int starttime;
		if (houroftoday < hour) {
			starttime = (hour - houroftoday) * 60 * 60 - minuteoftoday * 60 - secondoftoday;
		} else {
			// Integer arithmetic: 86,400,000 ms fits in an int, so the cast and division give
			// exactly 86400 seconds.
			starttime = (hour - houroftoday) * 60 * 60 - minuteoftoday * 60 - secondoftoday + (int) day_time / 1000;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			try {
				// Fixed job id 1: scheduling a job with an id that already exists replaces the old
				// job, so calling this on every onCreate does not pile up periodic jobs.
				JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), DayTipJobService.class.getName()));
				builder.setRequiresCharging(false);   //是否充电的情况下才执行.
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);   //不需要联网
				builder.setPersisted(true);   //设置手机重启任务依然存在
				// Periodic every 15 minutes, independent of the hour argument; the job service
				// decides what to do on each run.
				builder.setPeriodic(15 * 60 * 1000);	// 间隔时长
				
				JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

				jobScheduler.schedule(builder.build());
			} catch (Exception e) {
				Log.e("xytask", "scheduleNotifications failure:" + e.toString());
			}
		} else {
			// Before Lollipop a one-shot wake-up alarm is set instead. The fixed action and
			// request code 0 give the same PendingIntent each time, so a new alarm replaces the
			// previous one.
			Intent intentAlarm = new Intent(this, DayTipReceiver.class);
			intentAlarm.setAction("DAYTIP_TIMER");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// starttime is at most about 86400, so starttime * 1000 stays within int range.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (starttime * 1000), pendingIntent);
		}
	}

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * All five permissions are requested together whenever the check below finds one missing.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.CAMERA",
			"android.permission.READ_CALENDAR",
			"android.permission.WRITE_CALENDAR" };

	/**
	 * Checks write storage, camera and read calendar only. If any of the three is not granted, it
	 * requests the whole PERMISSIONS_STORAGE list under request code 1. Any exception is printed
	 * and ignored.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		try {
			// Check if we have write permission
			int permission_readstorage = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			int permission_storagecamera = activity.checkSelfPermission("android.permission.CAMERA");
			int permission_storagecalendar = activity.checkSelfPermission("android.permission.READ_CALENDAR");
			if (permission_readstorage != PackageManager.PERMISSION_GRANTED || permission_storagecamera != PackageManager.PERMISSION_GRANTED || permission_storagecalendar != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		if (mContext == null)
			mContext = this;

		super.onResume();
		if (mHomeListener != null)
			mHomeListener.refresh(MainActivity.MAIN_APPEAR);
		if (mMineListener != null)
			mMineListener.refresh(MainActivity.MAIN_APPEAR);
		try {
			TextFileUtil.writeLockedInt(mContext, 1, StoragePaths.getInstance(mContext).activitiesFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mHomeListener != null)
			mHomeListener.refresh(MainActivity.MAIN_DISAPPEAR);
		if (mMineListener != null)
			mMineListener.refresh(MainActivity.MAIN_DISAPPEAR);
		
		try {
			TextFileUtil.writeLockedInt(mContext, 0, StoragePaths.getInstance(mContext).activitiesFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		AppConfig.mainActivity = null;
		if(mMessageReceiver != null)
			this.unregisterReceiver(mMessageReceiver);
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			Thread.setDefaultUncaughtExceptionHandler(xytapplication.defaultHandler);
		}

		try {
			TextFileUtil.writeLockedInt(mContext, 0, StoragePaths.getInstance(mContext).activitiesFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// 当前处于哪个fragment
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			switch (buttonView.getId()) {
			case com.obvovik.comcap.R.id.main_tab_records:
				switchState(TAB_RECORDS);
				break;
			case com.obvovik.comcap.R.id.main_tab_mine:
				switchState(TAB_MINE);
				break;
			default:
				switchState(TAB_RECORDS);
				break;
			}
		}
	}

	public void setCurrentItem(int state) {
		switchState(state);
	}

	/**
	 * 切换当前标签页
	 * 
	 * @param state
	 */
	private void switchState(int state) {
		if (mState != state) {

			// 恢复之前的状态
			mState = state;
			rdoRecords.setChecked(false);
			rdoMine.setChecked(false);

			// 加载新的状态
			viewPager.setCurrentItem(state);
			switch (mState) {
			case TAB_RECORDS:
				rdoRecords.setChecked(true);
				
				break;
			
			case TAB_MINE:
				rdoMine.setChecked(true);
				break;
				
			default:
				break;
			}
		}
	}


	/**
	 * Set in onAttachFragment and null until the matching fragment attaches, which is why most
	 * callers check for null first.
	 */
	private Refreshable mHomeListener;
	private Refreshable mMineListener;

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			if (fragment instanceof HomeFragment) {
				mHomeListener = (Refreshable) fragment;
			} else if (fragment instanceof MineFragment) {
				mMineListener = (Refreshable) fragment;
			}
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}

	private HuaweiApiClient mClient;
	/**
	 * Builds the Huawei push client. A successful connection requests a token, a suspended
	 * connection reconnects, and a failure only logs the error code.
	 */
	public void InitHuaWeiPush() {
		mClient = new HuaweiApiClient.Builder(this)
				.addApi(HuaweiPush.PUSH_API)
				.addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected() {
						getTokenAsyn();
					}

					@Override
					public void onConnectionSuspended(int i) {
						mClient.connect(MainActivity.this);
					}})
				.addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {
						Log.i(TAG, "HuaweiApiClient连接失败，错误码：" + connectionResult.getErrorCode());
					}})
				.build();
		mClient.connect(this);
	}

	/**
	 * Needs a connected mClient, otherwise it logs and returns. The token callback starts a
	 * background thread that awaits the same pending result.
	 */
	private void getTokenAsyn() {
		if (!mClient.isConnected()) {
			Log.v(TAG, "获取token失败，原因：HuaweiApiClient未连接");
			return;
		}

		final com.huawei.hms.support.api.client.PendingResult pendingResult = HuaweiPush.HuaweiPushApi.getToken(mClient);
		pendingResult.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Object o) {
				handleResult((TokenResult) o);
			}

			public void handleResult(TokenResult result){
				new Thread() {
					@Override
					public void run() {
						pendingResult.await();
					}
				}.start();
			}
		});
	}

	private LinearLayout launchLayout;
	/**
	 * Halves the intrinsic size of the top drawable (index 1) of the records tab and applies that
	 * size to both tabs' icons, so the mine icon takes the records icon's dimensions.
	 */
	public void InitView() {
		launchLayout = (LinearLayout) findViewById(com.obvovik.comcap.R.id.launchlayerout);
		rdoRecords = (RadioButton) findViewById(com.obvovik.comcap.R.id.main_tab_records);
		rdoMine = (RadioButton) findViewById(com.obvovik.comcap.R.id.main_tab_mine);
		viewPager = (NoScrollViewPager) findViewById(com.obvovik.comcap.R.id.viewpager);

		Drawable[] tabRecords = rdoRecords.getCompoundDrawables();
		Drawable[] tabMine = rdoMine.getCompoundDrawables();
		// 定义底部标签图片大小和位置
		int heightRecords = tabRecords[1].getIntrinsicHeight() / 2;
		int widthRecords = tabRecords[1].getIntrinsicWidth() / 2;

		tabRecords[1].setBounds(0, 0, widthRecords, heightRecords);
		tabMine[1].setBounds(0, 0, widthRecords, heightRecords);

		rdoRecords.setCompoundDrawables(null, tabRecords[1], null, null);
		rdoMine.setCompoundDrawables(null, tabMine[1], null, null);

		tab1 = (RelativeLayout) findViewById(com.obvovik.comcap.R.id.tab1layout);
		tab2 = (RelativeLayout) findViewById(com.obvovik.comcap.R.id.tab2layout);
	}

	/**
	 * Without a "splashHide" extra, starts the latest-version check, whose reply reaches mHandler
	 * as message 0. With the value "splashHideFlag" it registers push and hides the launch layer
	 * at once instead. mUpdateManager is created after the thread starts, but mHandler handles
	 * messages on the main thread only after this method returns, so it is set by then.
	 */
	public void InitViewState() {
		// 判断是否更新
		Intent intent = getIntent();
		String splash = intent.getStringExtra("splashHide");
		if (TextUtils.isEmpty(splash)) {
			new LatestVersionThread(mHandler).start();
		} else {
			if (splash.equals("splashHideFlag")) {
				registerPush();
				launchLayout.setVisibility(View.GONE);
			}
		}
		
		//初始化更新
		mUpdateManager = new UpdateManager(mContext, AppConfig.getInstance().apkDownloadUrl, mHandler);
		
		// The adapter receives the fragments array, so page order follows that array.
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		
		// The login decision waits one second after setup.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mainJumpLogin();
			}
		}, 1000);
	}

	public void BindEvent() {
		rdoRecords.setOnCheckedChangeListener(this);
		rdoMine.setOnCheckedChangeListener(this);

		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentItem(TAB_RECORDS);
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentItem(TAB_MINE);
			}
		});

		// When the pager changes page by itself, the radio buttons are re-synced: both are
		// cleared, then the button for position 0 or 1 is checked.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// 恢复按钮状态
				rdoRecords.setChecked(false);
				rdoMine.setChecked(false);
				
				if (position == 0)
					rdoRecords.setChecked(true);
				else if (position == 1)
					rdoMine.setChecked(true);
			}
		});
	}

	/**
	 * Used when a user is already in memory: registers push and hides the launch layer after two
	 * seconds, without a network login.
	 */
	public void doLogin() {
		registerPush();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				launchLayout.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	/**
	 * Takes the last entry of the saved sessions as the most recent login. If AppConfig.userInfo
	 * already has an account, it loads settings, creates that user's directories, message table
	 * and database, and continues without credentials. Otherwise a saved session whose settings
	 * say isLogin logs in again with the stored credentials. Every other case goes to the login
	 * screen after two seconds, and exceptions are printed and dropped.
	 */
	private void mainJumpLogin(){
		LoginInfo savedLogin = null;
		//需要使用原生的sessions文件
		List<LoginInfo> users = SessionStore.loadSessions(this);
		if (users != null && users.size() > 0) {
			savedLogin = users.get(users.size() - 1);
		}
		try {
			if (AppConfig.userInfo != null && !TextUtils.isEmpty(AppConfig.userInfo.account)) {
			    if (AppConfig.userInfo != null) {
			        String account = AppConfig.userInfo.account;
			        AppConfig.settings = AppSettings.getInstance(mContext).load();
			        
			        Log.i("xytask", "判断是否自动登录：" + AppConfig.userInfo.account + "," + AppConfig.settings.soundEnabled);
			        
					// 生成该用户目录
					StoragePaths storagePaths = StoragePaths.getInstance(mContext);
					storagePaths.setPackageName(AppConfig.getInstance().appId);
					storagePaths.createUserDirectories(account);

					MessageDbHelper.createMessageTable(mContext, account);
					MessageDbHelper.createDatabase(mContext,account);
					
					doLogin();
				} else {
					delayToLogin();
				}
			} else if (savedLogin != null) {
				if (AppConfig.userInfo == null) {
					AppConfig.userInfo = new UserInfo();
				}

				// Only the account is copied into the user info here; the password and identify
				// are passed straight to doLogin.
				AppConfig.userInfo.account = savedLogin.account;
				StoragePaths pathConfig = StoragePaths.getInstance(mContext);
				pathConfig.setPackageName(AppConfig.getInstance().appId);
				AppConfig.settings = AppSettings.getInstance(mContext).load();
				
				Log.i("xytask", "判断是否自动登录：" + AppConfig.settings.isLogin);
				
				if (AppConfig.settings.isLogin) {
					doLogin(savedLogin.account, savedLogin.password, savedLogin.identify);
				} else {
					delayToLogin();
				}
			} else {
				delayToLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jumpToLogin(){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * Hands the credentials to the login controller and starts the login; the launch layer is
	 * hidden two seconds later whatever the outcome. If setCredentials throws
	 * NoSuchAlgorithmException, it is printed and login() is still called.
	 */
	public void doLogin(String userName, String password, String identify) {
		try {
			mLoginController.setCredentials(userName, password, identify);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		mLoginController.login();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				launchLayout.setVisibility(View.GONE);
			}
		}, 2000);
	}
	
	/**
	 * Picks the push service by manufacturer name, ignoring case; on any other manufacturer no
	 * push is registered.
	 */
	private void registerPush()
    { 
    	if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
        {
        	MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }

    	if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei"))
        {
        	InitHuaWeiPush();
        }
    }
	
	/**
	 * Opens LoginActivity two seconds later and finishes this screen, so the back key cannot
	 * return here.
	 */
	private void delayToLogin() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				MainActivity.this.startActivity(intent);
				MainActivity.this.finish();
			}
		}, 2000);
	}

	/**
	 * Parses the login reply. A missing "userid" becomes 0 through optInt, a missing "url" becomes
	 * an empty string, and text that is not a JSON object throws JSONException to the caller. The
	 * home page URL is stored first, then an AccountSession is built from the controller's login
	 * info. After that the home fragment gets "refresh", settings are reloaded, the home fragment
	 * gets "dojob", and the mine fragment gets "refresh", in that order.
	 */
	public void okLogin(String result) throws JSONException {
		JSONObject jObj = new JSONObject(result);
		
		int userid = jObj.optInt("userid");
		
		String url = jObj.optString("url");
		
		JsApiConfig.getInstance().setHomepage(mContext, url);
		
		final LoginInfo loginInfo = mLoginController.getInfo();
		JsApiConfig.accountSession = new AccountSession();
		JsApiConfig.accountSession.userId = userid;
		JsApiConfig.accountSession.account = loginInfo.account;
		JsApiConfig.accountSession.password = loginInfo.password;
		registerPush();
		
		mHomeListener.refresh("refresh");
		
		AppConfig.settings = AppSettings.getInstance(mContext).load();
		
		mHomeListener.refresh("dojob");
		
		mMineListener.refresh("refresh");
	}
	
	/**
	 * Routes broadcasts to the fragments: the hybrid-message action goes to both with the whole
	 * intent, while the two ZUI actions pass only their "list" or "message" extra to the home
	 * fragment. Exceptions are printed and ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action)){
					if(mHomeListener != null)
						mHomeListener.refresh(intent);
					
					if(mMineListener != null)
						mMineListener.refresh(intent);
					
				}else if ("ZUI_MESSAGE_RECEIVED_ACTION".equals(action)) {
					if(mHomeListener != null){
						Serializable serializable = intent.getSerializableExtra("list");
						mHomeListener.refresh(serializable);
					}
				} else if ("ZUI_COMMON_STRING_ACTION".equals(action)) {
					if(mHomeListener != null){
						Serializable serializable = intent.getSerializableExtra("message");
						mHomeListener.refresh(serializable);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private UpdateManager mUpdateManager = null;
	private String mLatestVersion;
	boolean mbNeedMustUpdate = false;
	// 登录客户端
	private LoginController mLoginController = new LoginController(this);
	private LoginInfo m_loginInfo = new LoginInfo();
	/**
	 * Runs on the main thread. Message 0 carries "version,flag", for example "2.1.0,1", which
	 * gives mLatestVersion "2.1.0" and a forced update because the flag is 1. An update is offered
	 * only if DeviceUtils reports the installed version is older, and any parse error is ignored.
	 * Codes 4, 5 and -999 rerun mainJumpLogin at once, and -1 reruns it after two seconds.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					String latestVersionInfo = msg.obj.toString();
					Log.i("xytask", "LatestVersionInfo结果22：" + latestVersionInfo);
					//add update
					String[] strArr = latestVersionInfo.split(",");
					mLatestVersion = strArr[0];
					mbNeedMustUpdate = Integer.valueOf(strArr[1]) == 1;
					if (DeviceUtils.isUpdateNeeded(DeviceUtils.getAppVersion(mContext), mLatestVersion)) {
						if(mbNeedMustUpdate)
							mUpdateManager.forceUpdate(mLatestVersion);
						else
							mUpdateManager.promptUpdate(mLatestVersion);
					}
				} catch (Exception e) {
				}
				break;
			case 5:
				mainJumpLogin();
				break;
			case 4:
				mainJumpLogin();
				break;
				
			case -1:
				new Handler().postDelayed(new Runnable() {
			        public void run() {
			            // delay execution and jump to login activity
			        	mainJumpLogin();
			        }
			    }, 2000);
				break;
			case -999:
				mainJumpLogin();
				break;
			}

		}

	};

	private MessageReceiver mMessageReceiver;
	/**
	 * Registered at system-high priority, and only senders holding AppState.BROADCAST_PERMISSION
	 * can deliver these three actions; onDestroy unregisters it.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("ZUI_COMMON_STRING_ACTION");
		filter.addAction("ZUI_MESSAGE_RECEIVED_ACTION");
		filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
		this.registerReceiver(mMessageReceiver, filter, AppState.BROADCAST_PERMISSION, null);
	}

	@Override 
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.i("xytask", "uncaughtException:" + ex.toString());
		if (xytapplication.defaultHandler != null) {
			xytapplication.defaultHandler.uncaughtException(thread, ex);
		}
	}
	
	@SuppressWarnings("static-access")
	public void logout() {
		Intent intent = new Intent(this.mContext, LoginActivity.class);
		intent.putExtra("action", "logout");
		this.startActivity(intent);
		this.finish();
	}
	
	/**
	 * Uses the stored home page, falls back to AppConfig's indexPath when it is empty, and then
	 * lets HomepageResolver rewrite the result.
	 */
	public String getUrl() {
		String indexPath = AppConfig.getInstance().indexPath;
		String url = JsApiConfig.getInstance().getHomepage(this.mContext);
		url = TextUtils.isEmpty(url) ? indexPath : url;

		// 处理替换url特殊点
		url = HomepageResolver.resolve(url, this.mContext);

		return url;
	}

	/**
	 * Reads the installed web-app version file. If it is empty, or the version bundled in the
	 * assets is newer, it extracts the assets zip. Any exception is logged and the current files
	 * are kept.
	 */
	private void compareWebAppVersion() {
		try {
			String installedVersion = FileUtils.readFileText(StoragePaths
					.getInstance(this.mContext).getVersionFile());

			if (TextUtils.isEmpty(installedVersion)) {
				unzipFromAssets();
				Log.i("question", "解压1");
			} else if (this.isAssetsVersionNewer(installedVersion)) {		
				unzipFromAssets();
			}
		} catch (Exception e) {
			Log.e("xytask", "compareWebAppVersion error:" + e.toString());
		}
	}

	/**
	 * Extracts the web-app zip into the HTML directory on a background thread. needCopyVersion is
	 * true only when extraction failed, and in that case the version file is not copied, so the
	 * old version stays recorded and the next launch tries again.
	 */
	private void unzipFromAssets() {
		new Thread() {
			@Override
			public void run() {
				boolean needCopyVersion = false;
				try {
					ZipUtil.unzip(mContext,
							StoragePaths.getInstance(mContext).webAppZipName,
							StoragePaths.getInstance(mContext).getHtmlDir(),
							true);
				} catch (Exception e) {
					needCopyVersion = true;
					Log.i("question", "解压失败:" + e);
					e.printStackTrace();
				}

				if (!needCopyVersion) {
					try {
						FileUtils.copyAssetDir(
								mContext,
								StoragePaths.getInstance(mContext).versionFileName,
								StoragePaths.getInstance(mContext)
										.getVersionFile());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Logged whether or not the extraction succeeded.
				Log.i("question", "解压成功");
			}
		}.start();
	}

	/**
	 * Compares dotted version numbers part by part over the installed version's parts. For
	 * installed "1.2.3" and assets "1.3.0", part 0 ties at 1, and at part 1 3 > 2 returns true. At
	 * the first part where the assets version is lower it stops with false, and all-equal also
	 * gives false.
	 */
	private boolean isAssetsVersionNewer(String installedVersion) {
		boolean res = false;

		String assetsVersion = FileUtils.readAssetText(mContext,
				StoragePaths.getInstance(mContext).versionFileName);
		// 去掉那一串空格
		installedVersion = installedVersion.trim().replaceAll("\\s+", "");
		assetsVersion = assetsVersion.trim().replaceAll("\\s+", "");
		// debug
		Log.i(AppConfig.getInstance().appId, "scardVerStr=" + installedVersion + ",retAssetsVerStr:" + assetsVersion);

		String[] installedParts = installedVersion.split("\\.");
		String[] assetsParts = assetsVersion.split("\\.");
		for (int i = 0; i < installedParts.length; i++) {
			int assetsPart = Integer.parseInt(assetsParts[i]);
			int installedPart = Integer.parseInt(installedParts[i]);
			if (assetsPart > installedPart) {
				res = true;
				break;
			} else if (assetsPart < installedPart) {
				break;
			}
		}
		return res;
	}
	
	private long mExitTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.exitApp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A first press, or one more than 2000 ms after the last, shows the toast and records the
	 * time. A second press within 2000 ms finishes the screen; mExitTime starts at 0, so the very
	 * first press always shows the toast.
	 */
	private void exitApp() {
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, "再按一次确认退出", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();

		} else {
			finish();
		}
	}
	
	/**
	 * Bundles the JSON and callback into one object so they reach the home fragment through its
	 * single refresh entry point.
	 */
	public void setTitleButton(JSONObject json, JsCallback button) {
		Log.i("xytask", "in mainactivity settitlebutton:" + json);
		TitleButtonData data = new TitleButtonData();
		data.json = json;
		data.button = button;
		
		mHomeListener.refresh(data);
	}
	
	public class TitleButtonData {
		JSONObject json = null;
		JsCallback button = null;
	}

	private View statusBarView;
	/**
	 * Looks up the platform's "statusBarBackground" view by identifier and caches it. If it is not
	 * found, statusBarView stays null and the lookup is repeated on the next call.
	 */
	public void initStatusBar() {
		if (statusBarView == null) {
			int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
			statusBarView = getWindow().findViewById(statusBarId);
		}

		if (statusBarView != null){
			statusBarView.setBackgroundResource(com.obvovik.comcap.R.drawable.toolbar_bg);
		}
	}

	//子类如果不需要设置沉浸视图，需要重写此方法，返回false
	protected boolean isStatusBar() {
		return true;
	}
}
