package de.fenteno.mobile.kim2;

public final class R {
  private R() {}

  public static final class color {
    public static int blue = 2130968606;
    public static int colorAccent = 2130968615;
    public static int colorPrimary = 2130968616;
    public static int colorPrimaryDark = 2130968617;
    public static int red = 2130968651;
    public static int sand = 2130968654;
    public static int skyBlue = 2130968659;
    public static int white = 2130968668;
    private color() {}
  }
  public static final class drawable {
    public static int ic_menu_add = 2131099732;
    public static int ic_menu_close_clear_cancel = 2131099733;
    public static int ic_menu_delete = 2131099734;
    public static int ic_menu_info_details = 2131099735;
    public static int ic_menu_moreoverflow = 2131099736;
    public static int ic_menu_revert = 2131099737;
    public static int ic_menu_save = 2131099738;
    public static int ic_stat_kim2mono = 2131099739;
    public static int icon = 2131099740;
    private drawable() {}
  }
  public static final class id {
    public static int DatePicker = 2131165186;
    public static int LinearLayout01 = 2131165188;
    public static int TextView01 = 2131165192;
    public static int about = 2131165193;
    public static int about_content = 2131165194;
    public static int about_copyright = 2131165195;
    public static int alter = 2131165219;
    public static int backup_sql = 2131165222;
    public static int buttonYes = 2131165228;
    public static int button_search = 2131165229;
    public static int close = 2131165239;
    public static int datum = 2131165245;
    public static int delete = 2131165248;
    public static int delete_all = 2131165249;
    public static int image = 2131165270;
    public static int name = 2131165283;
    public static int neu = 2131165284;
    public static int restore_sql = 2131165298;
    public static int save = 2131165302;
    public static int statistik = 2131165331;
    public static int txtName = 2131165349;
    private id() {}
  }
  public static final class layout {
    public static int about = 2131296284;
    public static int delete_all = 2131296285;
    public static int list_item = 2131296286;
    public static int main = 2131296287;
    public static int newentry = 2131296288;
    private layout() {}
  }
  public static final class menu {
    public static int menu = 2131361792;
    public static int menu_details = 2131361793;
    private menu() {}
  }
  public static final class string {
    public static int about_copyright = 2131427367;
    public static int about_label = 2131427368;
    public static int about_shortcut = 2131427369;
    public static int about_text = 2131427370;
    public static int about_title = 2131427371;
    public static int app_name = 2131427372;
    public static int backup_sql_label = 2131427373;
    public static int button_search = 2131427374;
    public static int close_label = 2131427375;
    public static int close_shortcut = 2131427376;
    public static int delete_all_label = 2131427377;
    public static int delete_all_shortcut = 2131427378;
    public static int delete_label = 2131427379;
    public static int delete_shortcut = 2131427380;
    public static int desc = 2131427381;
    public static int hintName = 2131427382;
    public static int new_label = 2131427383;
    public static int restore_sql_label = 2131427384;
    public static int save_label = 2131427385;
    public static int save_shortcut = 2131427386;
    private string() {}
  }
  public static final class style {
    public static int AppBaseTheme = 2131492869;
    public static int AppTheme = 2131492870;
    private style() {}
  }
}
