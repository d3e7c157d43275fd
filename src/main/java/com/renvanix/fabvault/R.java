package com.renvanix.fabvault;

/**
 * App resource ID constants.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fab_missing_image = 2130968576;
        public static int ic_add = 2130968577;
        public static int ic_arrow_back = 2130968578;
        public static int ic_chest_closed = 2130968585;
        public static int ic_chest_open = 2130968586;
        public static int ic_chevron_down = 2130968587;
        public static int ic_chevron_up = 2130968588;
        public static int ic_code = 2130968589;
        public static int ic_content_copy = 2130968590;
        public static int ic_delete = 2130968591;
        public static int ic_downloaded_check = 2130968592;
        public static int ic_edit = 2130968593;
        public static int ic_favorite_border = 2130968594;
        public static int ic_favorite_filled = 2130968595;
        public static int ic_filter = 2130968596;
        public static int ic_image = 2130968597;
        public static int ic_import = 2130968598;
        public static int ic_info_filled = 2130968599;
        public static int ic_launcher_background = 2130968600;
        public static int ic_launcher_foreground = 2130968601;
        public static int ic_notes_filled = 2130968602;
        public static int ic_remove = 2130968603;
        public static int ic_search_filled = 2130968604;
        public static int ic_share = 2130968605;
        public static int ic_vault_filled = 2130968606;
        public static int symbol_chi = 2130968620;
        public static int symbol_defense = 2130968621;
        public static int symbol_health = 2130968622;
        public static int symbol_intellect = 2130968623;
        public static int symbol_power = 2130968624;
        public static int symbol_resource = 2130968625;
        public static int symbol_tap = 2130968626;
        public static int symbol_untap = 2130968627;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296259;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
