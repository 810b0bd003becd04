package org.brasazo.stopwatch;

public final class R {
    public static final class array {
        public static final int accuracy_text=0x7f060003;
        public static final int accuracy_value=0x7f060004;
        public static final int average=0x7f060001;
        public static final int history=0x7f060002;
        public static final int menu=0x7f060000;
        public static final int orientation_text=0x7f060005;
        public static final int orientation_value=0x7f060006;
    }
    public static final class attr {
        public static final int color=0x7f010000;
        public static final int transparentButtonText=0x7f010001;
    }
    public static final class drawable {
        public static final int app_background=0x7f020000;
        public static final int application_background=0x7f020001;
        public static final int background=0x7f020002;
        public static final int btn_back=0x7f020003;
        public static final int btn_back_focused=0x7f020004;
        public static final int btn_back_normal=0x7f020005;
        public static final int btn_back_pressed=0x7f020006;
        public static final int btn_setting=0x7f020007;
        public static final int btn_setting_focused=0x7f020008;
        public static final int btn_setting_normal=0x7f020009;
        public static final int btn_setting_pressed=0x7f02000a;
        public static final int header_background=0x7f02000b;
        public static final int ic_dialog_time=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int right_arrow=0x7f02000e;
        public static final int stat_sys_stopwatch=0x7f02000f;
        public static final int stat_sys_timer=0x7f020010;
        public static final int timepicker_down_btn=0x7f020011;
        public static final int timepicker_down_disabled=0x7f020012;
        public static final int timepicker_down_disabled_focused=0x7f020013;
        public static final int timepicker_down_normal=0x7f020014;
        public static final int timepicker_down_pressed=0x7f020015;
        public static final int timepicker_down_selected=0x7f020016;
        public static final int timepicker_input=0x7f020017;
        public static final int timepicker_input_disabled=0x7f020018;
        public static final int timepicker_input_normal=0x7f020019;
        public static final int timepicker_input_pressed=0x7f02001a;
        public static final int timepicker_input_selected=0x7f02001b;
        public static final int timepicker_up_btn=0x7f02001c;
        public static final int timepicker_up_disabled=0x7f02001d;
        public static final int timepicker_up_disabled_focused=0x7f02001e;
        public static final int timepicker_up_normal=0x7f02001f;
        public static final int timepicker_up_pressed=0x7f020020;
        public static final int timepicker_up_selected=0x7f020021;
    }
    public static final class id {
        public static final int accuracy=0x7f080012;
        public static final int ads_view=0x7f080000;
        public static final int app_name=0x7f080002;
        public static final int button1=0x7f080005;
        public static final int button2=0x7f080006;
        public static final int button3=0x7f080007;
        public static final int button4=0x7f080008;
        public static final int button_back=0x7f080003;
        public static final int button_setting=0x7f080001;
        public static final int contents=0x7f080009;
        public static final int decrement=0x7f080011;
        public static final int hour=0x7f080021;
        public static final int hour1=0x7f080014;
        public static final int hour2=0x7f080015;
        public static final int increment=0x7f08000f;
        public static final int lap=0x7f08000b;
        public static final int lapTimeList=0x7f08000e;
        public static final int lap_time=0x7f08000c;
        public static final int main=0x7f080004;
        public static final int min1=0x7f080017;
        public static final int min2=0x7f080018;
        public static final int minute=0x7f080022;
        public static final int msec1=0x7f08001d;
        public static final int msec2=0x7f08001e;
        public static final int msec3=0x7f08001f;
        public static final int sec1=0x7f08001a;
        public static final int sec2=0x7f08001b;
        public static final int second=0x7f080023;
        public static final int spliter1=0x7f080016;
        public static final int spliter2=0x7f080019;
        public static final int spliter3=0x7f08001c;
        public static final int timePanel=0x7f080013;
        public static final int timePicker=0x7f080024;
        public static final int time_picker=0x7f080020;
        public static final int timepicker_input=0x7f080010;
        public static final int title=0x7f08000a;
        public static final int total_time=0x7f08000d;
    }
    public static final class layout {
        public static final int ads_view=0x7f030000;
        public static final int captions=0x7f030001;
        public static final int header=0x7f030002;
        public static final int history=0x7f030003;
        public static final int history_list=0x7f030004;
        public static final int history_list_item=0x7f030005;
        public static final int lap_time_row=0x7f030006;
        public static final int list=0x7f030007;
        public static final int main=0x7f030008;
        public static final int number_picker=0x7f030009;
        public static final int stopwatch=0x7f03000a;
        public static final int time_picker=0x7f03000b;
        public static final int time_picker_dialog=0x7f03000c;
    }
    public static final class raw {
        public static final int pistol=0x7f050000;
    }
    public static final class string {
        public static final int about=0x7f07001a;
        public static final int about_info=0x7f07001c;
        public static final int accuracy=0x7f07003b;
        public static final int add_lap_on_stop=0x7f070042;
        public static final int app_name=0x7f070000;
        public static final int are_you_sure=0x7f070010;
        public static final int auto_check_new_version=0x7f070023;
        public static final int auto_reset_on_start=0x7f070043;
        public static final int auto_update=0x7f070022;
        public static final int automatic=0x7f070058;
        public static final int average=0x7f070019;
        public static final int average_of_lap_time=0x7f070017;
        public static final int average_of_total_time=0x7f070018;
        public static final int cancel=0x7f070013;
        public static final int centisecond=0x7f070039;
        public static final int control=0x7f07003d;
        public static final int copy=0x7f07004a;
        public static final int copy_complete=0x7f07004f;
        public static final int copy_to_clipboard=0x7f07004e;
        public static final int count_done=0x7f07002f;
        public static final int countdown=0x7f070020;
        public static final int countup=0x7f07001f;
        public static final int decisecond=0x7f070038;
        public static final int delete=0x7f07004c;
        public static final int error=0x7f070006;
        public static final int exit=0x7f07001b;
        public static final int export=0x7f070005;
        public static final int font_color=0x7f070047;
        public static final int font_color_summary=0x7f070048;
        public static final int global_setting=0x7f07003c;
        public static final int history=0x7f070053;
        public static final int history_record=0x7f070054;
        public static final int hour=0x7f070007;
        public static final int keep_awake=0x7f070036;
        public static final int keep_screen_awake=0x7f070037;
        public static final int landscape=0x7f07005a;
        public static final int language=0x7f070024;
        public static final int language_cn=0x7f070027;
        public static final int language_default=0x7f070025;
        public static final int language_en=0x7f070026;
        public static final int language_tw=0x7f070028;
        public static final int lap=0x7f070004;
        public static final int lap_time=0x7f07000c;
        public static final int lap_time_list=0x7f07000e;
        public static final int menu=0x7f070016;
        public static final int millisecond=0x7f07003a;
        public static final int min=0x7f070008;
        public static final int more_app=0x7f070044;
        public static final int msec=0x7f07000a;
        public static final int need_to_restart_application=0x7f070035;
        public static final int no=0x7f070015;
        public static final int no_history=0x7f070055;
        public static final int notification=0x7f07002c;
        public static final int number=0x7f07000b;
        public static final int ok=0x7f070012;
        public static final int portrait=0x7f070059;
        public static final int prompt=0x7f07001d;
        public static final int prompt_new_version=0x7f07001e;
        public static final int reset=0x7f070003;
        public static final int ringtone=0x7f070033;
        public static final int save=0x7f070049;
        public static final int save_complete=0x7f070011;
        public static final int save_path=0x7f070030;
        public static final int save_to_sd=0x7f07004d;
        public static final int screen=0x7f070045;
        public static final int screen_orientation=0x7f070056;
        public static final int screen_orientation_summary=0x7f070057;
        public static final int sec=0x7f070009;
        public static final int send=0x7f07004b;
        public static final int send_failed=0x7f070051;
        public static final int send_to=0x7f070050;
        public static final int send_with=0x7f070052;
        public static final int set_count_done_ringtone=0x7f070034;
        public static final int setting=0x7f070021;
        public static final int shake_detection=0x7f070029;
        public static final int show_notification=0x7f07002d;
        public static final int start=0x7f070001;
        public static final int start_count_when_shake=0x7f07002a;
        public static final int stop=0x7f070002;
        public static final int stop_count_first=0x7f07002e;
        public static final int total_time=0x7f07000d;
        public static final int total_time_list=0x7f07000f;
        public static final int transparent=0x7f070046;
        public static final int vibrate=0x7f070031;
        public static final int vibrate_phone_for_count_done=0x7f070032;
        public static final int volume_down=0x7f070040;
        public static final int volume_down_summary=0x7f07003e;
        public static final int volume_up=0x7f070041;
        public static final int volume_up_summary=0x7f07003f;
        public static final int yes=0x7f070014;
        public static final int zero=0x7f07002b;
    }
    public static final class styleable {
        public static final int[] ColorPickerPreference={ 0x7f010000, 0x7f010001 };
        public static final int ColorPickerPreference_color=0;
        public static final int ColorPickerPreference_transparentButtonText=1;
    }
    public static final class xml {
        public static final int preference=0x7f040000;
    }
}
