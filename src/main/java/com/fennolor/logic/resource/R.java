package com.fennolor.logic.resource;

public final class R {
	
	public static final class string {
		public static final int msg_detect=0x7f040009;
		public static final int msg_error=0x7f04000e;
		public static final int msg_highBandwidth=0x7f04000c;
		public static final int msg_init=0x7f040008;
		public static final int msg_lowBandwidth=0x7f04000b;
		public static final int msg_token=0x7f04000a;
		public static final int title_error=0x7f04000d;
	}
	
	public static final class layout {
		public static final int main=0x7f030005;
	}
	
	public static final class drawable {
        public static final int ic_launcher=0x7f020016;
    }
}
