package com.obvovik.res;

/**
 * Fixed resource ids; they must match the generated R values, or lookups will hit the wrong
 * resource.
 */
public final class ResourceIds {
	public static final class ProgressIds {
		public static final int update_progress;

		static {
			update_progress = 2131493045;
		}
	}
	
	public static final class DialogIds {
		public static final int dialog_autoupdate;

		static {
			dialog_autoupdate = 2130968614;
		}
	}
}
