/*
 * Holds named int values for image and animation entries as public static, non-final fields that
 * callers read directly. Values rise with the names in text sort order, with gaps between some
 * neighbours.
 */
package kr.co.d2.dominos;

public final class Drawables {
    /**
     * android_slpash and android_slpash_vertical are separate fields one apart, so the plain and
     * _vertical names resolve to different values.
     */
    public static int android_slpash = 2131165304;
    public static int android_slpash_vertical = 2131165305;
    public static int app_splash_dominos = 2131165306;
    public static int apppush_icon_2x = 2131165307;
    public static int bg_necessary = 2131165311;
    public static int bg_opt = 2131165312;
    public static int border_round_gray_transparent = 2131165313;
    public static int bottom = 2131165314;
    public static int bottom_call = 2131165315;
    public static int bottom_camera = 2131165316;
    public static int bottom_location = 2131165317;
    public static int bottom_picture = 2131165318;
    public static int btn = 2131165319;
    public static int btn_radio_off = 2131165326;
    public static int btn_radio_on = 2131165329;
    public static int btn_shape = 2131165332;
    public static int button_setting_update = 2131165333;
    public static int cell_shape = 2131165335;
    public static int check_toggle_selector = 2131165336;
    public static int default_splash = 2131165358;
    public static int ic_shortcut_coupon = 2131165397;
    public static int ic_shortcut_orderlist = 2131165398;
    public static int ic_shortcut_place = 2131165399;
    public static int ic_shortcut_quickorder = 2131165400;
    /**
     * icn_back and icn_home differ from icon_back and icon_home; icn_back is 2131165401 and
     * icon_back 2131165406, so the two prefixes are not interchangeable.
     */
    public static int icn_back = 2131165401;
    public static int icn_cart = 2131165402;
    public static int icn_home = 2131165403;
    public static int icon_address_book = 2131165404;
    public static int icon_alarm = 2131165405;
    public static int icon_back = 2131165406;
    public static int icon_basket = 2131165407;
    public static int icon_call = 2131165408;
    public static int icon_camera = 2131165409;
    public static int icon_home = 2131165411;
    public static int icon_location = 2131165412;
    public static int icon_noti = 2131165415;
    /**
     * icon_off and icon_on are distinct from location_icon_off and location_icon_on further down.
     */
    public static int icon_off = 2131165416;
    public static int icon_on = 2131165417;
    public static int icon_open = 2131165418;
    public static int icon_picture = 2131165419;
    public static int intro = 2131165422;
    /**
     * Frame fields sort as text, so value order is not frame order: loading_1 is 2131165423,
     * loading_10 is 2131165424 and loading_2 is 2131165434, so walking the values upward visits
     * frames 1, 10 to 19, 2, 20, 21, then 3 on to 9.
     */
    public static int loading_1 = 2131165423;
    public static int loading_10 = 2131165424;
    public static int loading_11 = 2131165425;
    public static int loading_12 = 2131165426;
    public static int loading_13 = 2131165427;
    public static int loading_14 = 2131165428;
    public static int loading_15 = 2131165429;
    public static int loading_16 = 2131165430;
    public static int loading_17 = 2131165431;
    public static int loading_18 = 2131165432;
    public static int loading_19 = 2131165433;
    public static int loading_2 = 2131165434;
    public static int loading_20 = 2131165435;
    public static int loading_21 = 2131165436;
    public static int loading_3 = 2131165437;
    public static int loading_4 = 2131165438;
    public static int loading_5 = 2131165439;
    public static int loading_6 = 2131165440;
    public static int loading_7 = 2131165441;
    public static int loading_8 = 2131165442;
    public static int loading_9 = 2131165443;
    /**
     * loading_anim is a field of its own after the 21 frame fields, not one of the numbered
     * frames.
     */
    public static int loading_anim = 2131165444;
    public static int location_icon_off = 2131165445;
    public static int location_icon_on = 2131165446;
    public static int menu_number = 2131165468;
    /**
     * permission_step_camera and permission_step_location have plain counterparts; step_call and
     * step_media do not, and main, phone and picture have no step field.
     */
    public static int permission_camera = 2131165520;
    public static int permission_location = 2131165521;
    public static int permission_main = 2131165522;
    public static int permission_phone = 2131165523;
    public static int permission_picture = 2131165524;
    public static int permission_step_call = 2131165525;
    public static int permission_step_camera = 2131165526;
    public static int permission_step_location = 2131165527;
    public static int permission_step_media = 2131165528;
    public static int push_toggle_selector = 2131165530;
    public static int title_necessary = 2131165534;
    public static int title_opt = 2131165535;
    /**
     * top_bar and top_info, like bottom and the bottom_ fields, are separate values.
     */
    public static int top_bar = 2131165538;
    public static int top_info = 2131165539;
    
}
