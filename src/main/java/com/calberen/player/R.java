package com.calberen.player;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int card = 2131099693;
        public static int card_focus = 2131099694;
        public static int muted = 2131099724;
        public static int text = 2131099748;
        public static int ticker_bg = 2131099749;
        public static int warn_bg = 2131099752;
        public static int warn_text = 2131099753;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_detail_overlay = 2131230799;
        public static int bg_focusable = 2131230800;
        public static int bg_home_default = 2131230801;
        public static int bg_home_overlay = 2131230802;
        public static int bg_icon_btn = 2131230803;
        public static int bg_input = 2131230804;
        public static int bg_play_btn = 2131230805;
        public static int bg_poster = 2131230806;
        public static int bg_preview_focus = 2131230807;
        public static int bg_round_btn = 2131230808;
        public static int bg_skip = 2131230809;
        public static int bg_warn = 2131230810;
        public static int ic_back = 2131230900;
        public static int ic_ethernet = 2131230907;
        public static int ic_exit = 2131230908;
        public static int ic_live = 2131230909;
        public static int ic_movie = 2131230910;
        public static int ic_person = 2131230911;
        public static int ic_refresh = 2131230912;
        public static int ic_search = 2131230913;
        public static int ic_series = 2131230914;
        public static int ic_settings = 2131230915;
        public static int ic_wifi = 2131230916;
        public static int logo = 2131230917;
        public static int placeholder = 2131230931;
        public static int transparent = 2131230935;
        public static int tv_banner = 2131230936;

        private drawable() {
        }
    }

    public static final class id {
        public static int added = 2131361852;
        public static int backdrop = 2131361857;
        public static int backdrop2 = 2131361858;
        public static int banner = 2131361859;
        public static int btnAccount = 2131361863;
        public static int btnBack = 2131361864;
        public static int btnEnter = 2131361865;
        public static int btnExit = 2131361866;
        public static int btnFav = 2131361867;
        public static int btnFull = 2131361868;
        public static int btnLogin = 2131361869;
        public static int btnPlay = 2131361870;
        public static int btnRefresh = 2131361871;
        public static int btnRetry = 2131361872;
        public static int btnSearch = 2131361873;
        public static int btnSettings = 2131361874;
        public static int cast = 2131361877;
        public static int categories = 2131361878;
        public static int channelTitle = 2131361881;
        public static int channels = 2131361882;
        public static int clockDate = 2131361886;
        public static int clockDay = 2131361887;
        public static int clockTime = 2131361888;
        public static int count = 2131361892;
        public static int deviceMessage = 2131361897;
        public static int director = 2131361899;
        public static int epgList = 2131361905;
        public static int episodes = 2131361906;
        public static int error = 2131361907;
        public static int expires = 2131361960;
        public static int fav = 2131361961;
        public static int featured = 2131361962;
        public static int image = 2131361977;
        public static int items = 2131361982;
        public static int key = 2131361983;
        public static int logo = 2131361988;
        public static int mac = 2131361989;
        public static int message = 2131361992;
        public static int messageBox = 2131361993;
        public static int meta = 2131361994;
        public static int name = 2131361997;
        public static int netIcon = 2131361998;
        public static int num = 2131362005;
        public static int otherServer = 2131362009;
        public static int overlay = 2131362010;
        public static int pass = 2131362012;
        public static int playerView = 2131362013;
        public static int playlistName = 2131362014;
        public static int plot = 2131362015;
        public static int poster = 2131362017;
        public static int preview = 2131362018;
        public static int previewBox = 2131362019;
        public static int previewHint = 2131362020;
        public static int previewLoading = 2131362021;
        public static int previewLogo = 2131362022;
        public static int progress = 2131362023;
        public static int rating = 2131362027;
        public static int results = 2131362029;
        public static int rowTitle = 2131362032;
        public static int scroll = 2131362034;
        public static int search = 2131362038;
        public static int seasons = 2131362049;
        public static int seriesBox = 2131362051;
        public static int server = 2131362052;
        public static int side = 2131362057;
        public static int skip = 2131362058;
        public static int splashAd = 2131362062;
        public static int status = 2131362067;
        public static int support = 2131362071;
        public static int tabHome = 2131362073;
        public static int text = 2131362088;
        public static int ticker = 2131362093;
        public static int tileLive = 2131362094;
        public static int tileMovies = 2131362095;
        public static int tileSeries = 2131362096;
        public static int title = 2131362098;
        public static int user = 2131362107;
        public static int version = 2131362108;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 2131558428;
        public static int activity_browse = 2131558429;
        public static int activity_detail = 2131558430;
        public static int activity_home = 2131558431;
        public static int activity_live = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_player = 2131558434;
        public static int activity_search = 2131558435;
        public static int activity_splash = 2131558436;
        public static int item_category = 2131558450;
        public static int item_channel = 2131558451;
        public static int item_chip = 2131558452;
        public static int item_content = 2131558453;
        public static int item_episode = 2131558454;
        public static int item_featured = 2131558455;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int account = 2131755035;
        public static int account_text = 2131755036;
        public static int activate_hint = 2131755037;
        public static int activate_title = 2131755038;
        public static int add_fav = 2131755039;
        public static int added_on = 2131755040;
        public static int all = 2131755041;
        public static int allow_install_msg = 2131755042;
        public static int app_name = 2131755044;
        public static int back = 2131755045;
        public static int cast_label = 2131755053;
        public static int choose_list = 2131755054;
        public static int connecting = 2131755055;
        public static int crash_msg = 2131755056;
        public static int crash_title = 2131755057;
        public static int default_support = 2131755058;
        public static int device_blocked = 2131755059;
        public static int device_expired = 2131755060;
        public static int device_info = 2131755061;
        public static int device_info_text = 2131755062;
        public static int director_label = 2131755063;
        public static int downloading = 2131755064;
        public static int downloading_pct = 2131755065;
        public static int empty = 2131755066;
        public static int enter = 2131755067;
        public static int exit = 2131755068;
        public static int expires_on = 2131755121;
        public static int fav_added = 2131755122;
        public static int fav_removed = 2131755123;
        public static int favorites = 2131755124;
        public static int featured = 2131755125;
        public static int fill_all = 2131755126;
        public static int fill_user_pass = 2131755127;
        public static int fullscreen = 2131755128;
        public static int home = 2131755129;
        public static int invalid_key = 2131755130;
        public static int key_label = 2131755131;
        public static int later = 2131755132;
        public static int live = 2131755133;
        public static int load_error = 2131755134;
        public static int loading = 2131755135;
        public static int login_failed = 2131755136;
        public static int login_title = 2131755137;
        public static int login_xtream = 2131755138;
        public static int mac_label = 2131755139;
        public static int movies = 2131755140;
        public static int no_epg = 2131755141;
        public static int no_episodes = 2131755142;
        public static int no_results = 2131755143;
        public static int now = 2131755144;
        public static int ok_fullscreen = 2131755145;
        public static int only_one_list = 2131755146;
        public static int open_settings = 2131755147;
        public static int opt_add_login = 2131755148;
        public static int opt_check_update = 2131755149;
        public static int opt_clear_manual = 2131755150;
        public static int opt_device = 2131755151;
        public static int opt_refresh = 2131755152;
        public static int other_server = 2131755153;
        public static int pass_hint = 2131755154;
        public static int play_error = 2131755155;
        public static int playlist_label = 2131755156;
        public static int recent = 2131755157;
        public static int reconnecting = 2131755158;
        public static int remove_fav = 2131755159;
        public static int retry = 2131755160;
        public static int search = 2131755161;
        public static int search_all_hint = 2131755162;
        public static int search_channel = 2131755163;
        public static int search_hint = 2131755164;
        public static int search_min = 2131755166;
        public static int season_label = 2131755167;
        public static int select_channel = 2131755168;
        public static int series = 2131755169;
        public static int series_featured = 2131755170;
        public static int server_hint = 2131755171;
        public static int settings = 2131755172;
        public static int skip_in = 2131755173;
        public static int up_to_date = 2131755175;
        public static int update_failed = 2131755176;
        public static int update_msg = 2131755177;
        public static int update_now = 2131755178;
        public static int update_title = 2131755179;
        public static int user_hint = 2131755180;
        public static int version_label = 2131755181;
        public static int watch_episode = 2131755182;
        public static int watch_now = 2131755183;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820549;
        public static int Btn = 2131820706;
        public static int IconBtn = 2131820739;
        public static int IconImg = 2131820740;
        public static int Input = 2131820741;
        public static int MainBtn = 2131820742;
        public static int MainBtnIcon = 2131820743;
        public static int MainBtnText = 2131820744;
        public static int Tile = 2131820864;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}
