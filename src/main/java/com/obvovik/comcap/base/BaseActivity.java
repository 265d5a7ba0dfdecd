package com.obvovik.comcap.base;

import android.app.Activity;

/**
 * 各页面的基类
 */
public class BaseActivity extends Activity {
}
