package com.solvizo.sharepoints;

/**
 * 应用资源索引类。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int avatar_user_li = 2131034143;
        public static int avatar_user_risk = 2131034144;
        public static int avatar_user_zhang = 2131034145;
        public static int bg_mall_share_btn = 2131034146;
        public static int home_banner_invite = 2131034147;
        public static int home_icon_activity = 2131034148;
        public static int home_icon_calendar = 2131034149;
        public static int home_icon_equity_mall = 2131034150;
        public static int home_icon_game = 2131034151;
        public static int home_icon_guide = 2131034152;
        public static int home_icon_help = 2131034153;
        public static int home_icon_invite = 2131034154;
        public static int home_icon_ledger = 2131034155;
        public static int home_icon_mall = 2131034156;
        public static int home_icon_message = 2131034157;
        public static int home_icon_rules = 2131034158;
        public static int home_icon_settings = 2131034159;
        public static int home_icon_task = 2131034160;
        public static int home_icon_wallet = 2131034161;
        public static int home_lottery_coin = 2131034162;
        public static int home_lottery_coupon = 2131034163;
        public static int home_lottery_coupon_100 = 2131034164;
        public static int home_lottery_phone = 2131034165;
        public static int ic_app_back = 2131034166;
        public static int ic_brand_logo = 2131034167;
        public static int ic_call_mic = 2131034168;
        public static int ic_call_speaker = 2131034169;
        public static int ic_call_video = 2131034170;
        public static int ic_chat_album = 2131034171;
        public static int ic_chat_camera = 2131034172;
        public static int ic_chat_notification = 2131034173;
        public static int ic_chat_orders = 2131034174;
        public static int ic_commerce_address = 2131034175;
        public static int ic_commerce_conversation = 2131034176;
        public static int ic_commerce_desktop = 2131034177;
        public static int ic_commerce_orders = 2131034178;
        public static int ic_commerce_privacy = 2131034179;
        public static int ic_commerce_store = 2131034180;
        public static int ic_commerce_support = 2131034181;
        public static int ic_detail_play = 2131034182;
        public static int ic_detail_svc_authentic = 2131034183;
        public static int ic_detail_svc_return = 2131034184;
        public static int ic_detail_svc_service = 2131034185;
        public static int ic_detail_svc_ship = 2131034186;
        public static int ic_friends_attach_album = 2131034187;
        public static int ic_friends_attach_file = 2131034188;
        public static int ic_friends_back = 2131034189;
        public static int ic_friends_backup = 2131034190;
        public static int ic_friends_chat_plus = 2131034191;
        public static int ic_friends_chevron = 2131034192;
        public static int ic_friends_clear = 2131034193;
        public static int ic_friends_collection = 2131034194;
        public static int ic_friends_delete = 2131034195;
        public static int ic_friends_emoji = 2131034196;
        public static int ic_friends_forward = 2131034197;
        public static int ic_friends_group = 2131034198;
        public static int ic_friends_heart = 2131034199;
        public static int ic_friends_keyboard = 2131034200;
        public static int ic_friends_mic = 2131034201;
        public static int ic_friends_moments = 2131034202;
        public static int ic_friends_more = 2131034203;
        public static int ic_friends_nearby = 2131034204;
        public static int ic_friends_notify = 2131034205;
        public static int ic_friends_phone_add = 2131034206;
        public static int ic_friends_pin = 2131034207;
        public static int ic_friends_policy = 2131034208;
        public static int ic_friends_privacy = 2131034209;
        public static int ic_friends_storage = 2131034210;
        public static int ic_friends_tab_chat = 2131034211;
        public static int ic_friends_tab_contacts = 2131034212;
        public static int ic_friends_tab_discover = 2131034213;
        public static int ic_friends_tab_me = 2131034214;
        public static int ic_friends_top_add = 2131034215;
        public static int ic_friends_top_search = 2131034216;
        public static int ic_friends_undo = 2131034217;
        public static int ic_friends_user_add = 2131034218;
        public static int ic_friends_wish = 2131034219;
        public static int ic_game_dash = 2131034220;
        public static int ic_game_duel = 2131034221;
        public static int ic_game_helix = 2131034222;
        public static int ic_game_hoop = 2131034223;
        public static int ic_game_orbit = 2131034224;
        public static int ic_game_pin = 2131034225;
        public static int ic_game_raid = 2131034226;
        public static int ic_game_rush = 2131034227;
        public static int ic_game_stack = 2131034228;
        public static int ic_game_tunnel = 2131034229;
        public static int ic_home_earnings = 2131034230;
        public static int ic_home_event = 2131034231;
        public static int ic_home_notification = 2131034232;
        public static int ic_home_redpacket = 2131034233;
        public static int ic_home_seckill = 2131034234;
        public static int ic_launcher_background = 2131034235;
        public static int ic_launcher_foreground = 2131034236;
        public static int ic_launcher_monochrome = 2131034237;
        public static int ic_launcher_round_background = 2131034238;
        public static int ic_life_blessing = 2131034239;
        public static int ic_life_lotto = 2131034240;
        public static int ic_local_bar = 2131034241;
        public static int ic_local_bath = 2131034242;
        public static int ic_local_beauty = 2131034243;
        public static int ic_local_clean_bar = 2131034244;
        public static int ic_local_clean_bath = 2131034245;
        public static int ic_local_clean_beauty = 2131034246;
        public static int ic_local_clean_dating = 2131034247;
        public static int ic_local_clean_dental = 2131034248;
        public static int ic_local_clean_elder = 2131034249;
        public static int ic_local_clean_entertainment = 2131034250;
        public static int ic_local_clean_flower = 2131034251;
        public static int ic_local_clean_food = 2131034252;
        public static int ic_local_clean_hotel = 2131034253;
        public static int ic_local_clean_housekeeping = 2131034254;
        public static int ic_local_clean_kids = 2131034255;
        public static int ic_local_clean_ktv = 2131034256;
        public static int ic_local_clean_lock = 2131034257;
        public static int ic_local_clean_massage = 2131034258;
        public static int ic_local_clean_outdoor = 2131034259;
        public static int ic_local_clean_pet = 2131034260;
        public static int ic_local_clean_recycle = 2131034261;
        public static int ic_local_clean_rent = 2131034262;
        public static int ic_local_clean_repair = 2131034263;
        public static int ic_local_clean_ride = 2131034264;
        public static int ic_local_clean_travel = 2131034265;
        public static int ic_local_dating = 2131034266;
        public static int ic_local_dental = 2131034267;
        public static int ic_local_elder = 2131034268;
        public static int ic_local_entertainment = 2131034269;
        public static int ic_local_filled_all = 2131034270;
        public static int ic_local_filled_bar = 2131034271;
        public static int ic_local_filled_bath = 2131034272;
        public static int ic_local_filled_beauty = 2131034273;
        public static int ic_local_filled_dating = 2131034274;
        public static int ic_local_filled_dental = 2131034275;
        public static int ic_local_filled_elder = 2131034276;
        public static int ic_local_filled_entertainment = 2131034277;
        public static int ic_local_filled_flower = 2131034278;
        public static int ic_local_filled_food = 2131034279;
        public static int ic_local_filled_hotel = 2131034280;
        public static int ic_local_filled_housekeeping = 2131034281;
        public static int ic_local_filled_kids = 2131034282;
        public static int ic_local_filled_ktv = 2131034283;
        public static int ic_local_filled_lock = 2131034284;
        public static int ic_local_filled_massage = 2131034285;
        public static int ic_local_filled_outdoor = 2131034286;
        public static int ic_local_filled_pet = 2131034287;
        public static int ic_local_filled_recycle = 2131034288;
        public static int ic_local_filled_rent = 2131034289;
        public static int ic_local_filled_repair = 2131034290;
        public static int ic_local_filled_ride = 2131034291;
        public static int ic_local_filled_travel = 2131034292;
        public static int ic_local_flower = 2131034293;
        public static int ic_local_food = 2131034294;
        public static int ic_local_hotel = 2131034295;
        public static int ic_local_housekeeping = 2131034296;
        public static int ic_local_kids = 2131034297;
        public static int ic_local_ktv = 2131034298;
        public static int ic_local_lock = 2131034299;
        public static int ic_local_massage = 2131034300;
        public static int ic_local_outdoor = 2131034301;
        public static int ic_local_pet = 2131034302;
        public static int ic_local_recycle = 2131034303;
        public static int ic_local_rent = 2131034304;
        public static int ic_local_repair = 2131034305;
        public static int ic_local_ride = 2131034306;
        public static int ic_local_travel = 2131034307;
        public static int ic_login_code = 2131034308;
        public static int ic_login_invite = 2131034309;
        public static int ic_login_lock = 2131034310;
        public static int ic_login_mark = 2131034311;
        public static int ic_login_phone = 2131034312;
        public static int ic_mall_cart = 2131034313;
        public static int ic_mall_cat_appliance = 2131034314;
        public static int ic_mall_cat_bag = 2131034315;
        public static int ic_mall_cat_baihuo = 2131034316;
        public static int ic_mall_cat_bangong = 2131034317;
        public static int ic_mall_cat_beauty = 2131034318;
        public static int ic_mall_cat_car = 2131034319;
        public static int ic_mall_cat_chepin = 2131034320;
        public static int ic_mall_cat_cloth = 2131034321;
        public static int ic_mall_cat_diannao = 2131034322;
        public static int ic_mall_cat_food = 2131034323;
        public static int ic_mall_cat_furniture = 2131034324;
        public static int ic_mall_cat_home = 2131034325;
        public static int ic_mall_cat_jiadian = 2131034326;
        public static int ic_mall_cat_jiafang = 2131034327;
        public static int ic_mall_cat_jiazhuang = 2131034328;
        public static int ic_mall_cat_medical = 2131034329;
        public static int ic_mall_cat_meizhuang = 2131034330;
        public static int ic_mall_cat_muying = 2131034331;
        public static int ic_mall_cat_nanzhuang = 2131034332;
        public static int ic_mall_cat_neiyi = 2131034333;
        public static int ic_mall_cat_nvzhuang = 2131034334;
        public static int ic_mall_cat_phone = 2131034335;
        public static int ic_mall_cat_shipin = 2131034336;
        public static int ic_mall_cat_shishi = 2131034337;
        public static int ic_mall_cat_shuiguo = 2131034338;
        public static int ic_mall_cat_star = 2131034339;
        public static int ic_mall_cat_xiebao = 2131034340;
        public static int ic_mall_cat_yiyao = 2131034341;
        public static int ic_mall_cat_zhineng = 2131034342;
        public static int ic_mall_category = 2131034343;
        public static int ic_mall_check = 2131034344;
        public static int ic_mall_empty = 2131034345;
        public static int ic_mall_group = 2131034346;
        public static int ic_mall_message = 2131034347;
        public static int ic_mall_nav_cart = 2131034348;
        public static int ic_mall_nav_category = 2131034349;
        public static int ic_mall_nav_message = 2131034350;
        public static int ic_mall_nav_mine = 2131034351;
        public static int ic_mall_order_pay = 2131034352;
        public static int ic_mall_order_receive = 2131034353;
        public static int ic_mall_order_review = 2131034354;
        public static int ic_mall_order_ship = 2131034355;
        public static int ic_mall_qr = 2131034356;
        public static int ic_mall_search = 2131034357;
        public static int ic_mall_share = 2131034358;
        public static int ic_mall_user = 2131034359;
        public static int ic_media_camera = 2131034360;
        public static int ic_member_crown = 2131034361;
        public static int ic_member_laurel = 2131034362;
        public static int ic_mine_address = 2131034363;
        public static int ic_mine_aftersale = 2131034364;
        public static int ic_mine_back = 2131034365;
        public static int ic_mine_chat = 2131034366;
        public static int ic_mine_chevron = 2131034367;
        public static int ic_mine_close = 2131034368;
        public static int ic_mine_contribution = 2131034369;
        public static int ic_mine_coupon = 2131034370;
        public static int ic_mine_express = 2131034371;
        public static int ic_mine_favorite = 2131034372;
        public static int ic_mine_feedback = 2131034373;
        public static int ic_mine_following = 2131034374;
        public static int ic_mine_font = 2131034375;
        public static int ic_mine_footprints = 2131034376;
        public static int ic_mine_general = 2131034377;
        public static int ic_mine_gift = 2131034378;
        public static int ic_mine_local_policy = 2131034379;
        public static int ic_mine_logout = 2131034380;
        public static int ic_mine_mall = 2131034381;
        public static int ic_mine_mall_agreement = 2131034382;
        public static int ic_mine_notification = 2131034383;
        public static int ic_mine_packing = 2131034384;
        public static int ic_mine_payment = 2131034385;
        public static int ic_mine_points = 2131034386;
        public static int ic_mine_privacy = 2131034387;
        public static int ic_mine_privacy_agreement = 2131034388;
        public static int ic_mine_profile = 2131034389;
        public static int ic_mine_review = 2131034390;
        public static int ic_mine_security = 2131034391;
        public static int ic_mine_service = 2131034392;
        public static int ic_mine_settings = 2131034393;
        public static int ic_mine_shipping = 2131034394;
        public static int ic_mine_suggestion = 2131034395;
        public static int ic_mine_theme = 2131034396;
        public static int ic_mine_user_agreement = 2131034397;
        public static int ic_mine_verify = 2131034398;
        public static int ic_mine_wallet = 2131034399;
        public static int ic_pay_alipay = 2131034400;
        public static int ic_pay_balance = 2131034401;
        public static int ic_pay_chevron = 2131034402;
        public static int ic_pay_wechat = 2131034403;
        public static int ic_pay_zpay = 2131034404;
        public static int ic_region_dropdown = 2131034405;
        public static int ic_share_link = 2131034406;
        public static int ic_share_moments = 2131034407;
        public static int ic_share_qq = 2131034408;
        public static int ic_splash_brand = 2131034409;
        public static int ic_ui_camera = 2131034410;
        public static int ic_ui_download = 2131034411;
        public static int ic_ui_gender = 2131034412;
        public static int ic_ui_identity = 2131034413;
        public static int ic_ui_profile_complete = 2131034414;
        public static int ic_ui_signature = 2131034415;
        public static int ic_wish_support = 2131034416;
        public static int local_life_header_scene = 2131034417;
        public static int product_ai_learning_assistant = 2131034430;
        public static int product_beverage_gift_box = 2131034431;
        public static int product_bluetooth_earbuds = 2131034432;
        public static int product_video_membership_card = 2131034433;
        public static int tab_friends = 2131034434;
        public static int tab_friends_active = 2131034435;
        public static int tab_home = 2131034436;
        public static int tab_home_active = 2131034437;
        public static int tab_local_life = 2131034438;
        public static int tab_local_life_active = 2131034439;
        public static int tab_mall = 2131034440;
        public static int tab_mall_active = 2131034441;
        public static int tab_profile = 2131034442;
        public static int tab_profile_active = 2131034443;
        public static int ui_nav_friends = 2131034444;
        public static int ui_nav_friends_active = 2131034445;
        public static int ui_nav_home = 2131034446;
        public static int ui_nav_home_active = 2131034447;
        public static int ui_nav_local = 2131034448;
        public static int ui_nav_local_active = 2131034449;
        public static int ui_nav_mall = 2131034450;
        public static int ui_nav_mall_active = 2131034451;
        public static int ui_nav_profile = 2131034452;
        public static int ui_nav_profile_active = 2131034453;

        private drawable() {
        }
    }

    public static final class anim {
        public static int splash_fade_in = 2130771968;
        public static int splash_fade_out = 2130771969;

        private anim() {
        }
    }

    public static final class color {
        public static int ic_launcher_bg = 2130903042;
        public static int splash_bg = 2130903045;
        public static int splash_bg_deep = 2130903046;
        public static int splash_cyan = 2130903047;
        public static int splash_violet = 2130903048;

        private color() {
        }
    }

    public static final class id {
        public static int social_thumbnail_url = 2131099713;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492867;

        private string() {
        }
    }

    public static final class style {
        public static int AppDialogTheme = 2131558400;
        public static int AppTheme = 2131558401;
        public static int AppTheme_Base = 2131558402;
        public static int NotificationBannerTheme = 2131558403;
        public static int SplashTheme = 2131558404;
        public static int SplashTheme_Base = 2131558405;

        private style() {
        }
    }

    public static final class xml {
        public static int app_update_paths = 2131689472;

        private xml() {
        }
    }
}
