package ru.quatetro.app;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_purple=0x7f030000;
    public static int bg_dark=0x7f030003;
    public static int text_dim=0x7f03001e;
    public static int text_white=0x7f03001f;
    private color() {}
  }

  public static final class drawable {
    public static int bg_hov=0x7f050001;
    public static int bg_norm=0x7f050002;
    public static int ic_launcher_background=0x7f05006d;
    public static int ic_launcher_foreground=0x7f05006e;
    public static int ic_listeners_fallback=0x7f05006f;
    public static int ic_listeners_live=0x7f050070;
    public static int rf_logo_v3_200x122=0x7f050087;
    public static int thumb_down=0x7f050088;
    public static int thumb_up=0x7f050089;
    public static int warningvpnpic=0x7f05008a;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;
    public static int ic_launcher_foreground=0x7f0a0001;
    public static int ic_launcher_round=0x7f0a0002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0c0001;
    /**  Channel Notification Description 
     */
    public static int channel_description=0x7f0c000a;
    public static int channel_name=0x7f0c000b;
    private string() {}
  }

  public static final class style {
    public static int Theme_QuateTro=0x7f0d002d;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config=0x7f0f0000;
    private xml() {}
  }
}
