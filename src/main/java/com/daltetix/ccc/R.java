package com.daltetix.ccc;

public final class R {
  private R() {}
  public static final class drawable { public static int ccc = 0x7f040000; private drawable() {} }
  public static final class raw { public static int admin = 0x7f080000; public static int adminoff = 0x7f080001; public static int adminon = 0x7f080002; public static int alert = 0x7f080003; public static int chirp = 0x7f080004; public static int event = 0x7f080005; public static int incomingnotice = 0x7f080007; public static int lostfound = 0x7f080008; public static int member_pending = 0x7f080009; public static int notice = 0x7f08000a; public static int pm = 0x7f08000b; public static int redalertnotice = 0x7f08000c; public static int systemerror = 0x7f08000d; private raw() {} }
  public static final class string { public static int gcm_defaultSenderId = 0x7f090013; public static int google_api_key = 0x7f090014; public static int google_app_id = 0x7f090015; public static int google_crash_reporting_api_key = 0x7f090016; public static int google_storage_bucket = 0x7f090017; public static int project_id = 0x7f090018; private string() {} }
}
