package tech.zenneria.callvault;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int attention=0x7f050002;

    public static int border=0x7f050003;

    public static int canvas=0x7f050006;

    public static int channel_blue=0x7f050007;

    public static int live_red=0x7f050013;

    public static int signal_green=0x7f050016;

    public static int surface=0x7f050017;

    public static int surface_high=0x7f050018;

    public static int text_muted=0x7f050019;

    public static int text_primary=0x7f05001a;
  }

  public static final class drawable {
    private drawable() {}

    public static int callvault_mark=0x7f070000;

    public static int ic_launcher_foreground=0x7f07001c;

    public static int ic_stat_record=0x7f07001d;

    public static int ic_stop=0x7f07001e;
  }

  public static final class font {
    private font() {}

    public static int bebas_neue=0x7f080000;

    public static int inter_variable=0x7f080001;

    public static int jetbrains_mono_variable=0x7f080002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d0003;

    public static int harness_grant_permissions=0x7f0d0022;

    public static int harness_heading=0x7f0d0023;

    public static int harness_rebind=0x7f0d0024;

    public static int harness_request_shizuku=0x7f0d0025;

    public static int harness_subheading=0x7f0d0026;

    public static int notification_channel_arming=0x7f0d006d;

    public static int notification_channel_arming_description=0x7f0d006e;

    public static int notification_channel_capture=0x7f0d006f;

    public static int notification_channel_capture_description=0x7f0d0070;

    public static int notification_channel_labelling=0x7f0d0071;

    public static int notification_channel_labelling_description=0x7f0d0072;

    public static int notification_channel_transcribe=0x7f0d0073;

    public static int notification_channel_transcribe_description=0x7f0d0074;

    public static int notification_label_title=0x7f0d0075;

    public static int notification_not_armed_text=0x7f0d0076;

    public static int notification_not_armed_title=0x7f0d0077;

    public static int notification_not_recorded_title=0x7f0d0078;

    public static int notification_recording=0x7f0d0079;

    public static int notification_standing_by=0x7f0d007a;

    public static int notification_stop=0x7f0d007b;

    public static int notification_transcribing=0x7f0d007c;

    public static int notification_transcribing_progress=0x7f0d007d;

    public static int notification_transcript_ready=0x7f0d007e;

    public static int notification_transcription_warning_title=0x7f0d007f;

    public static int voip_listener_label=0x7f0d008d;
  }

  public static final class style {
    private style() {}

    public static int Theme_CallVault=0x7f0e0009;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules=0x7f100000;

    public static int file_paths=0x7f100001;
  }
}
