package com.ericsson.uecontrol;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int navigation_drawer_width=0x7f050002;
        public static final int standard_padding=0x7f050003;
    }
    public static final class drawable {
        public static final int arrow_down_24=0x7f020000;
        public static final int arrow_up_24=0x7f020001;
        public static final int draggable=0x7f020002;
        public static final int drawer_shadow=0x7f020003;
        public static final int file=0x7f020004;
        public static final int folder=0x7f020005;
        public static final int ic_drawer=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int stat_download=0x7f020009;
        public static final int stat_download_static=0x7f02000a;
        public static final int stat_sys_download_anim0=0x7f02000b;
        public static final int stat_sys_download_anim1=0x7f02000c;
        public static final int stat_sys_download_anim2=0x7f02000d;
        public static final int stat_sys_download_anim3=0x7f02000e;
        public static final int stat_sys_download_anim4=0x7f02000f;
        public static final int stat_sys_download_anim5=0x7f020010;
        public static final int stat_sys_upload_anim0=0x7f020011;
        public static final int stat_sys_upload_anim1=0x7f020012;
        public static final int stat_sys_upload_anim2=0x7f020013;
        public static final int stat_sys_upload_anim3=0x7f020014;
        public static final int stat_sys_upload_anim4=0x7f020015;
        public static final int stat_sys_upload_anim5=0x7f020016;
        public static final int stat_upload=0x7f020017;
        public static final int stat_upload_static=0x7f020018;
        public static final int warning=0x7f020019;
    }
    public static final class id {
        public static final int action_add=0x7f0a0011;
        public static final int action_clear=0x7f0a0012;
        public static final int action_edit=0x7f0a001c;
        public static final int action_execute=0x7f0a0014;
        public static final int action_export=0x7f0a001e;
        public static final int action_history=0x7f0a001f;
        public static final int action_import=0x7f0a001d;
        public static final int action_mark=0x7f0a0015;
        public static final int action_mark_01=0x7f0a0016;
        public static final int action_mark_02=0x7f0a0017;
        public static final int action_mark_03=0x7f0a0018;
        public static final int action_mark_04=0x7f0a0019;
        public static final int action_mark_05=0x7f0a001a;
        public static final int action_reset=0x7f0a001b;
        public static final int action_settings=0x7f0a0013;
        public static final int active=0x7f0a000d;
        public static final int behaviour_list_fragment=0x7f0a0002;
        public static final int description=0x7f0a000c;
        public static final int down_img=0x7f0a0004;
        public static final int down_speed=0x7f0a0005;
        public static final int draggable=0x7f0a000a;
        public static final int drawer_layout=0x7f0a0003;
        public static final int file_name=0x7f0a0010;
        public static final int graph=0x7f0a0009;
        public static final int progress=0x7f0a000e;
        public static final int rat_type=0x7f0a0008;
        public static final int status_fragment=0x7f0a0001;
        public static final int time=0x7f0a000f;
        public static final int title=0x7f0a000b;
        public static final int up_img=0x7f0a0006;
        public static final int up_speed=0x7f0a0007;
        public static final int warning=0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_edit=0x7f030000;
        public static final int activity_history=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int fragment_list=0x7f030003;
        public static final int fragment_status=0x7f030004;
        public static final int list_behaviour_item=0x7f030005;
        public static final int list_history_item=0x7f030006;
    }
    public static final class menu {
        public static final int edit=0x7f090000;
        public static final int global=0x7f090001;
        public static final int main=0x7f090002;
    }
    public static final class string {
        public static final int action_add=0x7f070000;
        public static final int action_cancel=0x7f070001;
        public static final int action_clear=0x7f070002;
        public static final int action_edit=0x7f070003;
        public static final int action_export=0x7f070004;
        public static final int action_history=0x7f070005;
        public static final int action_import=0x7f070006;
        public static final int action_mark=0x7f070007;
        public static final int action_reset=0x7f070008;
        public static final int action_run=0x7f070009;
        public static final int action_save=0x7f07000a;
        public static final int action_select=0x7f07000b;
        public static final int action_settings=0x7f07000c;
        public static final int action_stop=0x7f07000d;
        public static final int app_name=0x7f07000e;
        public static final int configure_behaviour=0x7f07000f;
        public static final int navigation_drawer_close=0x7f070010;
        public static final int navigation_drawer_open=0x7f070011;
        public static final int pref_about=0x7f070012;
        public static final int pref_custom_marks=0x7f070013;
        public static final int pref_debug=0x7f070014;
        public static final int pref_debug_summ=0x7f070015;
        public static final int pref_exec_title=0x7f070016;
        public static final int pref_join_beta=0x7f070017;
        public static final int pref_join_beta_summ=0x7f070018;
        public static final int pref_logging=0x7f070019;
        public static final int pref_logging_path=0x7f07001a;
        public static final int pref_logging_path_summ=0x7f07001b;
        public static final int pref_logging_summ=0x7f07001c;
        public static final int pref_other_title=0x7f07001d;
        public static final int pref_screen_on=0x7f07001e;
        public static final int pref_screen_on_summ=0x7f07001f;
        public static final int pref_throughput_average_freq=0x7f070020;
        public static final int pref_throughput_average_freq_summ=0x7f070021;
        public static final int pref_throughput_type=0x7f070022;
        public static final int pref_throughput_type_summ=0x7f070023;
        public static final int select_behaviour=0x7f070024;
        public static final int title_activity_about=0x7f070025;
        public static final int title_activity_edit=0x7f070026;
        public static final int title_activity_history=0x7f070027;
        public static final int title_section1=0x7f070028;
        public static final int title_section2=0x7f070029;
        public static final int title_section3=0x7f07002a;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class array {
        public static final int behaviours=0x7f060000;
        public static final int throughput_frequency=0x7f060001;
        public static final int throughput_frequency_values=0x7f060002;
        public static final int throughput_type_values=0x7f060003;
        public static final int throughput_types=0x7f060004;
    }
}
