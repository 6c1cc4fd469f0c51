package ch.elmera.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background = 0x7f030002;
        public static int icon_background = 0x7f030005;
        public static int icon_foreground = 0x7f030006;
        public static int logo_background = 0x7f030007;
        public static int report_widget_background = 0x7f03000a;
        public static int report_widget_content = 0x7f03000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f050006;
        public static int ic_launcher_foreground = 0x7f050007;
        public static int ic_photo_camera = 0x7f050008;
        public static int ic_report_megaphone = 0x7f050009;
        public static int ic_shortcut_report = 0x7f05000a;
        public static int ic_shortcut_report_foreground = 0x7f05000b;
        public static int ic_stat_level = 0x7f05000c;
        public static int report_widget_background = 0x7f05001a;
    }

    public static final class id {
        private id() {}

        public static int report_widget_button = 0x7f060040;
    }

    public static final class layout {
        private layout() {}

        public static int report_widget = 0x7f080009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
        public static int notif_channel_desc = 0x7f0a004b;
        public static int notif_channel_name = 0x7f0a004c;
        public static int report_now_label = 0x7f0a004f;
        public static int report_publish = 0x7f0a004d;
        public static int report_widget_description = 0x7f0a0050;
    }

    public static final class style {
        private style() {}

        public static int Theme_ElmeRa = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        public static int report_widget_info = 0x7f0d0002;
        public static int shortcuts = 0x7f0d0003;
    }
}
