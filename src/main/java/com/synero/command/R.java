package com.synero.command;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_close = 2131165421;
        public static int ic_config = 2131165422;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnClose = 2131230859;
        public static int debugRecyclerView = 2131230901;
        public static int textItem = 2131231453;

        private id() {
        }
    }

    public static final class layout {
        public static int frg_view = 2131427379;
        public static int frg_view_item = 2131427380;
        public static int list_box = 2131427396;

        private layout() {
        }
    }

    public static final class string {
        public static int cr_close_button = 2131820633;
        public static int group_preffix = 2131820670;

        private string() {
        }
    }
}
