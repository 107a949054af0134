package dk.jaltator.beebrilliantblast;

public final class R {
  public static final class drawable {
    public static int app_banner = 0x7f08008b;
    public static int unity_static_splash = 0x7f080255;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f120059;
    public static int default_web_client_id = 0x7f120089;
    public static int gcm_defaultSenderId = 0x7f1200d8;
    public static int google_api_key = 0x7f1200d9;
    public static int google_app_id = 0x7f1200da;
    public static int google_crash_reporting_api_key = 0x7f1200db;
    public static int google_storage_bucket = 0x7f1200dc;
    public static int project_id = 0x7f120142;
    private string() {}
  }

  private R() {}
}
