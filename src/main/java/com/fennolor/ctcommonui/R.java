package com.fennolor.ctcommonui;

public final class R {
	
	public static final class string {
		public static final int get_from_google_play = 0x7f040002;
		public static final int services_need_update = 0x7f040001;
		public static final int services_not_installed = 0x7f040000;
		public static final int update_from_google_play = 0x7f040003;	
	}
	
	public static final class style {
        public static final int AppBaseTheme = 0x7f050000;

        public static final int AppTheme = 0x7f050001;
    }
	
	public static final class layout {
		public static final int services_installer_layout = 0x7f03000f;
	}
	
	public static final class id {
		public static final int install_services_btn = 0x7f060062;
		public static final int textViewMsg = 0x7f060063;
	}
	
	public static final class drawable {
        public static final int ic_launcher = 0x7f020016;
    }

}
