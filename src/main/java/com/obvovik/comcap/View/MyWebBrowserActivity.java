/*
 * Subclass of WebBrowserActivity that adds no behavior; onCreate only delegates to it.
 */
package com.obvovik.comcap.View;

import android.os.Bundle;

import com.obvovik.zuijsapi.WebBrowserActivity;

public class MyWebBrowserActivity extends WebBrowserActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	

}
