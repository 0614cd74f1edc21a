package com.evvirio.apex_adx_plugin;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f06002f;

    public static int blue = 0x7f060030;

    public static int collect = 0x7f060043;

    public static int gold = 0x7f060072;

    public static int gold_light = 0x7f060073;

    public static int main_color = 0x7f06022a;

    public static int purple_200 = 0x7f060311;

    public static int purple_500 = 0x7f060312;

    public static int purple_700 = 0x7f060313;

    public static int teal_200 = 0x7f060320;

    public static int teal_700 = 0x7f060321;

    public static int white = 0x7f060325;

    private color() {}
  }

  public static final class drawable {
    public static int background_with_rounded_corners = 0x7f08008c;

    public static int btn_back = 0x7f080129;

    public static int btn_close = 0x7f08012e;

    public static int btn_reward = 0x7f080133;

    public static int btn_reward_bg = 0x7f080134;

    public static int button_background = 0x7f080135;

    public static int circular_progress_drawable = 0x7f080136;

    public static int icon_back = 0x7f080158;

    public static int icon_hongbao = 0x7f080159;

    public static int icon_money = 0x7f08015a;

    public static int icon_reward_tips = 0x7f08015b;

    public static int icon_withdraw = 0x7f08015c;

    public static int reward_bg = 0x7f0801d9;

    public static int rounded_rect_background = 0x7f0801db;

    private drawable() {}
  }

  public static final class id {
    public static int progress_bar_id = 0x7f0902b5;

    private id() {}
  }

  public static final class layout {
    public static int progress_bar_layout = 0x7f0c00c7;

    private layout() {}
  }

  public static final class style {
    public static int Base_Theme_ApexAdxAdPlugin = 0x7f12004b;

    public static int Theme_ApexAdxAdPlugin = 0x7f120242;

    private style() {}
  }
}
