package com.example.t_time;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int top_bar_2_grün = 2131035057;

    public static int top_bar_grün = 2131035058;

    public static int white = 2131035059;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165331;

    public static int ic_launcher_foreground = 2131165332;
  }

  public static final class id {
    private id() {}

    public static int btnCancelEdit = 2131230825;

    public static int btnConfirmEdit = 2131230826;

    public static int btnInfo = 2131230827;

    public static int btnNextDay = 2131230828;

    public static int btnPrevDay = 2131230829;

    public static int btnSettings = 2131230830;

    public static int dateNavigation = 2131230870;

    public static int editBar = 2131230905;

    public static int rootLayout = 2131231109;

    public static int timelineScrollView = 2131231207;

    public static int timelineView = 2131231208;

    public static int toolbarTop = 2131231213;

    public static int tvDateDisplay = 2131231229;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_TTime = 2131755127;

    public static int Theme_TTime = 2131755705;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;
  }
}
