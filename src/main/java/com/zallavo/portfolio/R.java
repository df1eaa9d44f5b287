package com.zallavo.portfolio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06006f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080080;
  }

  public static final class id {
    private id() {}

    public static int widget_root = 0x7f0a0155;

    public static int widget_times = 0x7f0a0156;

    public static int widget_title = 0x7f0a0157;

    public static int widget_total = 0x7f0a0158;
  }

  public static final class layout {
    private layout() {}

    public static int widget_portfolio = 0x7f0d006b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int widget_description = 0x7f1000f0;

    public static int widget_name = 0x7f1000f1;
  }

  public static final class style {
    private style() {}

    public static int Theme_PortfolioTracker = 0x7f1101fc;
  }

  public static final class xml {
    private xml() {}

    public static int portfolio_widget_info = 0x7f130002;
  }
}
