/*
 * Settings screen with a back button, a logout handler and an entry to the about screen; layout
 * and goAboutOur take a View argument, the signature Android uses for onClick handlers named in
 * layout XML.
 */
package com.obvovik.comcap.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovik.comcap.R;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.zuijsapi.JsApiConfig;

/**
 * 设置页面
 */
public class SettingActivity extends Activity {
	
	private LinearLayout backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		
		backButton = (LinearLayout)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingActivity.this.finish();
			}
		});
	}
	
	/**
	 * Logs out: persists isLogin = false before dropping the settings object, clears the user info
	 * and JS API session, asks MainActivity to log out, then closes this screen.
	 */
	public void layout(View view) {
		if (AppConfig.settings != null) {
			AppConfig.settings.isLogin = false;
			try {
				// A failed save is only printed; the in-memory state is still cleared.
				AppConfig.settings.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppConfig.settings = null;
		}
		if (AppConfig.userInfo != null){
			AppConfig.userInfo = null;
		}
		if(JsApiConfig.accountSession!=null){
			JsApiConfig.accountSession = null;
		}
	
		if(AppConfig.mainActivity != null){
			((MainActivity)AppConfig.mainActivity).logout();
			AppConfig.mainActivity = null;			
		}
		finish();
	}
	
	public void goAboutOur(View view){
		Intent intent = new Intent(this, AboutOurActivity.class);
		startActivity(intent);
	}
}
