package com.torbetro.still;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon = 2131230888;

        private drawable() {}
    }

    public static final class layout {
        public static int video_player = 2131558449;

        private layout() {}
    }

    public static final class style {
        public static int StillTheme = 2131755228;

        private style() {}
    }
}
