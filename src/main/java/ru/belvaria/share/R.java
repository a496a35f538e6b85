package ru.belvaria.share;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int tab_text = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7f040001;
        public static int bg_ghost_button = 0x7f040002;
        public static int bg_primary_button = 0x7f040003;
        public static int bg_tab = 0x7f040004;
        public static int bg_view_mode = 0x7f040005;
        public static int clp = 0x7f040006;
        public static int ic_all = 0x7f040007;
        public static int ic_close = 0x7f04000e;
        public static int ic_code = 0x7f04000f;
        public static int ic_copy = 0x7f040010;
        public static int ic_download = 0x7f040011;
        public static int ic_eye = 0x7f040012;
        public static int ic_file = 0x7f040013;
        public static int ic_globe = 0x7f040014;
        public static int ic_grid = 0x7f040015;
        public static int ic_image = 0x7f040016;
        public static int ic_list = 0x7f040017;
        public static int ic_next = 0x7f040018;
        public static int ic_previous = 0x7f040019;
        public static int ic_search = 0x7f04001a;
        public static int ic_settings = 0x7f04001b;
        public static int ic_share = 0x7f04001c;
        public static int ic_star = 0x7f04001d;
        public static int ic_star_filled = 0x7f04001e;
        public static int ic_text = 0x7f04001f;
        public static int ic_upload = 0x7f040020;
    }

    public static final class id {
        private id() {}
        public static int accountButton = 0x7f050021;
        public static int allTab = 0x7f050027;
        public static int appTitle = 0x7f050028;
        public static int categorySpinner = 0x7f05002b;
        public static int content = 0x7f05002e;
        public static int favoriteTab = 0x7f050031;
        public static int fileTab = 0x7f050032;
        public static int footer = 0x7f050035;
        public static int footerStorage = 0x7f050036;
        public static int footerStorageText = 0x7f050037;
        public static int gridViewButton = 0x7f050039;
        public static int imageTab = 0x7f05003d;
        public static int listViewButton = 0x7f050042;
        public static int nextPage = 0x7f050043;
        public static int pageInfo = 0x7f050048;
        public static int previousPage = 0x7f050049;
        public static int root = 0x7f05004c;
        public static int scroll = 0x7f05004d;
        public static int searchInput = 0x7f05004e;
        public static int searchRow = 0x7f05004f;
        public static int status = 0x7f050050;
        public static int swipeRefresh = 0x7f050051;
        public static int tabBar = 0x7f050052;
        public static int tabScroll = 0x7f050053;
        public static int textTab = 0x7f050063;
        public static int topBar = 0x7f050066;
        public static int uploadButton = 0x7f050067;
        public static int viewSwitch = 0x7f050068;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int BelvaRiaTab = 0x7f0a0000;
        public static int Theme_BelvaRia = 0x7f0a0006;
        public static int Theme_BelvaRia_Share = 0x7f0a0007;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
