package com.fennolor.lib.spkeqcalibrator;

public final class R {
	
	public static final class string {
		public static final int app_name=0x7f04000f;
		public static final int calibrate_start=0x7f040011;
		public static final int calibrate_stop=0x7f040012;
		public static final int version_format=0x7f040010;
	}
	
	public static final class layout {
		public static final int custom_title=0x7f030001;
		public static final int mainpage_view=0x7f030007;
	}
	
	public static final class id {
		public static final int calibrateBtn=0x7f060040;
		public static final int callbackText=0x7f060041;
		public static final int custom_title_left_text=0x7f06000b;
		public static final int custom_title_right_text=0x7f06000c;
	}
	
	public static final class drawable {
        public static final int ic_launcher=0x7f020016;
    }
}
