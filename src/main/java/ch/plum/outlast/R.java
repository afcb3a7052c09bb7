package ch.plum.outlast;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f020000, launcher_subtitle = 0x7f02000e,
            import_scanning = 0x7f02000d, import_progress = 0x7f02000c,
            import_done = 0x7f020007, import_cancelled = 0x7f020006,
            import_failed = 0x7f02000b, import_err_space = 0x7f02000a,
            import_err_not_elf = 0x7f020009, import_err_missing = 0x7f020008,
            btn_import = 0x7f020002, btn_cancel = 0x7f020001,
            status_ready = 0x7f020017, status_missing = 0x7f020016,
            btn_play = 0x7f020003, section_graphics = 0x7f020014,
            res_std = 0x7f020013, res_high = 0x7f020011, res_perf = 0x7f020012,
            section_options = 0x7f020015,
            opt_skip_movies = 0x7f02000f, opt_touch_controls = 0x7f020010,
            hint_controls = 0x7f020004, hint_path = 0x7f020005,
            touch_bat = 0x7f020018, touch_nv = 0x7f02001d, touch_cam = 0x7f020019,
            touch_jump = 0x7f02001b, touch_crouch = 0x7f02001a, touch_run = 0x7f02001e,
            touch_use = 0x7f02001f, touch_menu = 0x7f02001c;        private string() {}
    }
    public static final class mipmap { public static int ic_launcher = 0x7f010000; private mipmap() {} }
}
