/*
 * Gathers resource ids for layouts, views and drawables into nested classes grouped by kind, so
 * other code can refer to them through ResourceIds instead of the app's R class. Most fields copy
 * their values from com.obvovik.comcap.R. The progress and dialog ids are instead fixed integers
 * set in static initializers, so they do not follow R.
 */
package com.obvovik.res;

public final class ResourceIds {
	/**
	 * These are the browser activity layout and the text-input dialog layout.
	 */
	public static final class LayoutIds {
		public static final int activity_webbrowser = com.obvovik.comcap.R.layout.activity_webbrowser;
		public static final int dialog_input = com.obvovik.comcap.R.layout.dialog_input;
	}

	/**
	 * View ids are copied from R.id under the same names.
	 */
	public static final class WidgetIds {
		public static final int btnBack = com.obvovik.comcap.R.id.btnBack;
		public static final int btnDismiss = com.obvovik.comcap.R.id.btnDismiss;
		public static final int btnRight = com.obvovik.comcap.R.id.btnRight;
		public static final int txtTitle = com.obvovik.comcap.R.id.txtTitle;
		public static final int backTitle = com.obvovik.comcap.R.id.backTitle;
		public static final int topIcon = com.obvovik.comcap.R.id.topIcon;
		public static final int rightIcon = com.obvovik.comcap.R.id.rightIcon;
		public static final int rightTitle = com.obvovik.comcap.R.id.rightTitle;
		public static final int webtopbar = com.obvovik.comcap.R.id.webtopbar;
		public static final int webview_container = com.obvovik.comcap.R.id.webview_container;
		public static final int progressbar = com.obvovik.comcap.R.id.progressbar;
		public static final int dialg_input_edit = com.obvovik.comcap.R.id.dialg_input_edit;
		public static final int btn_ok = com.obvovik.comcap.R.id.btn_ok;
		public static final int ll_cancel = com.obvovik.comcap.R.id.ll_cancel;
	}

	/**
	 * Drawable ids are copied from R.drawable under the same names.
	 */
	public static final class DrawableIds {
		public static final int toolbar_bg = com.obvovik.comcap.R.drawable.toolbar_bg;
		public static final int back = com.obvovik.comcap.R.drawable.back;
		public static final int close = com.obvovik.comcap.R.drawable.close;
		public static final int navmore_sel = com.obvovik.comcap.R.drawable.navmore_sel;
		public static final int home = com.obvovik.comcap.R.drawable.home;
		public static final int minesetting = com.obvovik.comcap.R.drawable.minesetting;
		public static final int add = com.obvovik.comcap.R.drawable.add;
		public static final int exchange = com.obvovik.comcap.R.drawable.exchange;
	}

	/**
	 * Because the value is assigned in a static block, the field is not a compile-time constant.
	 * Callers read it from this class at run time rather than having it inlined, and it cannot
	 * serve as a switch case label.
	 */
	public static final class ProgressIds {
		public static final int update_progress;

		static {
			update_progress = 2131493045;
		}
	}
	
	/**
	 * Same pattern as ProgressIds: a literal id fixed here rather than taken from R.
	 */
	public static final class DialogIds {
		public static final int dialog_autoupdate;

		static {
			dialog_autoupdate = 2130968614;
		}
	}
}
