package ch.msr.msr_droid;

/** Application resource ID's. */
public final class R {
	public static final class array {
		public static final int navigation_array=0x7f010000;
	}
	public static final class attr {
        public static final int fontProviderAuthority=0x7f020001;
        public static final int fontProviderCerts=0x7f020002;
        public static final int fontProviderFetchStrategy=0x7f020003;
        public static final int fontProviderFetchTimeout=0x7f020004;
        public static final int fontProviderPackage=0x7f020005;
        public static final int fontProviderQuery=0x7f020006;
        public static final int font=0x7f020000;
        public static final int fontStyle=0x7f020007;
        public static final int fontWeight=0x7f020008;
	}
	public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f030000;
	}
	public static final class color {
        public static final int msrbgcolor=0x7f040000;
        public static final int msrcolor=0x7f040001;
        public static final int msrtransparentcolor=0x7f040002;
        public static final int notification_action_color_filter=0x7f040003;
        public static final int notification_icon_bg_color=0x7f040004;
        public static final int notification_material_background_media_default_color=0x7f040005;
        public static final int primary_text_default_material_dark=0x7f040006;
        public static final int ripple_material_light=0x7f040007;
        public static final int secondary_text_default_material_dark=0x7f040008;
        public static final int secondary_text_default_material_light=0x7f040009;
	}
	public static final class drawable {
        public static final int drawer_shadow=0x7f060000;
        public static final int ic_action_alarms=0x7f060001;
        public static final int ic_action_discard=0x7f060002;
        public static final int ic_action_upload=0x7f060003;
        public static final int ic_drawer=0x7f060004;
        public static final int ic_launcher=0x7f060005;
        public static final int notification_action_background=0x7f060006;
        public static final int notification_bg=0x7f060007;
        public static final int notification_bg_low=0x7f060008;
        public static final int notification_bg_low_normal=0x7f060009;
        public static final int notification_bg_low_pressed=0x7f06000a;
        public static final int notification_bg_normal=0x7f06000b;
        public static final int notification_bg_normal_pressed=0x7f06000c;
        public static final int notification_icon_background=0x7f06000d;
        public static final int notification_template_icon_bg=0x7f06000e;
        public static final int notification_template_icon_low_bg=0x7f06000f;
        public static final int notification_tile_bg=0x7f060010;
        public static final int notify_panel_notification_icon_bg=0x7f060011;
        public static final int progress_drawable=0x7f060012;
	}
	public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int compat_button_inset_horizontal_material=0x7f050002;
        public static final int compat_button_inset_vertical_material=0x7f050003;
        public static final int compat_button_padding_horizontal_material=0x7f050004;
        public static final int compat_button_padding_vertical_material=0x7f050005;
        public static final int compat_control_corner_material=0x7f050006;
        public static final int notification_action_icon_size=0x7f050007;
        public static final int notification_action_text_size=0x7f050008;
        public static final int notification_big_circle_margin=0x7f050009;
        public static final int notification_content_margin_start=0x7f05000a;
        public static final int notification_large_icon_height=0x7f05000b;
        public static final int notification_large_icon_width=0x7f05000c;
        public static final int notification_main_column_padding_top=0x7f05000d;
        public static final int notification_media_narrow_margin=0x7f05000e;
        public static final int notification_right_icon_size=0x7f05000f;
        public static final int notification_right_side_padding_top=0x7f050010;
        public static final int notification_small_icon_background_padding=0x7f050011;
        public static final int notification_small_icon_size_as_large=0x7f050012;
        public static final int notification_subtext_size=0x7f050013;
        public static final int notification_top_pad=0x7f050014;
        public static final int notification_top_pad_large_text=0x7f050015;
	}
	public static final class id {
        public static final int action0=0x7f070000;
        public static final int action_container=0x7f070001;
        public static final int action_divider=0x7f070002;
        public static final int action_image=0x7f070003;
        public static final int action_text=0x7f070004;
        public static final int actions=0x7f070005;
        public static final int async=0x7f070006;
        public static final int blocking=0x7f070007;
        public static final int cancel_action=0x7f070008;
        public static final int chronometer=0x7f070009;
        public static final int content_frame=0x7f07000a;
        public static final int contextual_delete=0x7f07000b;
        public static final int contextual_upload=0x7f07000c;
        public static final int detail_channel_alarm=0x7f07000d;
        public static final int detail_channel_name=0x7f07000e;
        public static final int detail_channel_online=0x7f07000f;
        public static final int detail_channel_value=0x7f070010;
        public static final int detail_device_record=0x7f070011;
        public static final int detail_device_record_button=0x7f070012;
        public static final int detail_device_record_title=0x7f070013;
        public static final int detail_device_serial=0x7f070014;
        public static final int detail_device_signal=0x7f070015;
        public static final int detail_device_timediff=0x7f070016;
        public static final int detail_device_timediff_title=0x7f070017;
        public static final int device_name=0x7f070018;
        public static final int device_serial=0x7f070019;
        public static final int device_status=0x7f07001a;
        public static final int drawer_layout=0x7f07001b;
        public static final int end_padder=0x7f07001c;
        public static final int file_name=0x7f07001d;
        public static final int file_size=0x7f07001e;
        public static final int forever=0x7f07001f;
        public static final int icon=0x7f070020;
        public static final int icon_group=0x7f070021;
        public static final int info=0x7f070022;
        public static final int italic=0x7f070023;
        public static final int left_drawer=0x7f070024;
        public static final int line1=0x7f070025;
        public static final int line3=0x7f070026;
        public static final int media_actions=0x7f070027;
        public static final int menu_refresh=0x7f070028;
        public static final int menu_scan=0x7f070029;
        public static final int menu_stop=0x7f07002a;
        public static final int menu_upload=0x7f07002b;
        public static final int normal=0x7f07002c;
        public static final int notification_background=0x7f07002d;
        public static final int notification_main_column=0x7f07002e;
        public static final int notification_main_column_container=0x7f07002f;
        public static final int online_alarm=0x7f070030;
        public static final int online_alarm2=0x7f070031;
        public static final int online_channel_name=0x7f070032;
        public static final int online_channel_value=0x7f070033;
        public static final int online_device_name=0x7f070034;
        public static final int online_device_serial=0x7f070035;
        public static final int password_edit=0x7f070036;
        public static final int password_save_button=0x7f070037;
        public static final int password_title=0x7f070038;
        public static final int right_icon=0x7f070039;
        public static final int right_side=0x7f07003a;
        public static final int status_bar_latest_event_content=0x7f07003b;
        public static final int text=0x7f07003c;
        public static final int text2=0x7f07003d;
        public static final int time=0x7f07003e;
        public static final int title=0x7f07003f;
        public static final int upload_device_record_end=0x7f070040;
        public static final int upload_device_record_end_page=0x7f070041;
        public static final int upload_device_record_new=0x7f070042;
        public static final int upload_device_record_new_label=0x7f070043;
        public static final int upload_device_record_new_page=0x7f070044;
        public static final int upload_device_record_start=0x7f070045;
        public static final int upload_device_record_start_page=0x7f070046;
        public static final int upload_device_transfer_all=0x7f070047;
        public static final int upload_device_transfer_button=0x7f070048;
        public static final int upload_device_transfer_copy=0x7f070049;
        public static final int upload_device_transfer_duration=0x7f07004a;
        public static final int upload_device_transfer_end_page=0x7f07004b;
        public static final int upload_device_transfer_new=0x7f07004c;
        public static final int upload_device_transfer_size=0x7f07004d;
        public static final int upload_device_transfer_start_page=0x7f07004e;
        public static final int upload_device_transfer_switch=0x7f07004f;
	}
	public static final class integer {
        public static final int cancel_button_image_alpha=0x7f080000;
        public static final int status_bar_notification_info_maxnum=0x7f080001;
	}
	public static final class layout {
        public static final int actionbar_progress=0x7f090000;
        public static final int drawer_item=0x7f090001;
        public static final int fragment_device_detail=0x7f090002;
        public static final int fragment_device_detail_channel_row=0x7f090003;
        public static final int fragment_device_list=0x7f090004;
        public static final int fragment_device_list_row=0x7f090005;
        public static final int fragment_device_upload=0x7f090006;
        public static final int fragment_file_upload_list=0x7f090007;
        public static final int fragment_file_upload_list_row=0x7f090008;
        public static final int fragment_online=0x7f090009;
        public static final int fragment_online_row=0x7f09000a;
        public static final int fragment_password=0x7f09000b;
        public static final int main=0x7f09000c;
        public static final int notification_action=0x7f09000d;
        public static final int notification_action_tombstone=0x7f09000e;
        public static final int notification_media_action=0x7f09000f;
        public static final int notification_media_cancel_action=0x7f090010;
        public static final int notification_template_big_media=0x7f090011;
        public static final int notification_template_big_media_custom=0x7f090012;
        public static final int notification_template_big_media_narrow=0x7f090013;
        public static final int notification_template_big_media_narrow_custom=0x7f090014;
        public static final int notification_template_custom_big=0x7f090015;
        public static final int notification_template_icon_group=0x7f090016;
        public static final int notification_template_lines_media=0x7f090017;
        public static final int notification_template_media=0x7f090018;
        public static final int notification_template_media_custom=0x7f090019;
        public static final int notification_template_part_chronometer=0x7f09001a;
        public static final int notification_template_part_time=0x7f09001b;
	}
	public static final class menu {
        public static final int contextual_device_list=0x7f0a0000;
        public static final int contextual_file_upload_list=0x7f0a0001;
        public static final int menu_device_details=0x7f0a0002;
        public static final int menu_device_list=0x7f0a0003;
	}
	public static final class string {
        public static final int active=0x7f0b0000;
        public static final int app_name=0x7f0b0001;
        public static final int app_version_old=0x7f0b0002;
        public static final int ble_not_supported=0x7f0b0003;
        public static final int ble_version_old=0x7f0b0004;
        public static final int button_abort=0x7f0b0005;
        public static final int button_no=0x7f0b0006;
        public static final int button_ok=0x7f0b0007;
        public static final int button_save=0x7f0b0008;
        public static final int button_yes=0x7f0b0009;
        public static final int confirmation_text_delete_files=0x7f0b000a;
        public static final int confirmation_title_delete_files=0x7f0b000b;
        public static final int connected=0x7f0b000c;
        public static final int connecting=0x7f0b000d;
        public static final int contextual_delete=0x7f0b000e;
        public static final int contextual_upload=0x7f0b000f;
        public static final int device_disconnected=0x7f0b0010;
        public static final int disconnected=0x7f0b0011;
        public static final int drawer_close=0x7f0b0012;
        public static final int drawer_open=0x7f0b0013;
        public static final int error_password_too_short=0x7f0b0014;
        public static final int error_upload_failed=0x7f0b0015;
        public static final int image_alarm=0x7f0b0016;
        public static final int inactive=0x7f0b0017;
        public static final int info_permission_location=0x7f0b0018;
        public static final int label_detail_device_channel_title=0x7f0b0019;
        public static final int label_detail_device_info_title=0x7f0b001a;
        public static final int label_detail_device_record=0x7f0b001b;
        public static final int label_detail_device_serial=0x7f0b001c;
        public static final int label_detail_device_signal=0x7f0b001d;
        public static final int label_detail_device_timediff=0x7f0b001e;
        public static final int label_password=0x7f0b001f;
        public static final int label_password_title=0x7f0b0020;
        public static final int label_upload_device_record_end=0x7f0b0021;
        public static final int label_upload_device_record_new=0x7f0b0022;
        public static final int label_upload_device_record_new_short=0x7f0b0023;
        public static final int label_upload_device_record_page=0x7f0b0024;
        public static final int label_upload_device_record_start=0x7f0b0025;
        public static final int label_upload_device_record_title=0x7f0b0026;
        public static final int label_upload_device_title=0x7f0b0027;
        public static final int label_upload_device_transfer_all=0x7f0b0028;
        public static final int label_upload_device_transfer_button=0x7f0b0029;
        public static final int label_upload_device_transfer_copy=0x7f0b002a;
        public static final int label_upload_device_transfer_duration=0x7f0b002b;
        public static final int label_upload_device_transfer_new=0x7f0b002c;
        public static final int label_upload_device_transfer_size=0x7f0b002d;
        public static final int label_upload_device_transfer_title=0x7f0b002e;
        public static final int menu_connect=0x7f0b002f;
        public static final int menu_disconnect=0x7f0b0030;
        public static final int menu_refresh=0x7f0b0031;
        public static final int menu_scan=0x7f0b0032;
        public static final int menu_stop=0x7f0b0033;
        public static final int menu_upload=0x7f0b0034;
        public static final int pairing_1=0x7f0b0035;
        public static final int pairing_2=0x7f0b0036;
        public static final int pairing_3=0x7f0b0037;
        public static final int prepare=0x7f0b0038;
        public static final int progress_init_upload=0x7f0b0039;
        public static final int progress_initializing=0x7f0b003a;
        public static final int progress_read_config=0x7f0b003b;
        public static final int progress_read_data=0x7f0b003c;
        public static final int progress_read_details=0x7f0b003d;
        public static final int progress_read_success=0x7f0b003e;
        public static final int progress_record_data_title=0x7f0b003f;
        public static final int progress_upload_completed=0x7f0b0040;
        public static final int progress_upload_success=0x7f0b0041;
        public static final int progress_upload_title=0x7f0b0042;
        public static final int progress_uploading=0x7f0b0043;
        public static final int ready=0x7f0b0044;
        public static final int selection_n_files=0x7f0b0045;
        public static final int selection_one_file=0x7f0b0046;
        public static final int selection_title=0x7f0b0047;
        public static final int start=0x7f0b0048;
        public static final int status_bar_notification_info_overflow=0x7f0b0049;
        public static final int stop=0x7f0b004a;
        public static final int unknown=0x7f0b004b;
        public static final int unknown_device=0x7f0b004c;
        public static final int wait=0x7f0b004d;
	}
	public static final class style {
        public static final int AppBaseTheme=0x7f0c0000;
        public static final int AppTheme=0x7f0c0001;
        public static final int TextAppearance_Compat_Notification=0x7f0c0002;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0c0003;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0c0004;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0c0005;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0c0006;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0c0009;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0c000a;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0c000b;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0c000c;
        public static final int Widget_Compat_NotificationActionText=0x7f0c000d;
	}
	public static final class styleable {
        public static final int[] FontFamily = {
            0x7f020001, 0x7f020002, 0x7f020003, 0x7f020004,
            0x7f020005, 0x7f020006
        };
/**  Attribute value for fontProviderAuthority.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderAuthority}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderAuthority
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderAuthority = 0;
/**  Attribute value for fontProviderCerts.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderCerts}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderCerts
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderCerts = 1;
/**  Attribute value for fontProviderFetchStrategy.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderFetchStrategy}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderFetchStrategy
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
/**  Attribute value for fontProviderFetchTimeout.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderFetchTimeout}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderFetchTimeout
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
/**  Attribute value for fontProviderPackage.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderPackage}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderPackage
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderPackage = 4;
/**  Attribute value for fontProviderQuery.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontProviderQuery}
        attribute's value can be found in the {@link #FontFamily} array.

        @attr name ch.msr.msr_droid:fontProviderQuery
        @see #FontFamily
        */
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
            0x7f020000, 0x7f020007, 0x7f020008
        };
/**  Attribute value for font.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#font}
        attribute's value can be found in the {@link #FontFamilyFont} array.

        @attr name ch.msr.msr_droid:font
        @see #FontFamilyFont
        */
        public static final int FontFamilyFont_font = 0;
/**  Attribute value for fontStyle.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontStyle}
        attribute's value can be found in the {@link #FontFamilyFont} array.

        @attr name ch.msr.msr_droid:fontStyle
        @see #FontFamilyFont
        */
        public static final int FontFamilyFont_fontStyle = 1;
/**  Attribute value for fontWeight.
        <p>This symbol is the offset where the {@link ch.msr.msr_droid.R.attr#fontWeight}
        attribute's value can be found in the {@link #FontFamilyFont} array.

        @attr name ch.msr.msr_droid:fontWeight
        @see #FontFamilyFont
        */
        public static final int FontFamilyFont_fontWeight = 2;
	}
}
