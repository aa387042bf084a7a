package xyz.s614869.dinosaur;

public final class R {
    private R() {}

    public static final class color {
        public static final int alert = 2130837504;
        public static final int alert_bg = 2130837505;
        public static final int card = 2130837506;
        public static final int dino_green = 2130837507;
        public static final int dino_green_d = 2130837508;
        public static final int dino_green_l = 2130837509;
        public static final int dino_green_line = 2130837510;
        public static final int dino_yellow = 2130837511;
        public static final int dino_yellow_d = 2130837512;
        public static final int dino_yellow_l = 2130837513;
        public static final int ink = 2130837514;
        public static final int ink_2 = 2130837515;
        public static final int ink_3 = 2130837516;
        public static final int ink_4 = 2130837517;
        public static final int line = 2130837518;
        public static final int line_2 = 2130837519;
        public static final int paper = 2130837522;
        public static final int seal = 2130837524;
        public static final int splash_bg = 2130837526;

        private color() {}
    }

    public static final class drawable {
        public static final int alarm_btn_ghost = 2130968576;
        public static final int alarm_btn_ok = 2130968577;
        public static final int box_alert = 2130968578;
        public static final int btn_green = 2130968579;
        public static final int btn_white = 2130968580;
        public static final int chip_time = 2130968581;
        public static final int dino_boba = 2130968582;
        public static final int dino_sofa = 2130968583;
        public static final int dino_think = 2130968584;
        public static final int dot_green = 2130968585;
        public static final int dot_red = 2130968586;
        public static final int ic_notify = 2130968587;
        public static final int ico_tile = 2130968588;
        public static final int pill_live = 2130968601;
        public static final int pill_warn = 2130968602;
        public static final int pill_white = 2130968603;
        public static final int pill_yellow = 2130968604;
        public static final int set_card = 2130968605;
        public static final int widget_add_bg = 2130968606;
        public static final int widget_bg = 2130968607;
        public static final int widget_bubble = 2130968608;
        public static final int widget_dino = 2130968609;
        public static final int widget_row_bg = 2130968610;

        private drawable() {}
    }

    public static final class id {
        public static final int a_brand = 2131034112;
        public static final int a_ok = 2131034113;
        public static final int a_snooze = 2131034114;
        public static final int a_text = 2131034115;
        public static final int a_time = 2131034116;
        public static final int box = 2131034157;
        public static final int box_empty = 2131034158;
        public static final int btn_add = 2131034159;
        public static final int btn_set = 2131034160;
        public static final int btn_web = 2131034161;
        public static final int list = 2131034171;
        public static final int q_guwen = 2131034176;
        public static final int q_more = 2131034177;
        public static final int q_note = 2131034178;
        public static final int q_quiz = 2131034179;
        public static final int scroller = 2131034182;
        public static final int tv_all = 2131034195;
        public static final int tv_count = 2131034196;
        public static final int tv_date = 2131034197;
        public static final int tv_empty = 2131034198;
        public static final int tv_foot = 2131034199;
        public static final int tv_hint = 2131034200;
        public static final int tv_more = 2131034201;
        public static final int w_add = 2131034202;
        public static final int w_dino = 2131034203;
        public static final int w_empty = 2131034204;
        public static final int w_head = 2131034205;
        public static final int w_list = 2131034206;
        public static final int w_more = 2131034207;
        public static final int w_row_dot = 2131034208;
        public static final int w_row_root = 2131034209;
        public static final int w_row_text = 2131034210;
        public static final int w_row_time = 2131034211;
        public static final int w_title = 2131034212;

        private id() {}
    }

    public static final class layout {
        public static final int alarm_full = 2131165184;
        public static final int home = 2131165186;
        public static final int settings = 2131165193;
        public static final int widget_row = 2131165194;
        public static final int widget_todo = 2131165195;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131230720;
        public static final int ic_launcher_foreground = 2131230721;
        public static final int ic_launcher_round = 2131230722;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131296256;
        public static final int widget_desc = 2131296258;

        private string() {}
    }

    public static final class style {
        public static final int AlarmTheme = 2131361792;
        public static final int AppTheme = 2131361793;

        private style() {}
    }

    public static final class xml {
        public static final int todo_widget_info = 2131492864;

        private xml() {}
    }
}
