package pt.soldeto.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int lusotvde_logo = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int account_created = 0x7f0d001b;
        public static int account_failed = 0x7f0d001c;
        public static int action_not_now = 0x7f0d001d;
        public static int active_drive_not_found = 0x7f0d001e;
        public static int active_drive_recovery_failed = 0x7f0d001f;
        public static int active_driving_notification = 0x7f0d0020;
        public static int app_name = 0x7f0d0024;
        public static int back = 0x7f0d0025;
        public static int back_login = 0x7f0d0026;
        public static int benefit_card_energy_text = 0x7f0d0027;
        public static int benefit_card_energy_title = 0x7f0d0028;
        public static int benefit_card_vehicles_text = 0x7f0d0029;
        public static int benefit_card_vehicles_title = 0x7f0d002a;
        public static int benefit_card_workshop_text = 0x7f0d002b;
        public static int benefit_card_workshop_title = 0x7f0d002c;
        public static int benefit_popup_body = 0x7f0d002d;
        public static int benefit_popup_cta = 0x7f0d002e;
        public static int benefit_popup_headline = 0x7f0d002f;
        public static int benefit_popup_hint = 0x7f0d0030;
        public static int benefit_popup_title = 0x7f0d0031;
        public static int benefits_home_subtitle = 0x7f0d0032;
        public static int benefits_home_title = 0x7f0d0033;
        public static int connecting_server = 0x7f0d003d;
        public static int connection_error = 0x7f0d003e;
        public static int create_account = 0x7f0d003f;
        public static int creating = 0x7f0d0040;
        public static int creating_account = 0x7f0d0041;
        public static int current_phone = 0x7f0d0042;
        public static int device_fallback = 0x7f0d0045;
        public static int device_invalid = 0x7f0d0046;
        public static int device_mode_bolt = 0x7f0d0047;
        public static int device_mode_label = 0x7f0d0048;
        public static int device_mode_uber = 0x7f0d0049;
        public static int device_mode_unique = 0x7f0d004a;
        public static int drive_active = 0x7f0d004b;
        public static int drive_already_active = 0x7f0d004c;
        public static int drive_auto_closed = 0x7f0d004d;
        public static int drive_finished = 0x7f0d004e;
        public static int drive_lock_close_error = 0x7f0d004f;
        public static int drive_recovered = 0x7f0d0050;
        public static int driver = 0x7f0d0051;
        public static int driver_profile = 0x7f0d0052;
        public static int driving_status = 0x7f0d0053;
        public static int email = 0x7f0d0055;
        public static int featured_partner_body = 0x7f0d0056;
        public static int featured_partner_hint = 0x7f0d0057;
        public static int featured_partner_title = 0x7f0d0058;
        public static int finish_drive = 0x7f0d0059;
        public static int finish_drive_error = 0x7f0d005a;
        public static int finish_drive_failed = 0x7f0d005b;
        public static int finish_drive_loading = 0x7f0d005c;
        public static int first_name = 0x7f0d005d;
        public static int generating_report = 0x7f0d005e;
        public static int heartbeat_error = 0x7f0d005f;
        public static int home_last_24_compact_title = 0x7f0d0060;
        public static int home_report_compact_title = 0x7f0d0061;
        public static int http_400 = 0x7f0d0062;
        public static int http_401 = 0x7f0d0063;
        public static int http_403 = 0x7f0d0064;
        public static int http_404 = 0x7f0d0065;
        public static int http_409 = 0x7f0d0066;
        public static int http_500 = 0x7f0d0067;
        public static int http_unknown = 0x7f0d0068;
        public static int inspection_report = 0x7f0d006b;
        public static int last_24 = 0x7f0d006c;
        public static int last_24_error = 0x7f0d006d;
        public static int last_24_failed = 0x7f0d006e;
        public static int last_24_not_loaded = 0x7f0d006f;
        public static int last_24_summary = 0x7f0d0070;
        public static int last_24_summary_text = 0x7f0d0071;
        public static int last_name = 0x7f0d0072;
        public static int loading_last_24 = 0x7f0d0073;
        public static int loading_profile = 0x7f0d0074;
        public static int logging_in = 0x7f0d0075;
        public static int login = 0x7f0d0076;
        public static int login_failed = 0x7f0d0077;
        public static int login_invalid = 0x7f0d0078;
        public static int login_ready = 0x7f0d0079;
        public static int login_success = 0x7f0d007a;
        public static int logout = 0x7f0d007b;
        public static int no_active_drive = 0x7f0d00bf;
        public static int overlay_finish = 0x7f0d00c1;
        public static int overlay_hide_button = 0x7f0d00c2;
        public static int overlay_permission_button = 0x7f0d00c3;
        public static int overlay_permission_enabled = 0x7f0d00c4;
        public static int overlay_permission_missing = 0x7f0d00c5;
        public static int overlay_permission_popup_body = 0x7f0d00c6;
        public static int overlay_permission_popup_cta = 0x7f0d00c7;
        public static int overlay_permission_popup_hint = 0x7f0d00c8;
        public static int overlay_permission_popup_title = 0x7f0d00c9;
        public static int overlay_permission_text = 0x7f0d00ca;
        public static int overlay_permission_title = 0x7f0d00cb;
        public static int overlay_service_running = 0x7f0d00cc;
        public static int overlay_service_stopped = 0x7f0d00cd;
        public static int overlay_show_button = 0x7f0d00ce;
        public static int overlay_start = 0x7f0d00cf;
        public static int password_6 = 0x7f0d00d0;
        public static int password_input_placeholder = 0x7f0d00ea;
        public static int phone_identified = 0x7f0d00d1;
        public static int phone_link_failed = 0x7f0d00d2;
        public static int phone_name_hint = 0x7f0d00d3;
        public static int phone_save_error = 0x7f0d00d4;
        public static int phone_save_failed = 0x7f0d00d5;
        public static int preparing_device = 0x7f0d00d6;
        public static int profile_load_error = 0x7f0d00d7;
        public static int profile_load_failed = 0x7f0d00d8;
        public static int profile_loaded = 0x7f0d00d9;
        public static int recover_drive_error = 0x7f0d00dc;
        public static int register_invalid = 0x7f0d00dd;
        public static int register_ready = 0x7f0d00de;
        public static int report_error = 0x7f0d00df;
        public static int report_failed = 0x7f0d00e0;
        public static int report_generated = 0x7f0d00e1;
        public static int report_no_number = 0x7f0d00e2;
        public static int report_no_pdf = 0x7f0d00e3;
        public static int report_no_text = 0x7f0d00e4;
        public static int report_not_generated = 0x7f0d00e5;
        public static int report_not_loaded = 0x7f0d00e6;
        public static int report_title = 0x7f0d00e7;
        public static int save_phone_name = 0x7f0d00e8;
        public static int saving_phone_name = 0x7f0d00e9;
        public static int secure_data_message = 0x7f0d00eb;
        public static int session_not_found = 0x7f0d00ed;
        public static int share_pdf = 0x7f0d00ee;
        public static int start_drive = 0x7f0d00f0;
        public static int start_drive_failed = 0x7f0d00f1;
        public static int starting = 0x7f0d00f2;
        public static int starting_drive = 0x7f0d00f3;
        public static int subtitle = 0x7f0d00f8;
        public static int sync_drive_error = 0x7f0d00fa;
        public static int tvde_card = 0x7f0d00ff;
        public static int tvde_card_label = 0x7f0d0100;
        public static int tvde_card_number = 0x7f0d0101;
        public static int tvde_expiry = 0x7f0d0102;
        public static int tvde_year_choose = 0x7f0d0103;
        public static int tvde_year_help = 0x7f0d0104;
        public static int tvde_year_title = 0x7f0d0105;
        public static int validity_label = 0x7f0d0106;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        private xml() {}
    }
}
