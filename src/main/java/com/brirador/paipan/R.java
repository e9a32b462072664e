package com.brirador.paipan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int notify_channel_name = 0x7f0d001d;
        public static int notify_zw_channel_name = 0x7f0d001e;
        public static int widget_today_name = 0x7f0d0047;
        public static int widget_today_desc = 0x7f0d0046;
        // App Shortcuts(长按启动器图标弹出的快捷入口)
        public static int sc_bazi_short = 0x7f0d0020;
        public static int sc_bazi_long = 0x7f0d001f;
        public static int sc_liuyao_short = 0x7f0d0022;
        public static int sc_liuyao_long = 0x7f0d0021;
        public static int sc_sign_short = 0x7f0d0024;
        public static int sc_sign_long = 0x7f0d0023;
    }

    public static final class color {
        private color() {}
        public static int primary_red = 0x7f050047;
        public static int primary_red_dark = 0x7f050048;
        public static int ic_launcher_background = 0x7f050034;
        public static int bg_cream = 0x7f050021;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        // 无 ActionBar 的主题
        public static int AppTheme_NoActionBar = 0x7f0e0006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_wuxing = 0x7f070058;
        public static int ic_launcher_foreground = 0x7f070057;
        public static int widget_bg = 0x7f07008a;
    }

    public static final class layout {
        private layout() {}
        public static int widget_today = 0x7f0b0030;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 0x7f080101;
        public static int widget_head = 0x7f0800ff;
        public static int widget_tone = 0x7f080103;
        public static int widget_yi = 0x7f080104;
        public static int widget_ji = 0x7f080100;
        public static int widget_sub = 0x7f080102;
    }

    public static final class xml {
        private xml() {}
        // AppWidgetProviderInfo 元数据(桌面小组件描述)
        public static int widget_today_info = 0x7f100002;
        // App Shortcuts 清单(长按图标弹出的快捷入口)
        public static int shortcuts = 0x7f100000;
    }
}
