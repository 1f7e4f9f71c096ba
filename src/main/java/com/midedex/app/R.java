package com.midedex.app;

/** 资源索引清单 */
public final class R {
    public static final class xml {
        public static final int network_security_config = 2131230720;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int LibChip = 2131165185;
    }

    public static final class string {
        public static final int addr_bad = 2131099648;
        public static final int app_company = 2131099649;
        public static final int app_name = 2131099650;
        public static final int app_record_no = 2131099651;
        public static final int btn_connect = 2131099652;
        public static final int dl_failed = 2131099653;
        public static final int dl_started = 2131099654;
        public static final int exit_confirm = 2131099655;
        public static final int hint_addr = 2131099656;
        public static final int menu_addr = 2131099657;
        public static final int menu_album_off = 2131099658;
        public static final int menu_album_on = 2131099659;
        public static final int menu_back = 2131099660;
        public static final int menu_cloud = 2131099661;
        public static final int menu_keep = 2131099662;
        public static final int menu_queue = 2131099663;
        public static final int menu_update = 2131099664;
        public static final int notif_channel = 2131099665;
        public static final int notif_text = 2131099666;
        public static final int notif_title = 2131099667;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }

    public static final class layout {
        public static final int activity_dxf = 2130968576;
        public static final int activity_history = 2130968577;
        public static final int activity_main = 2130968578;
        public static final int activity_preview = 2130968579;
        public static final int activity_scan = 2130968580;
        public static final int activity_settings = 2130968581;
        public static final int activity_team = 2130968582;
        public static final int activity_trash = 2130968583;
        public static final int dialog_voice = 2130968584;
        public static final int item_file = 2130968585;
        public static final int item_grid = 2130968586;
        public static final int item_history = 2130968587;
        public static final int item_queue = 2130968588;
        public static final int item_trash = 2130968589;
    }

    public static final class id {
        public static final int btn_album = 2130903040;
        public static final int btn_back = 2130903041;
        public static final int btn_camera = 2130903042;
        public static final int btn_cloud = 2130903043;
        public static final int btn_exit = 2130903044;
        public static final int btn_history = 2130903045;
        public static final int btn_hosts = 2130903046;
        public static final int btn_install_pc = 2130903047;
        public static final int btn_loc = 2130903048;
        public static final int btn_logout = 2130903049;
        public static final int btn_more = 2130903050;
        public static final int btn_more_menu = 2130903051;
        public static final int btn_pair = 2130903052;
        public static final int btn_pair_quick = 2130903053;
        public static final int btn_pick = 2130903054;
        public static final int btn_privacy = 2130903055;
        public static final int btn_project = 2130903056;
        public static final int btn_quick = 2130903057;
        public static final int btn_refresh = 2130903058;
        public static final int btn_scan = 2130903059;
        public static final int btn_settings = 2130903060;
        public static final int btn_team_server = 2130903061;
        public static final int btn_terms = 2130903062;
        public static final int btn_update = 2130903063;
        public static final int btn_web = 2130903064;
        public static final int cb_open = 2130903065;
        public static final int cb_retry = 2130903066;
        public static final int cb_sel = 2130903067;
        public static final int cb_text = 2130903068;
        public static final int chip_all = 2130903069;
        public static final int chip_grid = 2130903070;
        public static final int chip_img = 2130903071;
        public static final int chip_list = 2130903072;
        public static final int chip_other = 2130903073;
        public static final int chip_vid = 2130903074;
        public static final int chip_voice = 2130903075;
        public static final int cloud_banner = 2130903076;
        public static final int dv_time = 2130903077;
        public static final int dv_tip = 2130903078;
        public static final int dv_title = 2130903079;
        public static final int dx_close = 2130903080;
        public static final int dx_name = 2130903081;
        public static final int dx_tip = 2130903082;
        public static final int dx_web = 2130903083;
        public static final int files_empty = 2130903084;
        public static final int files_grid = 2130903085;
        public static final int files_list = 2130903086;
        public static final int files_path = 2130903087;
        public static final int gv_ext = 2130903088;
        public static final int gv_img = 2130903089;
        public static final int gv_name = 2130903090;
        public static final int gv_voice = 2130903091;
        public static final int header = 2130903092;
        public static final int hi_event = 2130903093;
        public static final int hi_file = 2130903094;
        public static final int hi_sub = 2130903095;
        public static final int hs_back = 2130903096;
        public static final int hs_empty = 2130903097;
        public static final int hs_list = 2130903098;
        public static final int hs_refresh = 2130903099;
        public static final int hs_tip = 2130903100;
        public static final int in_addr = 2130903101;
        public static final int in_code = 2130903102;
        public static final int in_note = 2130903103;
        public static final int in_place = 2130903104;
        public static final int it_delete = 2130903105;
        public static final int it_name = 2130903106;
        public static final int it_restore = 2130903107;
        public static final int it_sub = 2130903108;
        public static final int iv_icon = 2130903109;
        public static final int lib_search = 2130903110;
        public static final int page_files = 2130903111;
        public static final int page_pair = 2130903112;
        public static final int page_upload = 2130903113;
        public static final int pair_tip = 2130903114;
        public static final int pc_install_tip = 2130903115;
        public static final int pv_close = 2130903116;
        public static final int pv_download = 2130903117;
        public static final int pv_img = 2130903118;
        public static final int pv_name = 2130903119;
        public static final int pv_tip = 2130903120;
        public static final int queue_empty = 2130903121;
        public static final int queue_info = 2130903122;
        public static final int queue_list = 2130903123;
        public static final int sc_close = 2130903124;
        public static final int sc_frame = 2130903125;
        public static final int sc_preview = 2130903126;
        public static final int sc_tip = 2130903127;
        public static final int sel_all = 2130903128;
        public static final int sel_bar = 2130903129;
        public static final int sel_delete = 2130903130;
        public static final int sel_download = 2130903131;
        public static final int sel_exit = 2130903132;
        public static final int sel_info = 2130903133;
        public static final int sel_zip = 2130903134;
        public static final int set_about = 2130903135;
        public static final int set_addr = 2130903136;
        public static final int set_album = 2130903137;
        public static final int set_code = 2130903138;
        public static final int set_crash = 2130903139;
        public static final int set_project = 2130903140;
        public static final int set_simple = 2130903141;
        public static final int set_state = 2130903142;
        public static final int set_version = 2130903143;
        public static final int status = 2130903144;
        public static final int tab_files = 2130903145;
        public static final int tab_upload = 2130903146;
        public static final int tabs = 2130903147;
        public static final int team_files = 2130903148;
        public static final int team_login = 2130903149;
        public static final int team_login_box = 2130903150;
        public static final int team_login_state = 2130903151;
        public static final int team_logout = 2130903152;
        public static final int team_main_box = 2130903153;
        public static final int team_pass = 2130903154;
        public static final int team_project = 2130903155;
        public static final int team_refresh = 2130903156;
        public static final int team_status = 2130903157;
        public static final int team_subdir = 2130903158;
        public static final int team_upload = 2130903159;
        public static final int team_url = 2130903160;
        public static final int team_user = 2130903161;
        public static final int tr_back = 2130903162;
        public static final int tr_clear = 2130903163;
        public static final int tr_empty = 2130903164;
        public static final int tr_list = 2130903165;
        public static final int tr_restore_all = 2130903166;
        public static final int tr_tip = 2130903167;
        public static final int tv_cloud_entry = 2130903168;
        public static final int tv_ext = 2130903169;
        public static final int tv_name = 2130903170;
        public static final int tv_path = 2130903171;
        public static final int tv_qname = 2130903172;
        public static final int tv_qstate = 2130903173;
        public static final int tv_qsub = 2130903174;
        public static final int tv_sub = 2130903175;
        public static final int tv_upload_project = 2130903176;
        public static final int tv_voice_hint = 2130903177;
        public static final int tv_vtext = 2130903178;
    }

    public static final class drawable {
        public static final int bg_btn_primary = 2130837504;
        public static final int bg_btn_secondary = 2130837505;
        public static final int bg_card = 2130837506;
        public static final int bg_header = 2130837507;
        public static final int bg_icon_soft = 2130837508;
        public static final int bg_input = 2130837509;
        public static final int bg_pill_green = 2130837510;
        public static final int bg_pill_outline = 2130837511;
        public static final int bg_pill_white20 = 2130837512;
        public static final int bg_scan_frame = 2130837513;
        public static final int bg_tab_normal = 2130837514;
        public static final int ic_camera = 2130837515;
        public static final int ic_file = 2130837516;
        public static final int ic_gallery = 2130837517;
    }

    public static final class color {
        public static final int brand = 2130771968;
        public static final int brand_dark = 2130771969;
        public static final int danger = 2130771970;
        public static final int info = 2130771971;
        public static final int ink = 2130771972;
        public static final int ink2 = 2130771973;
        public static final int ink3 = 2130771974;
        public static final int line = 2130771975;
        public static final int page_bg = 2130771976;
        public static final int soft_green = 2130771977;
        public static final int white = 2130771978;
        public static final int white_20 = 2130771979;
        public static final int white_70 = 2130771980;
    }
}
