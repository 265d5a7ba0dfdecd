/*
 * Shows the About screen: a title, a back button that finishes the activity, and a version line
 * that joins the installed package's version name with the text of a version file. The public
 * handlers take a View, the signature that android:onClick in a layout needs. They dial the phone
 * number shown on screen, open the shown company URL in MyWebBrowserActivity, and send the user to
 * this app's page in a store chosen by device manufacturer.
 */
package com.obvovik.comcap.View;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.util.DeviceUtils;
import com.obvovik.util.FileUtils;
import com.obvovik.util.StoragePaths;
import com.obvovik.comcap.R;
import com.obvovik.comcap.base.BaseActivity;

public class AboutOurActivity extends BaseActivity {

	private LinearLayout backLayout = null;
	private TextView titleView = null;
	private Context context;

	private TextView versionView;
	private TextView phoneView;
	private TextView companyUrlView;

	//各大市场的包名
	private final String xiaomiMarket = "com.xiaomi.market";
	private final String huaweiMarket = "com.huawei.appmarket";
	private final String oppoMarket   = "com.oppo.market";
	/**
	 * 初始化视图
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_our);
		context = this;
		initViews();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {

		backLayout = (LinearLayout) findViewById(R.id.btnBack);
		titleView = (TextView) findViewById(R.id.txtTitle);

		versionView=(TextView)findViewById(R.id.about_our_version);
		phoneView=(TextView)findViewById(R.id.about_out_phone);
		companyUrlView=(TextView)findViewById(R.id.about_our_company_url);

		titleView.setText("关于咔咔执行力");
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String packageVer=DeviceUtils.getVersionName(this);
		String fileVer=null;
		try{
			// All whitespace, including a trailing newline, is stripped from the file text; if
			// reading fails, fileVer stays null and the line reads like "版本1.0(Innull)".
			fileVer= FileUtils.readFileText(StoragePaths.getInstance(this).getVersionFile()).replaceAll("\\s+","");
		}  catch(Exception ex){
			ex.printStackTrace();
		}



		versionView.setText("版本"+packageVer+"(In"+fileVer+")");
	}

	public void callPhone(View view){
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed; the number is whatever text the TextView currently shows.
		final Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneView.getText().toString()));
		startActivity(call);
	}

	public void goCompanyUrl(View view){
		Intent intent = new Intent(this, MyWebBrowserActivity.class);
		intent.putExtra("url",companyUrlView.getText().toString());
		startActivity(intent);
	}

	public void thinkApp(View view){
		// Two manufacturer names are matched exactly, ignoring case, and a third by substring of
		// the lowercased name. Each of those opens its own market only when that package is
		// installed and otherwise shows a toast, while any other manufacturer calls openMarket
		// with a null market package.
		if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			if(DeviceUtils.isAppInstalled(context, xiaomiMarket)) {
				DeviceUtils.openMarket(context.getPackageName(), xiaomiMarket, context);
			}else {
				Toast.makeText(context, "您尚未安装应用市场！", Toast.LENGTH_SHORT).show();
			}
		}else if(Build.MANUFACTURER.toLowerCase().contains("huawei")) {
			if(DeviceUtils.isAppInstalled(context, huaweiMarket)) {
				DeviceUtils.openMarket(context.getPackageName(), huaweiMarket, context);
			}else {
				Toast.makeText(context, "您尚未安装应用市场！", Toast.LENGTH_SHORT).show();
			}
		}else if(Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
			if(DeviceUtils.isAppInstalled(context, oppoMarket)) {
				DeviceUtils.openMarket(context.getPackageName(), oppoMarket, context);
			}else {
				Toast.makeText(context, "您尚未安装应用市场！", Toast.LENGTH_SHORT).show();
			}
		}else {
			DeviceUtils.openMarket(context.getPackageName(), null, context);
		}
	}

}
