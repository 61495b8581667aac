package com.my.esheeq;

public final class R {
    private R() {}

    public static final class color {
        public static int app_background = 2131034141;
        public static int black = 2131034146;
        public static int colorAccent = 2131034161;
        public static int colorPrimary = 2131034162;
        public static int colorPrimaryDark = 2131034163;
        public static int divider_color = 2131034217;
        public static int green = 2131034222;
        public static int ic_launcher_background = 2131034225;
        public static int nav_background = 2131034850;
        public static int nav_bg = 2131034851;
        public static int nav_indicator_color = 2131034852;
        public static int nav_item_active = 2131034853;
        public static int nav_item_inactive = 2131034854;
        public static int nav_item_tint = 2131034855;
        public static int on_surface = 2131034858;
        public static int on_surface_variant = 2131034859;
        public static int red = 2131034868;
        public static int red_delete = 2131034869;
        public static int surface_dark = 2131034876;
        public static int surface_variant = 2131034877;
        public static int switch_thumb_disabled = 2131034878;
        public static int switch_thumb_selector = 2131034885;
        public static int switch_track_disabled = 2131034886;
        public static int switch_track_selector = 2131034887;
        public static int white = 2131034890;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_account_circle_24 = 2131165306;
        public static int baseline_chat_24 = 2131165307;
        public static int baseline_close_24 = 2131165308;
        public static int baseline_delete_24 = 2131165309;
        public static int baseline_delete_25 = 2131165310;
        public static int baseline_file_download_24 = 2131165311;
        public static int baseline_filter_alt_24 = 2131165312;
        public static int baseline_folder_24 = 2131165313;
        public static int baseline_home_24 = 2131165314;
        public static int baseline_key_24 = 2131165315;
        public static int baseline_keyboard_backspace_24 = 2131165316;
        public static int baseline_mail_outline_24 = 2131165317;
        public static int baseline_menu_24 = 2131165318;
        public static int baseline_new_releases_24 = 2131165319;
        public static int baseline_pause_24 = 2131165320;
        public static int baseline_person_outline_24 = 2131165321;
        public static int baseline_play_arrow_24 = 2131165322;
        public static int baseline_push_pin_24 = 2131165323;
        public static int baseline_search_24 = 2131165324;
        public static int baseline_send_24 = 2131165325;
        public static int baseline_settings_24 = 2131165326;
        public static int baseline_shield_24 = 2131165327;
        public static int baseline_view_list_24 = 2131165328;
        public static int baseline_window_24 = 2131165329;
        public static int bg_mention_badge = 2131165330;
        public static int bg_mention_glass = 2131165331;
        public static int bg_name_tag = 2131165332;
        public static int bg_name_tag_default = 2131165333;
        public static int bg_name_tag_vip = 2131165334;
        public static int bg_news_mention_bubble = 2131165335;
        public static int bg_news_mention_external = 2131165336;
        public static int bg_news_mention_modern = 2131165337;
        public static int bg_online_dot = 2131165338;
        public static int bg_reply_inline = 2131165339;
        public static int bg_toast_custom = 2131165340;
        public static int bg_username_badge = 2131165341;
        public static int bg_vip_badge_glow = 2131165342;
        public static int btn_gradient_dark = 2131165347;
        public static int btn_gradient_red = 2131165348;
        public static int btn_liquid_blue = 2131165349;
        public static int btn_liquid_red = 2131165350;
        public static int circular_shape = 2131165355;
        public static int crying_emoji_sad_icon_123390 = 2131165375;
        public static int cukur = 2131165376;
        public static int cursor_color = 2131165377;
        public static int dialog_bg_dark = 2131165383;
        public static int dialog_bg_white = 2131165384;
        public static int esheeq_icon2 = 2131165385;
        public static int esheeq_icon3 = 2131165386;
        public static int girl_female_woman_person_people_avatar_icon_230018 = 2131165387;
        public static int gradient_profile_overlay = 2131165390;
        public static int ic_at_symbol_24 = 2131165392;
        public static int ic_clock_24 = 2131165400;
        public static int ic_cookie_24 = 2131165402;
        public static int ic_copy_24 = 2131165403;
        public static int ic_edit_24 = 2131165404;
        public static int ic_eye = 2131165405;
        public static int ic_launcher_background = 2131165407;
        public static int ic_launcher_foreground = 2131165408;
        public static int ic_logout_24 = 2131165409;
        public static int ic_send_modern = 2131165418;
        public static int ic_thumb_down = 2131165419;
        public static int ic_thumb_up = 2131165420;
        public static int ic_video_ad_24 = 2131165421;
        public static int ic_vip_crown = 2131165422;
        public static int ic_vip_diamond = 2131165423;
        public static int item_message = 2131165424;
        public static int item_message2 = 2131165425;
        public static int item_messagevip = 2131165426;
        public static int item_messagevip2 = 2131165427;
        public static int mainlogo = 2131165440;
        public static int man_person_face_people_beard_avatar_icon_230021 = 2131165441;
        public static int modern_splash_bg = 2131165452;
        public static int nav_background_curved = 2131165490;
        public static int nointernet = 2131165492;
        public static int nointernet2 = 2131165493;
        public static int nointernet3 = 2131165494;
        public static int nointernet4 = 2131165495;
        public static int progress_bar_red = 2131165509;
        public static int rounded_background = 2131165510;
        public static int rounded_background10 = 2131165511;
        public static int rounded_background11 = 2131165512;
        public static int rounded_background13 = 2131165513;
        public static int rounded_background14 = 2131165514;
        public static int rounded_background15 = 2131165515;
        public static int rounded_background16 = 2131165516;
        public static int rounded_background17 = 2131165517;
        public static int rounded_background2 = 2131165518;
        public static int rounded_background3 = 2131165519;
        public static int rounded_background4 = 2131165520;
        public static int rounded_background5 = 2131165521;
        public static int rounded_background6 = 2131165522;
        public static int rounded_background7 = 2131165523;
        public static int rounded_background8 = 2131165524;
        public static int rounded_background9 = 2131165525;
        public static int rounded_background_dark_input = 2131165526;
        public static int rounded_background_gold = 2131165527;
        public static int rounded_background_premium = 2131165528;
        public static int rounded_backgroundmm1 = 2131165529;
        public static int rounded_backgroundr13 = 2131165530;
        public static int rounded_backgroundvip = 2131165531;
        public static int rounded_backgroundvip2 = 2131165532;
        public static int splash_bg = 2131165533;
        public static int splash_bg_premium = 2131165534;
        public static int splash_bg_ultra = 2131165535;
        public static int splash_gradient_overlay = 2131165536;
        public static int tab_selector_dot = 2131165537;
        public static int vip = 2131165541;

        private drawable() {}
    }

    public static final class id {
        public static int LinearLayoutgo = 2131296261;
        public static int Membtype = 2131296263;
        public static int RecyclerView = 2131296265;
        public static int actionPill = 2131296309;
        public static int adminSettingsBtn = 2131296333;
        public static int adminSettingsBtnContainer = 2131296334;
        public static int admin_messages_count_container = 2131296335;
        public static int admin_users_count_container = 2131296336;
        public static int appBarLayout = 2131296346;
        public static int app_name = 2131296347;
        public static int app_slogan = 2131296348;
        public static int backButton = 2131296356;
        public static int backButtonContainer = 2131296357;
        public static int bottomNavView = 2131296365;
        public static int bottom_container = 2131296366;
        public static int bottom_nav_divider = 2131296367;
        public static int btnAddWordMain = 2131296372;
        public static int btnCancel = 2131296373;
        public static int btnCancelEdit = 2131296374;
        public static int btnCancelOptions = 2131296375;
        public static int btnCancelPicker = 2131296376;
        public static int btnCancelSettings = 2131296377;
        public static int btnChangeMembership = 2131296378;
        public static int btnCloseFilter = 2131296379;
        public static int btnCloseFilterMain = 2131296380;
        public static int btnDelete = 2131296381;
        public static int btnDeleteAllGlobal = 2131296382;
        public static int btnDeleteWord = 2131296383;
        public static int btnExit = 2131296384;
        public static int btnFilterSettings = 2131296385;
        public static int btnMentionNews = 2131296386;
        public static int btnOpenFile = 2131296387;
        public static int btnOpenFolder = 2131296388;
        public static int btnPauseResume = 2131296389;
        public static int btnSaveEdit = 2131296390;
        public static int btnSaveSettings = 2131296391;
        public static int btnTypeAdmin = 2131296392;
        public static int btnTypeBanned = 2131296393;
        public static int btnTypeNormal = 2131296394;
        public static int btnTypeVip = 2131296395;
        public static int btnUpdate = 2131296396;
        public static int btnViewBlockedWords = 2131296397;
        public static int btn_admin_search = 2131296398;
        public static int btn_back = 2131296399;
        public static int btn_clear_webview_top = 2131296400;
        public static int btn_copy_username = 2131296401;
        public static int btn_delete_account = 2131296402;
        public static int btn_delete_all_messages = 2131296403;
        public static int btn_go_to_login = 2131296404;
        public static int btn_go_to_login_downloads = 2131296405;
        public static int btn_go_to_login_home = 2131296406;
        public static int btn_grant_permission = 2131296407;
        public static int btn_open_downloads_folder = 2131296408;
        public static int btn_open_downloads_folder_container = 2131296409;
        public static int btn_open_type_picker = 2131296410;
        public static int btn_save_profile = 2131296411;
        public static int btn_search = 2131296412;
        public static int btn_subscribe_profile = 2131296413;
        public static int bubble_container = 2131296414;
        public static int buttonDelete = 2131296415;
        public static int buttonDeletelay = 2131296416;
        public static int buttonSend = 2131296418;
        public static int cancel_news_mention_btn = 2131296422;
        public static int cancel_reply_btn = 2131296423;
        public static int cardAvatar = 2131296424;
        public static int card_edit = 2131296425;
        public static int card_login = 2131296426;
        public static int card_register = 2131296427;
        public static int chatToolbar = 2131296437;
        public static int chat_input_layout = 2131296438;
        public static int chat_input_parent = 2131296439;
        public static int chat_loading_container = 2131296440;
        public static int chat_loading_progress = 2131296441;
        public static int constraintLayout2 = 2131296455;
        public static int constraintLayout3 = 2131296456;
        public static int constraintLayout4 = 2131296457;
        public static int constraintLayout5 = 2131296458;
        public static int constraintLayout6 = 2131296459;
        public static int deleteMessage = 2131296479;
        public static int deleteTitle = 2131296480;
        public static int dialogIcon = 2131296488;
        public static int editMessageLimit = 2131296511;
        public static int editTextMessage = 2131296512;
        public static int editTextMessageEdit = 2131296513;
        public static int editTitle = 2131296514;
        public static int edit_account_view = 2131296515;
        public static int edit_avatar_fab = 2131296516;
        public static int edit_current_password = 2131296517;
        public static int edit_full_name = 2131296518;
        public static int emptyNewsLayout = 2131296523;
        public static int empty_chat_view = 2131296524;
        public static int empty_desc_tv = 2131296525;
        public static int empty_layout = 2131296526;
        public static int empty_title_tv = 2131296527;
        public static int etNewWordMain = 2131296532;
        public static int et_search_username = 2131296533;
        public static int fab_mentions = 2131296537;
        public static int fab_scroll_bottom = 2131296538;
        public static int fab_scroll_bottom_container = 2131296539;
        public static int female_img = 2131296541;
        public static int footer_container = 2131296554;
        public static int frameLayout = 2131296557;
        public static int frameLayout_loginout = 2131296558;
        public static int freezeStatusDesc = 2131296559;
        public static int fullscreen_container = 2131296561;
        public static int gender_female_btn = 2131296563;
        public static int gender_female_text = 2131296564;
        public static int gender_male_btn = 2131296565;
        public static int gender_male_text = 2131296566;
        public static int header_accent = 2131296576;
        public static int home_not_logged_desc = 2131296582;
        public static int home_not_logged_title = 2131296583;
        public static int horizontalProgressBar = 2131296585;
        public static int imageGender = 2131296594;
        public static int imgStatusIcon = 2131296595;
        public static int info_details_card = 2131296600;
        public static int loading = 2131296618;
        public static int loading_text = 2131296619;
        public static int login_button_spinner = 2131296620;
        public static int login_button_view = 2131296621;
        public static int login_password = 2131296622;
        public static int login_username = 2131296623;
        public static int loginout_button_spinner = 2131296624;
        public static int logo_container = 2131296625;
        public static int logout_btn_container = 2131296626;
        public static int male_img = 2131296628;
        public static int membershipIcon = 2131296654;
        public static int mention_badge = 2131296655;
        public static int mention_fab_container = 2131296656;
        public static int messageCount = 2131296658;
        public static int navChat = 2131296692;
        public static int navDownloads = 2131296693;
        public static int navHome = 2131296694;
        public static int navNews = 2131296695;
        public static int navProfile = 2131296696;
        public static int new_messages_badge = 2131296707;
        public static int newsDescription = 2131296708;
        public static int newsImage = 2131296709;
        public static int newsLinkBtn = 2131296710;
        public static int newsLinkBtnText = 2131296711;
        public static int newsRecyclerView = 2131296712;
        public static int newsTitle = 2131296713;
        public static int news_loading_container = 2131296714;
        public static int news_loading_progress = 2131296715;
        public static int news_mention_accent = 2131296716;
        public static int news_mention_icon = 2131296717;
        public static int news_mention_label_tv = 2131296718;
        public static int news_mention_layout = 2131296719;
        public static int news_mention_preview_layout = 2131296720;
        public static int news_mention_title = 2131296721;
        public static int news_mention_title_tv = 2131296722;
        public static int news_mention_type = 2131296723;
        public static int no_internet_banner = 2131296726;
        public static int nonono = 2131296728;
        public static int not_logged_layout_home = 2131296731;
        public static int offlineLayoutNews = 2131296736;
        public static int offline_indicator = 2131296737;
        public static int offline_overlay = 2131296738;
        public static int optionsTitle = 2131296755;
        public static int permission_layout = 2131296770;
        public static int pickerTitle = 2131296771;
        public static int proemail = 2131296776;
        public static int profile_avatar_card = 2131296777;
        public static int profile_container = 2131296778;
        public static int profile_container_main = 2131296779;
        public static int profile_content_view = 2131296780;
        public static int progressBar = 2131296781;
        public static int progressIndicator = 2131296782;
        public static int prousername = 2131296785;
        public static int register_button_spinner = 2131296789;
        public static int register_button_view = 2131296790;
        public static int register_email = 2131296791;
        public static int register_name = 2131296792;
        public static int register_password = 2131296793;
        public static int register_username = 2131296794;
        public static int reply_accent = 2131296795;
        public static int reply_layout_container = 2131296796;
        public static int reply_message_tv = 2131296797;
        public static int reply_name_tv = 2131296798;
        public static int reply_preview_layout = 2131296799;
        public static int reply_sender_name = 2131296800;
        public static int reply_text_preview = 2131296801;
        public static int res_gender = 2131296803;
        public static int res_membership = 2131296804;
        public static int res_messages = 2131296805;
        public static int res_name = 2131296806;
        public static int res_status_alert = 2131296807;
        public static int rvBlockedWords = 2131296815;
        public static int rv_downloads = 2131296816;
        public static int save_profile_spinner = 2131296819;
        public static int search_result_container = 2131296836;
        public static int security_card = 2131296839;
        public static int sharePageButton = 2131296843;
        public static int sharePageButtonContainer = 2131296844;
        public static int splash_logo = 2131296862;
        public static int splash_progress = 2131296863;
        public static int state_icon = 2131296878;
        public static int state_icon_container = 2131296879;
        public static int stats_container = 2131296882;
        public static int statusPill = 2131296883;
        public static int swipeRefreshLayout = 2131296889;
        public static int swipeRefreshNews = 2131296890;
        public static int switchFreezeChat = 2131296891;
        public static int switch_notif_chat = 2131296892;
        public static int switch_notif_episodes = 2131296893;
        public static int switch_notif_news = 2131296894;
        public static int textProgress = 2131296914;
        public static int textSizeInfo = 2131296915;
        public static int textStatusType = 2131296919;
        public static int textTitle = 2131296920;
        public static int textView = 2131296922;
        public static int textView3 = 2131296923;
        public static int textView8 = 2131296924;
        public static int textViewErrorMessage = 2131296925;
        public static int textViewMessage = 2131296926;
        public static int textViewSub = 2131296927;
        public static int textViewTitle = 2131296928;
        public static int textViewdate = 2131296929;
        public static int thename = 2131296939;
        public static int toast_icon = 2131296944;
        public static int toast_text = 2131296945;
        public static int toolbar = 2131296947;
        public static int tvBlockedWord = 2131296959;
        public static int tv_sending_status = 2131296960;
        public static int tv_total_messages_count = 2131296961;
        public static int tv_total_users_count = 2131296962;
        public static int updateDescription = 2131296967;
        public static int updateTitle = 2131296968;
        public static int username_badge_container = 2131296970;
        public static int username_row_container = 2131296971;
        public static int version_info = 2131296972;
        public static int webView = 2131296984;

        private id() {}
    }

    public static final class style {
        public static int App_Indicator = 2131951627;
        public static int Base_Theme_Esheeq = 2131951706;
        public static int CircularShape = 2131951908;
        public static int CustomMenuTextAppearance = 2131951909;
        public static int Theme_Esheeq = 2131952171;

        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_splash = 2131492893;
        public static int dialog_admin_options = 2131492910;
        public static int dialog_admin_search_user = 2131492911;
        public static int dialog_admin_settings = 2131492912;
        public static int dialog_app_exit = 2131492913;
        public static int dialog_app_update = 2131492914;
        public static int dialog_chat_filter = 2131492915;
        public static int dialog_chat_filter_main = 2131492916;
        public static int dialog_delete_confirm = 2131492917;
        public static int dialog_edit_message = 2131492918;
        public static int dialog_user_type_picker = 2131492919;
        public static int fragment_chat = 2131492920;
        public static int fragment_downloads = 2131492921;
        public static int fragment_home = 2131492922;
        public static int fragment_news = 2131492923;
        public static int fragment_profile = 2131492924;
        public static int item_blocked_word = 2131492927;
        public static int item_download = 2131492928;
        public static int item_message = 2131492929;
        public static int item_message2 = 2131492930;
        public static int item_messagevip = 2131492931;
        public static int item_messagevip2 = 2131492932;
        public static int item_news = 2131492933;
        public static int item_news_mention = 2131492934;
        public static int layout_edit_account = 2131492935;
        public static int page_login = 2131492993;
        public static int page_profile = 2131492994;
        public static int page_register = 2131492995;
        public static int toast_custom = 2131493000;

        private layout() {}
    }

    public static final class menu {
        public static int botom_nav_menu = 2131623936;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int firebase_database_url = 2131886151;
        public static int gcm_defaultSenderId = 2131886152;
        public static int google_api_key = 2131886153;
        public static int google_app_id = 2131886154;
        public static int google_crash_reporting_api_key = 2131886155;
        public static int google_storage_bucket = 2131886156;
        public static int project_id = 2131886265;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {}
    }

    public static final class font {
        public static int tajawal_black = 2131230720;
        public static int tajawal_bold = 2131230721;
        public static int tajawal_extrabold = 2131230722;
        public static int tajawal_extralight = 2131230723;
        public static int tajawal_light = 2131230724;
        public static int tajawal_medium = 2131230725;
        public static int tajawal_regular = 2131230726;

        private font() {}
    }

    public static final class anim {
        public static int pulse = 2130772012;

        private anim() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082691;

        private xml() {}
    }
}
