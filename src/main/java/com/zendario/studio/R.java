package com.zendario.studio;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131230808;

    private drawable() {}
  }

  public static final class font {
    public static int montserrat_extrabold = 2131296256;

    public static int notonastaliqurdu_bold = 2131296257;

    private font() {}
  }

  public static final class raw {
    public static int bgm_ambient = 2131623936;

    public static int keep = 2131623953;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689475;

    private string() {}
  }

  public static final class style {
    public static int Theme_ZendaRioStudio = 2131755049;

    private style() {}
  }
}
