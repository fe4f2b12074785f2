package ru.cyvalio.mobile;

public final class R {

    public static final class string {
        public static final int app_name = 2130968576; // 0x7f040000
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040; // 0x7f030000
    }

    public static final class drawable {
        public static final int cyvalio_eye_hide = 2130837504; // 0x7f020000
        public static final int cyvalio_eye_show = 2130837505; // 0x7f020001
        public static final int cyvalio_launcher_foreground = 2130837506; // 0x7f020002
        public static final int cyvalio_mark = 2130837507; // 0x7f020003
    }

    public static final class color {
        public static final int cyvalio_launcher_background = 2130771968; // 0x7f010000
    }

    public static final class style {
        public static final int CyvalioTheme = 2131034112; // 0x7f050000
    }
}
