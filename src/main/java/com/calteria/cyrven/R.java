package com.calteria.cyrven;

public final class R {
  private R() {}

  public static final class bool {
    public static int antivix_network_always_on_v48 = 2131034114;

    private bool() {}
  }

  public static final class color {
    public static int black = 2131099681;

    public static int ic_launcher_background = 2131099720;

    public static int purple_200 = 2131099743;

    public static int purple_500 = 2131099744;

    public static int purple_700 = 2131099745;

    public static int teal_200 = 2131099758;

    public static int teal_700 = 2131099759;

    public static int white = 2131099764;

    private color() {}
  }

  public static final class drawable {
    public static int cyrven_home_poster_v53 = 2131230827;

    public static int cyrven_splash = 2131230828;

    public static int ic_antivix_settings = 2131230912;

    public static int ic_launcher_background = 2131230919;

    public static int ic_launcher_foreground = 2131230920;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class raw {
    public static int cyrven_idle = 2131755008;

    public static int cyrven_scan_idle = 2131755009;

    private raw() {}
  }

  public static final class style {
    public static int Theme_CYRVEN = 2131886382;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2131820574;

    public static int theft_guard_admin_description = 2131820739;

    public static int theft_guard_admin_label = 2131820740;

    private string() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int ic_antivix_settings = 2132017154;

    public static int network_security_config = 2132017155;

    public static int theft_guard_device_admin = 2132017156;

    public static int theft_guard_strings = 2132017157;

    private xml() {}
  }
}
