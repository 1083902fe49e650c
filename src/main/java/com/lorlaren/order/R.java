package com.lorlaren.order;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int due = 2131034217;
        public static int muted = 2131034878;
        public static int ok = 2131034882;
        public static int primary = 2131034883;
        public static int primary_dark = 2131034884;
        public static int primary_light = 2131034887;
        public static int text = 2131034906;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_balance = 2131165305;
        public static int bg_chip = 2131165306;
        public static int bg_circle = 2131165307;
        public static int bg_gradient = 2131165308;
        public static int bg_header = 2131165309;
        public static int bg_pill = 2131165310;
        public static int bg_search = 2131165311;
        public static int bg_tile = 2131165312;
        public static int ic_adjust = 2131165349;
        public static int ic_am = 2131165350;
        public static int ic_back = 2131165352;
        public static int ic_chevron = 2131165359;
        public static int ic_launcher = 2131165363;
        public static int ic_launcher_foreground = 2131165364;
        public static int ic_lock = 2131165365;
        public static int ic_logout = 2131165366;
        public static int ic_nav_account = 2131165374;
        public static int ic_nav_home = 2131165375;
        public static int ic_nav_order = 2131165376;
        public static int ic_nav_orders = 2131165377;
        public static int ic_notification = 2131165378;
        public static int ic_payment = 2131165379;
        public static int ic_pending = 2131165380;
        public static int ic_pm = 2131165381;
        public static int ic_search = 2131165382;
        public static int ic_submitted = 2131165384;
        public static int ic_supply = 2131165385;
    }

    public static final class id {
        private id() {}
        public static int bottomNav = 2131230826;
        public static int btnBack = 2131230836;
        public static int btnCancel = 2131230837;
        public static int btnDownload = 2131230838;
        public static int btnFav = 2131230839;
        public static int btnHdrLogout = 2131230840;
        public static int btnHdrPin = 2131230841;
        public static int btnLater = 2131230842;
        public static int btnLogin = 2131230843;
        public static int btnMinus = 2131230844;
        public static int btnPinCancel = 2131230845;
        public static int btnPinOk = 2131230846;
        public static int btnPlace = 2131230847;
        public static int btnPlus = 2131230848;
        public static int btnRvEdit = 2131230849;
        public static int btnRvSubmit = 2131230850;
        public static int btnStCancel = 2131230851;
        public static int btnStFrom = 2131230852;
        public static int btnStGo = 2131230853;
        public static int btnStTo = 2131230854;
        public static int btnSuOk = 2131230855;
        public static int btnUpdate = 2131230856;
        public static int card = 2131230863;
        public static int cardAm = 2131230864;
        public static int cardPending = 2131230865;
        public static int cardPm = 2131230866;
        public static int cardSubmitted = 2131230867;
        public static int container = 2131230893;
        public static int etLogin = 2131230951;
        public static int etNew = 2131230952;
        public static int etNote = 2131230953;
        public static int etOld = 2131230954;
        public static int etPin = 2131230955;
        public static int etSearch = 2131230956;
        public static int fAll = 2131230960;
        public static int fClear = 2131230961;
        public static int fFrom = 2131230962;
        public static int fPay = 2131230963;
        public static int fSupply = 2131230964;
        public static int fTo = 2131230965;
        public static int icBg = 2131231000;
        public static int ivType = 2131231020;
        public static int list = 2131231032;
        public static int llStatement = 2131231035;
        public static int nav_account = 2131231101;
        public static int nav_order = 2131231102;
        public static int nav_orders = 2131231103;
        public static int pbUp = 2131231151;
        public static int progress = 2131231160;
        public static int rvItems = 2131231174;
        public static int rvScroll = 2131231175;
        public static int swipe = 2131231239;
        public static int tilNew = 2131231270;
        public static int tilOld = 2131231271;
        public static int tvAmDel = 2131231291;
        public static int tvAmState = 2131231292;
        public static int tvAmTime = 2131231293;
        public static int tvAmt = 2131231294;
        public static int tvBalance = 2131231295;
        public static int tvBanner = 2131231296;
        public static int tvCode = 2131231297;
        public static int tvCount = 2131231298;
        public static int tvDate = 2131231299;
        public static int tvEmpty = 2131231300;
        public static int tvItems = 2131231301;
        public static int tvLastPay = 2131231302;
        public static int tvLine = 2131231303;
        public static int tvName = 2131231304;
        public static int tvOutstanding = 2131231305;
        public static int tvPdc = 2131231306;
        public static int tvPendingCount = 2131231307;
        public static int tvPmDel = 2131231308;
        public static int tvPmState = 2131231309;
        public static int tvPmTime = 2131231310;
        public static int tvQty = 2131231311;
        public static int tvRate = 2131231312;
        public static int tvRetailer = 2131231313;
        public static int tvRvNote = 2131231314;
        public static int tvRvSub = 2131231315;
        public static int tvRvTitle = 2131231316;
        public static int tvRvTotal = 2131231317;
        public static int tvSection = 2131231318;
        public static int tvStClear = 2131231319;
        public static int tvStatus = 2131231320;
        public static int tvSuMsg = 2131231321;
        public static int tvSuTitle = 2131231322;
        public static int tvSub = 2131231323;
        public static int tvTitle = 2131231324;
        public static int tvTotal = 2131231325;
        public static int tvType = 2131231326;
        public static int tvUpNotes = 2131231327;
        public static int tvUpSub = 2131231328;
        public static int tvUpTitle = 2131231329;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_sub = 2131427358;
        public static int dialog_pin = 2131427381;
        public static int dialog_review = 2131427382;
        public static int dialog_statement = 2131427383;
        public static int dialog_success = 2131427384;
        public static int dialog_update = 2131427385;
        public static int fragment_account = 2131427386;
        public static int fragment_home = 2131427387;
        public static int fragment_list = 2131427388;
        public static int fragment_order = 2131427389;
        public static int item_entry = 2131427393;
        public static int item_order = 2131427394;
        public static int item_product = 2131427395;
        public static int item_section = 2131427396;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}
        public static int api_account = 2131820572;
        public static int api_app_version = 2131820573;
        public static int api_change_pin = 2131820574;
        public static int api_device_token = 2131820575;
        public static int api_device_token_remove = 2131820576;
        public static int api_favourites = 2131820577;
        public static int api_home = 2131820578;
        public static int api_login = 2131820579;
        public static int api_orders = 2131820580;
        public static int api_products = 2131820581;
        public static int api_statement = 2131820582;
        public static int app_download_path = 2131820583;
        public static int app_name = 2131820584;
        public static int base_url = 2131820586;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820605;
        public static int gcm_defaultSenderId = 2131820630;
        public static int google_api_key = 2131820631;
        public static int google_app_id = 2131820632;
        public static int google_crash_reporting_api_key = 2131820633;
        public static int google_storage_bucket = 2131820634;
        public static int project_id = 2131820745;
    }

    public static final class style {
        private style() {}
        public static int DialogButtonMuted_App = 2131886371;
        public static int DialogButton_App = 2131886370;
        public static int DialogTitle_App = 2131886372;
        public static int MaterialAlertDialog_App = 2131886388;
        public static int ShapeAppearance_App_Dialog = 2131886440;
        public static int ThemeOverlay_App_Dialog = 2131886734;
        public static int Theme_DemandOrder = 2131886650;
        public static int Widget_App_Button = 2131886849;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017154;
    }
}
