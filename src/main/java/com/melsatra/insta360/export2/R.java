package com.melsatra.insta360.export2;

public final class R {

    public static final class drawable {
        public static final int translate = 2131165320;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    private R() {
    }
}
