package com.google.firebase.firebase_common;

public final class R {
  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 0x7f040000;
  }

  public static final class color {
    public static final int notification_action_color_filter = 0x7f050077;
    public static final int notification_icon_bg_color = 0x7f050078;
    public static final int notification_material_background_media_default_color = 0x7f050079;
    public static final int primary_text_default_material_dark = 0x7f050082;
    public static final int ripple_material_light = 0x7f050088;
    public static final int secondary_text_default_material_dark = 0x7f050089;
    public static final int secondary_text_default_material_light = 0x7f05008a;
  }

  public static final class dimen {
    public static final int notification_action_icon_size = 0x7f0600b2;
    public static final int notification_action_text_size = 0x7f0600b3;
    public static final int notification_big_circle_margin = 0x7f0600b4;
    public static final int notification_content_margin_start = 0x7f0600b5;
    public static final int notification_large_icon_height = 0x7f0600b6;
    public static final int notification_large_icon_width = 0x7f0600b7;
    public static final int notification_main_column_padding_top = 0x7f0600b8;
    public static final int notification_media_narrow_margin = 0x7f0600b9;
    public static final int notification_right_icon_size = 0x7f0600ba;
    public static final int notification_right_side_padding_top = 0x7f0600bb;
    public static final int notification_small_icon_background_padding = 0x7f0600bc;
    public static final int notification_small_icon_size_as_large = 0x7f0600bd;
    public static final int notification_subtext_size = 0x7f0600be;
    public static final int notification_top_pad = 0x7f0600bf;
    public static final int notification_top_pad_large_text = 0x7f0600c0;
  }

  public static final class drawable {
    public static final int notification_action_background = 0x7f0700d0;
    public static final int notification_bg = 0x7f0700d1;
    public static final int notification_bg_low = 0x7f0700d2;
    public static final int notification_bg_low_normal = 0x7f0700d3;
    public static final int notification_bg_low_pressed = 0x7f0700d4;
    public static final int notification_bg_normal = 0x7f0700d5;
    public static final int notification_bg_normal_pressed = 0x7f0700d6;
    public static final int notification_icon_background = 0x7f0700d7;
    public static final int notification_template_icon_bg = 0x7f0700d8;
    public static final int notification_template_icon_low_bg = 0x7f0700d9;
    public static final int notification_tile_bg = 0x7f0700da;
    public static final int notify_panel_notification_icon_bg = 0x7f0700db;
  }

  public static final class id {
    public static final int action0 = 0x7f080003;
    public static final int action_container = 0x7f08000c;
    public static final int action_divider = 0x7f08000e;
    public static final int action_image = 0x7f08000f;
    public static final int action_text = 0x7f080019;
    public static final int actions = 0x7f08001b;
    public static final int cancel_action = 0x7f08004e;
    public static final int chronometer = 0x7f080059;
    public static final int end_padder = 0x7f0800a1;
    public static final int icon = 0x7f0800c8;
    public static final int icon_group = 0x7f0800ca;
    public static final int info = 0x7f0800d5;
    public static final int line1 = 0x7f0800eb;
    public static final int line3 = 0x7f0800ec;
    public static final int media_actions = 0x7f08010d;
    public static final int normal = 0x7f080120;
    public static final int notification_background = 0x7f080121;
    public static final int notification_main_column = 0x7f080122;
    public static final int notification_main_column_container = 0x7f080123;
    public static final int right_icon = 0x7f080145;
    public static final int right_side = 0x7f080146;
    public static final int status_bar_latest_event_content = 0x7f08017c;
    public static final int text = 0x7f080185;
    public static final int text2 = 0x7f080186;
    public static final int time = 0x7f080195;
    public static final int title = 0x7f080196;
  }

  public static final class integer {
    public static final int cancel_button_image_alpha = 0x7f090004;
    public static final int google_play_services_version = 0x7f090006;
    public static final int status_bar_notification_info_maxnum = 0x7f090009;
  }

  public static final class layout {
    public static final int notification_action = 0x7f0a0074;
    public static final int notification_action_tombstone = 0x7f0a0075;
    public static final int notification_media_action = 0x7f0a0076;
    public static final int notification_media_cancel_action = 0x7f0a0077;
    public static final int notification_template_big_media = 0x7f0a0078;
    public static final int notification_template_big_media_custom = 0x7f0a0079;
    public static final int notification_template_big_media_narrow = 0x7f0a007a;
    public static final int notification_template_big_media_narrow_custom = 0x7f0a007b;
    public static final int notification_template_custom_big = 0x7f0a007c;
    public static final int notification_template_icon_group = 0x7f0a007d;
    public static final int notification_template_lines_media = 0x7f0a007e;
    public static final int notification_template_media = 0x7f0a007f;
    public static final int notification_template_media_custom = 0x7f0a0080;
    public static final int notification_template_part_chronometer = 0x7f0a0081;
    public static final int notification_template_part_time = 0x7f0a0082;
  }

  public static final class string {
    public static final int common_google_play_services_unknown_issue = 0x7f0d009d;
    public static final int status_bar_notification_info_overflow = 0x7f0d013a;
  }
}
