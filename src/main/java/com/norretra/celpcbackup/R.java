package com.norretra.celpcbackup;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int sync_freq_labels=0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int brand=0x7f060021;
    public static int brand_green=0x7f060022;
    public static int ic_launcher_background=0x7f060061;
  }

  public static final class drawable {
    private drawable() {}

    public static int bot=0x7f080093;
    public static int ic_flow_arrow=0x7f08008f;
    public static int ic_flow_nocloud=0x7f080090;
    public static int ic_flow_pc=0x7f080091;
    public static int ic_flow_phone=0x7f080092;
    public static int ic_launcher_foreground=0x7f080094;
  }

  public static final class id {
    private id() {}

    public static int acFreq=0x7f09000e;
    public static int barProgress=0x7f090052;
    public static int btnAddFolder=0x7f09005a;
    public static int btnAllFiles=0x7f09005b;
    public static int btnAvisoAccion=0x7f09005c;
    public static int btnAvisoCerrar=0x7f09005d;
    public static int btnChangePin=0x7f09005e;
    public static int btnClearLog=0x7f09005f;
    public static int btnDeleteOld=0x7f090060;
    public static int btnFeedback=0x7f090061;
    public static int btnGrant=0x7f090062;
    public static int btnHelp=0x7f090063;
    public static int btnHelpOk=0x7f090064;
    public static int btnLock=0x7f090065;
    public static int btnRescan=0x7f090066;
    public static int btnSaveFolders=0x7f090067;
    public static int btnSaveHost=0x7f090068;
    public static int btnSaveWeb=0x7f090069;
    public static int btnShareLog=0x7f09006a;
    public static int btnStatusFix=0x7f09006b;
    public static int btnSyncNow=0x7f09006c;
    public static int btnTestPc=0x7f09006d;
    public static int cardAviso=0x7f090070;
    public static int cardFolders=0x7f090071;
    public static int cardName=0x7f090072;
    public static int cardPair=0x7f090073;
    public static int cardSettings=0x7f090074;
    public static int cardStatus=0x7f090075;
    public static int cbAllFiles=0x7f090076;
    public static int cbDocs=0x7f090077;
    public static int cbPhotos=0x7f090078;
    public static int cbVideos=0x7f090079;
    public static int etDeleteDays=0x7f0900bd;
    public static int etManualHost=0x7f0900be;
    public static int etPin=0x7f0900bf;
    public static int etPin2=0x7f0900c0;
    public static int etRelayToken=0x7f0900c1;
    public static int etRelayUrl=0x7f0900c2;
    public static int foldersContainer=0x7f0900d3;
    public static int imgBot=0x7f0900ea;
    public static int switchAuto=0x7f0901ab;
    public static int switchWeb=0x7f0901ac;
    public static int switchWifiOnly=0x7f0901ad;
    public static int tilFreq=0x7f0901cc;
    public static int tilManualHost=0x7f0901cd;
    public static int tilPin=0x7f0901ce;
    public static int tilPin2=0x7f0901cf;
    public static int tilRelayToken=0x7f0901d0;
    public static int tilRelayUrl=0x7f0901d1;
    public static int tvAllFilesHint=0x7f0901e5;
    public static int tvAvisoTexto=0x7f0901e6;
    public static int tvAvisoTitulo=0x7f0901e7;
    public static int tvDeviceName=0x7f0901e8;
    public static int tvFoldersHint=0x7f0901e9;
    public static int tvFoldersSub=0x7f0901ea;
    public static int tvFooter=0x7f0901eb;
    public static int tvForgot=0x7f0901ec;
    public static int tvHostMsg=0x7f0901ed;
    public static int tvLockError=0x7f0901ee;
    public static int tvLockSub=0x7f0901ef;
    public static int tvLockTitle=0x7f0901f0;
    public static int tvLog=0x7f0901f1;
    public static int tvPcStatus=0x7f0901f2;
    public static int tvProgress=0x7f0901f3;
    public static int tvProgressSub=0x7f0901f4;
    public static int tvSettingsSub=0x7f0901f5;
    public static int tvStatCopied=0x7f0901f6;
    public static int tvStatCopiedSub=0x7f0901f7;
    public static int tvStatFreed=0x7f0901f8;
    public static int tvStatFreedSub=0x7f0901f9;
    public static int tvStatusIcon=0x7f0901fa;
    public static int tvStatusSub=0x7f0901fb;
    public static int tvStatusTitle=0x7f0901fc;
    public static int tvWebStatus=0x7f0901fd;
  }

  public static final class layout {
    private layout() {}

    public static int activity_folders=0x7f0c001c;
    public static int activity_help=0x7f0c001d;
    public static int activity_lock=0x7f0c001e;
    public static int activity_main=0x7f0c001f;
    public static int activity_settings=0x7f0c0020;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
  }

  public static final class plurals {
    private plurals() {}

    public static int menu_folders_n=0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int ago_days=0x7f11001b;
    public static int ago_hour=0x7f11001c;
    public static int ago_min=0x7f11001d;
    public static int ago_now=0x7f11001e;
    public static int ago_yesterday=0x7f11001f;
    public static int all_files_grant=0x7f110020;
    public static int all_files_hint=0x7f110021;
    public static int app_name=0x7f110023;
    public static int auto_sync=0x7f110026;
    public static int auto_sync_hint=0x7f110027;
    public static int cancel=0x7f110035;
    public static int choose_folders=0x7f110039;
    public static int close=0x7f11003b;
    public static int delete_confirm=0x7f11003d;
    public static int delete_days_label=0x7f11003e;
    public static int delete_done=0x7f11003f;
    public static int delete_done_size=0x7f110040;
    public static int delete_needs11=0x7f110041;
    public static int delete_none=0x7f110042;
    public static int delete_now=0x7f110043;
    public static int delete_rule_explain=0x7f110044;
    public static int disclosure_allfiles=0x7f110045;
    public static int disclosure_continue=0x7f110046;
    public static int disclosure_media=0x7f110047;
    public static int disclosure_title=0x7f110048;
    public static int err_badkey=0x7f110049;
    public static int err_badname=0x7f11004a;
    public static int err_clock=0x7f11004b;
    public static int err_diskfull=0x7f11004c;
    public static int err_http=0x7f11004d;
    public static int err_network=0x7f11004e;
    public static int err_nokey=0x7f11004f;
    public static int err_paused=0x7f110050;
    public static int err_plain=0x7f110051;
    public static int err_tampered=0x7f110052;
    public static int err_timeout=0x7f110053;
    public static int err_toobig=0x7f110054;
    public static int err_unpaired=0x7f110055;
    public static int f_audios=0x7f110059;
    public static int f_camera=0x7f11005a;
    public static int f_docs=0x7f11005b;
    public static int f_downloads=0x7f11005c;
    public static int f_gifs=0x7f11005d;
    public static int f_music=0x7f11005e;
    public static int f_other=0x7f11005f;
    public static int f_photos=0x7f110060;
    public static int f_pictures=0x7f110061;
    public static int f_profiles=0x7f110062;
    public static int f_screens=0x7f110063;
    public static int f_sent=0x7f110064;
    public static int f_stickers=0x7f110065;
    public static int f_videos=0x7f110066;
    public static int f_voice=0x7f110067;
    public static int feedback_action=0x7f11006a;
    public static int feedback_sub=0x7f11006b;
    public static int feedback_title=0x7f11006c;
    public static int folder_delete_old=0x7f11006d;
    public static int folder_row=0x7f11006e;
    public static int folders_empty=0x7f11006f;
    public static int folders_hint=0x7f110070;
    public static int folders_loading=0x7f110071;
    public static int folders_save=0x7f110072;
    public static int folders_title=0x7f110073;
    public static int footer=0x7f110074;
    public static int freq_hint=0x7f110075;
    public static int freq_label=0x7f110076;
    public static int freq_needs_web=0x7f110077;
    public static int grant_permission=0x7f110078;
    public static int help_example_file=0x7f110079;
    public static int help_example_path=0x7f11007a;
    public static int help_foot=0x7f11007b;
    public static int help_nocloud=0x7f11007c;
    public static int help_ok=0x7f11007d;
    public static int help_open=0x7f11007e;
    public static int help_step1_body=0x7f11007f;
    public static int help_step1_title=0x7f110080;
    public static int help_step2_body=0x7f110081;
    public static int help_step2_title=0x7f110082;
    public static int help_step3_body=0x7f110083;
    public static int help_step3_title=0x7f110084;
    public static int help_steps=0x7f110085;
    public static int help_sub=0x7f110086;
    public static int help_title=0x7f110087;
    public static int host_cleared=0x7f110089;
    public static int host_format=0x7f11008a;
    public static int host_invalid=0x7f11008b;
    public static int host_saved=0x7f11008c;
    public static int instant_channel=0x7f11008e;
    public static int instant_copying=0x7f11008f;
    public static int instant_error=0x7f110090;
    public static int instant_idle=0x7f110091;
    public static int instant_last=0x7f1101b3;
    public static int instant_no_pc=0x7f110092;
    public static int instant_no_perm=0x7f110093;
    public static int instant_pause=0x7f110094;
    public static int instant_paused=0x7f110095;
    public static int instant_resume=0x7f110096;
    public static int instant_sync_now=0x7f110097;
    public static int instant_title=0x7f110098;
    public static int instant_uptodate=0x7f110099;
    public static int kind_allfiles=0x7f11009b;
    public static int kind_allfiles_paid=0x7f11009c;
    public static int kind_docs=0x7f11009d;
    public static int kind_label=0x7f11009e;
    public static int kind_photos=0x7f11009f;
    public static int kind_videos=0x7f1100a0;
    public static int lock_create_btn=0x7f1100aa;
    public static int lock_create_sub=0x7f1100ab;
    public static int lock_create_title=0x7f1100ac;
    public static int lock_enter_btn=0x7f1100ad;
    public static int lock_enter_sub=0x7f1100ae;
    public static int lock_enter_title=0x7f1100af;
    public static int lock_forgot=0x7f1100b0;
    public static int lock_forgot_checking=0x7f1100b1;
    public static int lock_forgot_fail=0x7f1100b2;
    public static int lock_forgot_go=0x7f1100b3;
    public static int lock_forgot_msg=0x7f1100b4;
    public static int lock_forgot_ok=0x7f1100b5;
    public static int lock_forgot_title=0x7f1100b6;
    public static int lock_mismatch=0x7f1100b7;
    public static int lock_pin2_hint=0x7f1100b8;
    public static int lock_pin_hint=0x7f1100b9;
    public static int lock_short=0x7f1100ba;
    public static int lock_wrong=0x7f1100bb;
    public static int log_clear=0x7f1100bc;
    public static int log_share=0x7f1100bd;
    public static int manual_host_label=0x7f1100ce;
    public static int menu_connect=0x7f1100e5;
    public static int menu_folders=0x7f1100e6;
    public static int menu_folders_default=0x7f1100e7;
    public static int menu_folders_none=0x7f1100e8;
    public static int menu_folders_sub=0x7f1100e9;
    public static int menu_name=0x7f1100ea;
    public static int menu_settings=0x7f1100eb;
    public static int menu_settings_auto=0x7f1100ec;
    public static int menu_settings_manual=0x7f1100ed;
    public static int menu_settings_sub=0x7f1100ee;
    public static int menu_title=0x7f1100ef;
    public static int name_hint=0x7f11012e;
    public static int name_label=0x7f11012f;
    public static int name_msg=0x7f110130;
    public static int name_none=0x7f110131;
    public static int name_save=0x7f110132;
    public static int name_title=0x7f110133;
    public static int no_activity=0x7f110134;
    public static int pair_backup_now=0x7f110135;
    public static int pair_bad=0x7f110136;
    public static int pair_bad_title=0x7f110137;
    public static int pair_cancelled=0x7f110138;
    public static int pair_checking=0x7f110139;
    public static int pair_checking_title=0x7f11013a;
    public static int pair_half_msg=0x7f11013b;
    public static int pair_half_title=0x7f11013c;
    public static int pair_ok=0x7f11013d;
    public static int pair_ok_msg=0x7f11013e;
    public static int pair_ok_title=0x7f11013f;
    public static int pair_prompt=0x7f110140;
    public static int pair_retry=0x7f110141;
    public static int pair_scan=0x7f110142;
    public static int pc_connected=0x7f110148;
    public static int pc_none=0x7f110149;
    public static int pc_paired=0x7f11014a;
    public static int pin_change=0x7f11014b;
    public static int pin_change_sub=0x7f11014c;
    public static int pin_current=0x7f11014d;
    public static int pin_new=0x7f11014e;
    public static int pin_saved=0x7f11014f;
    public static int pin_wrong=0x7f110150;
    public static int recent_activity=0x7f110151;
    public static int relay_token_hint=0x7f110152;
    public static int relay_url_hint=0x7f110153;
    public static int rescan_action=0x7f110154;
    public static int rescan_done=0x7f110155;
    public static int rescan_sub=0x7f110156;
    public static int rescan_title=0x7f110157;
    public static int saf_add=0x7f110158;
    public static int saf_added=0x7f110159;
    public static int saf_row_label=0x7f11015a;
    public static int saf_section=0x7f11015b;
    public static int save=0x7f11015c;
    public static int save_host=0x7f11015d;
    public static int save_web=0x7f11015e;
    public static int sc_sync_now_long=0x7f11015f;
    public static int sc_sync_now_short=0x7f110160;
    public static int set_connection=0x7f110165;
    public static int set_when=0x7f110166;
    public static int st_allow=0x7f110169;
    public static int st_checking=0x7f11016a;
    public static int st_choose=0x7f11016b;
    public static int st_error_sub=0x7f11016c;
    public static int st_error_title=0x7f11016d;
    public static int st_fix=0x7f11016e;
    public static int st_folders_sub=0x7f11016f;
    public static int st_folders_title=0x7f110170;
    public static int st_name_sub=0x7f110171;
    public static int st_name_title=0x7f110172;
    public static int st_pair_btn=0x7f110173;
    public static int st_pair_sub=0x7f110174;
    public static int st_pair_title=0x7f110175;
    public static int st_perm_sub=0x7f110176;
    public static int st_perm_title=0x7f110177;
    public static int st_ready_sub_last=0x7f110178;
    public static int st_ready_sub_never=0x7f110179;
    public static int st_ready_title=0x7f11017a;
    public static int st_retry=0x7f11017b;
    public static int st_write=0x7f11017c;
    public static int stage_ask=0x7f11017d;
    public static int stage_connect=0x7f11017e;
    public static int stage_disk=0x7f11017f;
    public static int stage_loading=0x7f110180;
    public static int stage_open=0x7f110181;
    public static int stage_prep=0x7f110182;
    public static int stage_read=0x7f110183;
    public static int stage_readok=0x7f110184;
    public static int stage_sent=0x7f110185;
    public static int stage_system=0x7f110186;
    public static int stat_copied=0x7f110187;
    public static int stat_freed=0x7f110188;
    public static int stat_freed_last=0x7f110189;
    public static int stat_freed_never=0x7f11018a;
    public static int stats_title=0x7f11018b;
    public static int stop=0x7f11018d;
    public static int stopped=0x7f11018e;
    public static int sync_already=0x7f11018f;
    public static int sync_channel=0x7f110190;
    public static int sync_connected=0x7f110191;
    public static int sync_copying=0x7f110192;
    public static int sync_copying_bytes=0x7f110193;
    public static int sync_done_errors=0x7f110194;
    public static int sync_done_notif=0x7f110195;
    public static int sync_done_ok=0x7f110196;
    public static int sync_file_failed=0x7f110197;
    public static int sync_found=0x7f110198;
    public static int sync_gave_up=0x7f110199;
    public static int sync_looking=0x7f11019a;
    public static int sync_need_pair=0x7f11019b;
    public static int sync_no_pc=0x7f11019c;
    public static int sync_now=0x7f11019d;
    public static int sync_preparing=0x7f11019e;
    public static int sync_relay_bad=0x7f11019f;
    public static int sync_relay_inactive=0x7f1101a0;
    public static int sync_slow_hint=0x7f1101a1;
    public static int sync_stage=0x7f1101a2;
    public static int sync_starting=0x7f1101a3;
    public static int sync_via_web=0x7f1101a4;
    public static int test_fail=0x7f1101a5;
    public static int test_need_pair=0x7f1101a6;
    public static int test_ok=0x7f1101a7;
    public static int test_pc=0x7f1101a8;
    public static int test_running=0x7f1101a9;
    public static int web_active=0x7f1101aa;
    public static int web_checking=0x7f1101ab;
    public static int web_inactive=0x7f1101ac;
    public static int web_mode=0x7f1101ad;
    public static int web_mode_hint=0x7f1101ae;
    public static int web_wifi_only=0x7f1101af;
    public static int work_idle=0x7f1101b0;
    public static int work_left=0x7f1101b1;
    public static int work_left_speed=0x7f1101b2;
  }

  public static final class style {
    private style() {}

    public static int Theme_CelPCBackup=0x7f120021;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f140000;
    public static int data_extraction_rules=0x7f140001;
    public static int locales_config=0x7f140002;
    public static int media_capabilities=0x7f140003;
    public static int network_security_config=0x7f140004;
    public static int shortcuts=0x7f140005;
  }
}
