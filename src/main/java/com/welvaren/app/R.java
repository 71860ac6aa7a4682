package com.welvaren.app;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }
        public static int Theme_Welvaren = 2131296261;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int ic_launcher = 2130968582;
        public static int ic_stat_dial = 2130968583;
    }
}
