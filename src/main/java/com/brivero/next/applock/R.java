package com.brivero.next.applock;

public final class R {
	private R() {}

	public static final class string {
		public static int app_lock_back = 2130968733, app_lock_biometric = 2130968734;
		public static int app_lock_biometric_disable = 2130968735;
		public static int app_lock_biometric_enable = 2130968736;
		public static int app_lock_biometric_subtitle = 2130968737;
		public static int app_lock_biometric_unavailable = 2130968738;
		public static int app_lock_change = 2130968739, app_lock_command_auth = 2130968740;
		public static int app_lock_confirm_change = 2130968741, app_lock_disable = 2130968742;
		public static int app_lock_disabled = 2130968743, app_lock_enable = 2130968744;
		public static int app_lock_enabled = 2130968745, app_lock_enter = 2130968746;
		public static int app_lock_explain = 2130968747, app_lock_leave = 2130968748;
		public static int app_lock_mismatch = 2130968749, app_lock_now = 2130968750;
		public static int app_lock_password = 2130968751, app_lock_pin = 2130968752;
		public static int app_lock_repeat_secret = 2130968753, app_lock_retry = 2130968754;
		public static int app_lock_rules = 2130968755, app_lock_save_error = 2130968756;
		public static int app_lock_setup = 2130968757, app_lock_setup_hint = 2130968758;
		public static int app_lock_storage_error = 2130968759, app_lock_title = 2130968760;
		public static int app_lock_unlock = 2130968761, app_lock_use_secret = 2130968762;
		public static int app_lock_wait = 2130968763, app_lock_wrong = 2130968764;
		private string() {}
	}
}
