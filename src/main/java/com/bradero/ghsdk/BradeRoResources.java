/*
 * Holds integer resource identifiers, grouped by resource kind into nested static classes that,
 * like the outer class, cannot be instantiated. Code elsewhere reads these fields directly instead
 * of looking names up at runtime.
 */
package com.bradero.ghsdk;

/**
 * Resource ids of the SDK.
 */
public final class BradeRoResources {
	private BradeRoResources() {}

	public static final class attr {
		private attr() {}

		/**
		 * These ids are public static but not final, so code can reassign them at runtime, and
		 * every reader sees the change.
		 */
		public static int fullscreenBackgroundColor = 2130968762;
        public static int fullscreenTextColor = 2130968763;
    }
	public static final class color {
		private color() {}

		public static int black_overlay = 2131099711;
        public static int light_blue_600 = 2131099772;
        public static int light_blue_900 = 2131099773;
        public static int light_blue_A200 = 2131099774;
        public static int light_blue_A400 = 2131099775;
    }
	public static final class drawable {
		private drawable() {}

		public static int ghsdk_abc_ic_clear_mtrl_alpha = 2131230970;
	}
	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 2131689474;
	}
	public static final class string {
		private string() {}

		public static int agree = 2131886113;
		public static int agree_opt_out = 2131886114;
		public static int disagree = 2131886211;
		public static int disagree_cancel = 2131886212;
		public static int disagree_optIn = 2131886213;
		public static int dummy_button = 2131886214;
		public static int dummy_content = 2131886215;
		public static int gdpr_consent_message = 2131886221;
		public static int gdpr_consent_title = 2131886222;
		public static int gdpr_optout_message = 2131886223;
		public static int gdpr_optout_title = 2131886224;
		public static int gdpr_prefs = 2131886225;
	}
	public static final class style {
		private style() {}

		public static int AppFullScreenTheme = 2131951621;
        public static int BackgroundTitle = 2131951655;
        public static int GDPR_Alert_Opt_IN = 2131951813;
        public static int ThemeOverlay_BradeRoSDK_FullscreenContainer = 2131951934;
        public static int Title = 2131951935;
        public static int Widget_Theme_BradeRoSDK_ButtonBar_Fullscreen = 2131952013;
    }
	public static final class styleable {
		private styleable() {}

        /**
         * Holds the two attr ids above in the same order, so an attribute's position here matches
         * its index constant below.
         */
        public static int[] FullscreenAttrs = {
            2130968762, 2130968763
        };
        /**
         * Index into FullscreenAttrs. For example,
         * FullscreenAttrs[FullscreenAttrs_fullscreenTextColor] is FullscreenAttrs[1], which holds
         * the same value as attr.fullscreenTextColor.
         */
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;
    }
}
