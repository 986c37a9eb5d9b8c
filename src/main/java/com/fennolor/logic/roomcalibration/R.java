package com.fennolor.logic.roomcalibration;

public final class R {
	
	public static final class string {
		public static final int msg_connect_fail=0x7f040004;
		public static final int msg_disconnect_fail=0x7f040005;
		public static final int msg_pairing_fail=0x7f040006;
		public static final int msg_unpairing_fail=0x7f040007;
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
	
	public static final class array {
		public static final int acoustic=0x7f0b0002;
		public static final int alien_brute=0x7f0b0020;
		public static final int alien_infiltrator=0x7f0b0021;
		public static final int classical=0x7f0b0003;
		public static final int country=0x7f0b0004;
		public static final int dance=0x7f0b0005;
		public static final int deep_voice=0x7f0b0027;
		public static final int demon=0x7f0b0029;
		public static final int dwarf=0x7f0b001f;
		public static final int elderly=0x7f0b001c;
		public static final int elf=0x7f0b001e;
		public static final int emo=0x7f0b0024;
		public static final int female_to_male=0x7f0b0019;
		public static final int flat=0x7f0b0001;
		public static final int from_up_north=0x7f0b0026;
		public static final int graphic_eq_names=0x7f0b0000;
		public static final int jazz=0x7f0b0006;
		public static final int male_to_female=0x7f0b001a;
		public static final int marine=0x7f0b0023;
		public static final int mic_eq_names=0x7f0b000b;
		public static final int miceq_flat=0x7f0b000c;
		public static final int miceq_preset_01=0x7f0b000d;
		public static final int miceq_preset_02=0x7f0b000e;
		public static final int miceq_preset_03=0x7f0b000f;
		public static final int miceq_preset_04=0x7f0b0010;
		public static final int miceq_preset_05=0x7f0b0011;
		public static final int miceq_preset_06=0x7f0b0012;
		public static final int miceq_preset_07=0x7f0b0013;
		public static final int miceq_preset_08=0x7f0b0014;
		public static final int miceq_preset_09=0x7f0b0015;
		public static final int miceq_preset_10=0x7f0b0016;
		public static final int munchkin=0x7f0b0028;
		public static final int neutral=0x7f0b0018;
		public static final int new_age=0x7f0b0007;
		public static final int orc=0x7f0b001d;
		public static final int pop=0x7f0b0008;
		public static final int robot=0x7f0b0022;
		public static final int rock=0x7f0b0009;
		public static final int scrappy_kid=0x7f0b001b;
		public static final int unstable=0x7f0b0025;
		public static final int vocal=0x7f0b000a;
		public static final int voice_fx_names=0x7f0b0017;	
	}
	
}
