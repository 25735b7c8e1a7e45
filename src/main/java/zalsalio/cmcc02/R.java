package zalsalio.cmcc02;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int gc_black=0x7f040004;
        public static final int gc_gray=0x7f040003;
        public static final int gc_green=0x7f040000;
        public static final int gc_light_green=0x7f040001;
        public static final int gc_white=0x7f040002;
    }
    public static final class drawable {
        public static final int a720=0x7f020000;
        public static final int a720a=0x7f020001;
        public static final int b720=0x7f020002;
        public static final int b720b=0x7f020003;
        public static final int gc_anim_title=0x7f020004;
        public static final int gc_arrow_big=0x7f020005;
        public static final int gc_arrow_little=0x7f020006;
        public static final int gc_arrow_text=0x7f020007;
        public static final int gc_center_about=0x7f020008;
        public static final int gc_center_edit=0x7f020009;
        public static final int gc_center_gameshare=0x7f02000a;
        public static final int gc_center_help=0x7f02000b;
        public static final int gc_center_look=0x7f02000c;
        public static final int gc_center_online_service=0x7f02000d;
        public static final int gc_center_recharge=0x7f02000e;
        public static final int gc_center_safely=0x7f02000f;
        public static final int gc_center_save=0x7f020010;
        public static final int gc_center_transaction_details=0x7f020011;
        public static final int gc_contract_press=0x7f020012;
        public static final int gc_default_icon=0x7f020013;
        public static final int gc_drag_hide=0x7f020014;
        public static final int gc_edit_del=0x7f020015;
        public static final int gc_exit_share=0x7f020016;
        public static final int gc_game_service_tel=0x7f020017;
        public static final int gc_gamehall=0x7f020018;
        public static final int gc_icon_extend=0x7f020019;
        public static final int gc_icon_shrink=0x7f02001a;
        public static final int gc_member_green=0x7f02001b;
        public static final int gc_member_yellow=0x7f02001c;
        public static final int gc_more_game=0x7f02001d;
        public static final int gc_notification_icon=0x7f02001e;
        public static final int gc_online_service_logo=0x7f02001f;
        public static final int gc_piccode=0x7f020020;
        public static final int gc_piccode_refresh=0x7f020021;
        public static final int gc_recharge_sale=0x7f020022;
        public static final int gc_recommend_flow_two=0x7f020023;
        public static final int gc_recommend_hall=0x7f020024;
        public static final int gc_share_qq=0x7f020025;
        public static final int gc_share_sina=0x7f020026;
        public static final int gc_share_sms=0x7f020027;
        public static final int gc_share_weixin_timeline=0x7f020028;
        public static final int gc_share_weixinfriend=0x7f020029;
        public static final int gc_sound_off=0x7f02002a;
        public static final int gc_sound_on=0x7f02002b;
        public static final int gc_start_cmcc=0x7f02002c;
        public static final int gc_start_game=0x7f02002d;
        public static final int gc_start_login=0x7f02002e;
        public static final int gc_start_logo=0x7f02002f;
        public static final int gc_step_focused=0x7f020030;
        public static final int gc_step_unfocus=0x7f020031;
        public static final int gc_title_arrow=0x7f020032;
        public static final int gc_title_exit=0x7f020033;
        public static final int gc_title_logo=0x7f020034;
        public static final int gc_user_center=0x7f020035;
        public static final int gc_window=0x7f020036;
        public static final int icon=0x7f020037;
    }
    public static final class raw {
        public static final int device=0x7f030000;
        public static final int globe=0x7f030001;
        public static final int opening_sound=0x7f030002;
        public static final int vd_1080hd=0x7f030003;
        public static final int vd_720hd=0x7f030004;
        public static final int vd_dualwvga=0x7f030005;
        public static final int vd_fwvga=0x7f030006;
        public static final int vd_hd=0x7f030007;
        public static final int vd_hvga=0x7f030008;
        public static final int vd_nhd=0x7f030009;
        public static final int vd_qhd=0x7f03000a;
        public static final int vd_qvga=0x7f03000b;
        public static final int vd_retina=0x7f03000c;
        public static final int vd_svga=0x7f03000d;
        public static final int vd_uwvga=0x7f03000e;
        public static final int vd_vga=0x7f03000f;
        public static final int vd_wqvga=0x7f030010;
        public static final int vd_wsvga=0x7f030011;
        public static final int vd_wvga=0x7f030012;
        public static final int vd_wxga=0x7f030013;
        public static final int vd_xga=0x7f030014;
    }
    public static final class string {
        public static final int about=0x7f050005;
        public static final int about_dialog=0x7f05000c;
        public static final int activate_fail=0x7f050016;
        public static final int activate_success=0x7f050015;
        public static final int activating=0x7f050013;
        public static final int alert=0x7f050007;
        public static final int app_name=0x7f050001;
        public static final int billing_not_supported_message=0x7f05001e;
        public static final int billing_not_supported_title=0x7f05001d;
        public static final int cancel=0x7f05000f;
        public static final int cannot_connect_message=0x7f050020;
        public static final int cannot_connect_title=0x7f05001f;
        public static final int close=0x7f05001b;
        public static final int confirm=0x7f050010;
        public static final int download_fail=0x7f050014;
        public static final int download_now=0x7f050012;
        public static final int exit=0x7f05000d;
        public static final int exit_dialog=0x7f05000b;
        public static final int flashplayer_not_installed=0x7f050017;
        public static final int g_class_name=0x7f050000;
        public static final int launcher=0x7f050002;
        public static final int more=0x7f05001c;
        public static final int more_game=0x7f050011;
        public static final int no=0x7f050008;
        public static final int no_midlet_found=0x7f050004;
        public static final int pay_fail=0x7f050019;
        public static final int pay_success=0x7f05001a;
        public static final int reject=0x7f05000e;
        public static final int restart=0x7f050003;
        public static final int restart_to_activate=0x7f050022;
        public static final int restoring_transactions=0x7f050021;
        public static final int skip=0x7f050006;
        public static final int smsnotify=0x7f05000a;
        public static final int wait=0x7f050018;
        public static final int yes=0x7f050009;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f060000;
    }
}
