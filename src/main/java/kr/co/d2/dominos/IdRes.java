/*
 * Holds the layout element ids as public static ints that any code can reassign at runtime. Since
 * they are not constants, they can't be used as switch case labels or annotation values. Each
 * value is distinct, and the order of values follows the ASCII order of the names, where uppercase
 * sorts before underscore.
 */
package kr.co.d2.dominos;

/**
 * The fields are non-final ints, not compile-time constants. Values rise with the names but have
 * gaps, for example btn_update is 2131296380 and close_view is 2131296403. So ids can't be reached
 * by stepping from a neighbour.
 */
public final class IdRes {
    /**
     * The btnServer group runs consecutively from 2131296366 to 2131296377, ordered by name, so
     * Dev9 sits between Dev2 and Go.
     */
    public static int btnServerDev = 2131296366;
    public static int btnServerDev0 = 2131296367;
    public static int btnServerDev1 = 2131296368;
    public static int btnServerDev2 = 2131296369;
    public static int btnServerDev9 = 2131296370;
    public static int btnServerGo = 2131296371;
    public static int btnServerLocal = 2131296372;
    public static int btnServerProd = 2131296373;
    public static int btnServerStg1 = 2131296374;
    public static int btnServerStg2 = 2131296375;
    public static int btnServerStg3 = 2131296376;
    public static int btnServerWww = 2131296377;
    /**
     * These continue the btnServer run without a gap, so 2131296366 to 2131296380 is one run of
     * fifteen ids.
     */
    public static int btn_login = 2131296378;
    public static int btn_ok = 2131296379;
    public static int btn_update = 2131296380;
    /**
     * A gap of 23 follows btn_update.
     */
    public static int close_view = 2131296403;
    public static int etServerUrl = 2131296518;
    public static int fab = 2131296522;
    public static int ibtnServerClose = 2131296557;
    /**
     * The five ll ids run consecutively from 2131296592 to 2131296596.
     */
    public static int llLocation = 2131296592;
    public static int llMemberSecession = 2131296593;
    public static int llPrivate = 2131296594;
    public static int llPushTermsLayout = 2131296595;
    public static int llServer = 2131296596;
    public static int progressBar = 2131296713;
    public static int progressMessage = 2131296714;
    /**
     * The three rel_basic_set ids run consecutively, 2131296721 to 2131296723.
     */
    public static int rel_basic_set1 = 2131296721;
    public static int rel_basic_set2 = 2131296722;
    public static int rel_basic_set3 = 2131296723;
    public static int rootView = 2131296730;
    public static int shape_my = 2131296756;
    /**
     * The six sw_ ids run consecutively from 2131296796 to 2131296801.
     */
    public static int sw_ad_push_check = 2131296796;
    public static int sw_all_check = 2131296797;
    public static int sw_autoLogin = 2131296798;
    public static int sw_location_check = 2131296799;
    public static int sw_push_adv_change = 2131296800;
    public static int sw_push_change = 2131296801;
    public static int test_get_expiration = 2131296818;
    public static int test_set_expiration = 2131296819;
    public static int test_update_device_info = 2131296820;
    /**
     * From tvPrivateLink to tv_app_version_msg the ids are consecutive, 2131296857 to 2131296863.
     * tv_login_id then jumps to 2131296870.
     */
    public static int tvPrivateLink = 2131296857;
    public static int tvPushAgree = 2131296858;
    public static int tvPushDegree = 2131296859;
    public static int tvPushTerms = 2131296860;
    public static int tvServerUrl = 2131296861;
    public static int tv_app_version = 2131296862;
    public static int tv_app_version_msg = 2131296863;
    public static int tv_login_id = 2131296870;
    /**
     * The eleven v_ ids run consecutively from 2131296877 to 2131296887.
     */
    public static int v_adpush_clause = 2131296877;
    public static int v_back = 2131296878;
    public static int v_basic_line1 = 2131296879;
    public static int v_basic_line2 = 2131296880;
    public static int v_basic_line3 = 2131296881;
    public static int v_home = 2131296882;
    public static int v_location_clause = 2131296883;
    public static int v_myInfo = 2131296884;
    public static int v_pushClause = 2131296885;
    public static int v_quickOrder = 2131296886;
    public static int v_secession = 2131296887;
    /**
     * view_agree and view_intro are adjacent; web_view follows after a gap.
     */
    public static int view_agree = 2131296890;
    public static int view_intro = 2131296891;
    public static int web_view = 2131296902;
    
}
