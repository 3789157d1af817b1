package com.brivivex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06003f;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f080050;
    public static int ic_launcher_background = 0x7f0800b2;
    public static int ic_launcher_foreground = 0x7f0800b3;
    public static int splash = 0x7f0800c2;
    public static int splash_icon_blank = 0x7f0800c3;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
    public static int custom_url_scheme = 0x7f100024;
    public static int package_name = 0x7f10005a;
    public static int title_activity_main = 0x7f10005d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f110005;
    public static int AppTheme_NoActionBar = 0x7f110006;
    public static int AppTheme_NoActionBarLaunch = 0x7f110007;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f130000;
    public static int file_paths = 0x7f130001;
  }
}
