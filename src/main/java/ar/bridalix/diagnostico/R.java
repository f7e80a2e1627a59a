package ar.bridalix.diagnostico;

/** Identificadores de recursos de la app. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name           = 0x7f090004;

        public static int about_you          = 0x7f090000;
        public static int intro_title        = 0x7f09002c;
        public static int intro_text         = 0x7f09002b;
        public static int intro_privacy      = 0x7f09002a;

        public static int choose_between     = 0x7f090015;

        public static int read_title         = 0x7f090082;
        public static int read_text          = 0x7f090081;
        public static int seen_ids           = 0x7f090089;

        public static int report_title       = 0x7f090086;
        public static int report_text        = 0x7f090085;

        public static int no_answer          = 0x7f090079;
        public static int f_name             = 0x7f090021;
        public static int f_email            = 0x7f090020;
        public static int f_other_model      = 0x7f090023;
        public static int f_notes            = 0x7f090022;
        public static int f_step_note        = 0x7f090024;
        public static int send_mail          = 0x7f09008b;

        public static int mail_subject       = 0x7f090070;
        public static int mail_body          = 0x7f09006f;

        public static int setup_title        = 0x7f090094;
        public static int setup_text         = 0x7f090093;
        public static int setup_show         = 0x7f090092;
        public static int setup_hide         = 0x7f090090;
        public static int setup_keep         = 0x7f090091;
        public static int set_title          = 0x7f09008f;
        public static int set_text           = 0x7f09008e;
        public static int set_now            = 0x7f09008c;
        public static int set_ok             = 0x7f09008d;
        public static int why_gen            = 0x7f0900c3;
        public static int why_ctrl_cc        = 0x7f0900c1;
        public static int why_ctrl_off       = 0x7f0900c2;
        public static int why_mmc            = 0x7f0900c4;

        public static int connect_hint       = 0x7f090018;
        public static int no_midi            = 0x7f09007a;
        public static int no_midi_meters     = 0x7f09007b;
        public static int no_profile         = 0x7f09007c;
        public static int skip               = 0x7f090096;
        public static int done               = 0x7f09001c;
        public static int skipped            = 0x7f090097;
        public static int step_done          = 0x7f0900b6;

        public static int identify_title     = 0x7f090027;
        public static int identify_result    = 0x7f090026;
        public static int detected           = 0x7f09001b;
        public static int explore_note       = 0x7f09001f;

        public static int retry              = 0x7f090088;
        public static int record             = 0x7f090083;
        public static int recording          = 0x7f090084;

        public static int st_linked          = 0x7f0900a3;
        public static int st_pan             = 0x7f0900a9;
        public static int st_fader_input     = 0x7f09009b;
        public static int st_fader_track     = 0x7f09009f;
        public static int st_fader_master    = 0x7f09009d;
        public static int st_eq              = 0x7f090099;
        public static int st_meters          = 0x7f0900a5;
        public static int st_mute            = 0x7f0900a7;
        public static int st_scene           = 0x7f0900ab;
        public static int st_status          = 0x7f0900ad;
        public static int st_transport       = 0x7f0900af;
        public static int st_free            = 0x7f0900a1;

        public static int st_linked_t        = 0x7f0900a4;
        public static int st_pan_t           = 0x7f0900aa;
        public static int st_fader_input_t   = 0x7f09009c;
        public static int st_fader_track_t   = 0x7f0900a0;
        public static int st_fader_master_t  = 0x7f09009e;
        public static int st_eq_t            = 0x7f09009a;
        public static int st_meters_t        = 0x7f0900a6;
        public static int st_mute_t          = 0x7f0900a8;
        public static int st_scene_t         = 0x7f0900ac;
        public static int st_status_t        = 0x7f0900ae;
        public static int st_transport_t     = 0x7f0900b0;
        public static int st_free_t          = 0x7f0900a2;

        public static int write_title        = 0x7f0900c9;
        public static int write_text         = 0x7f0900c8;
        public static int write_ack          = 0x7f0900c5;
        public static int write_run          = 0x7f0900c7;
        public static int write_done         = 0x7f0900c6;

        public static int mc_cc_title        = 0x7f090072;
        public static int mc_cc_text         = 0x7f090071;
        public static int mc_off_title      = 0x7f090075;
        public static int mc_off_text       = 0x7f090074;
        public static int mc_recheck        = 0x7f090076;
        public static int mc_excl           = 0x7f090073;

        public static int steps_title        = 0x7f0900b8;
        public static int steps_text         = 0x7f0900b7;

        public static int unknown_tip        = 0x7f0900bf;
        public static int unknown_tip_title  = 0x7f0900c0;
        public static int not_this_model     = 0x7f09007e;
        public static int unknown_model      = 0x7f0900be;
        public static int enable_meters      = 0x7f09001e;
        public static int start              = 0x7f0900b1;
        public static int restart            = 0x7f090087;
        public static int next               = 0x7f090078;
        public static int share              = 0x7f090095;

        public static int footer             = 0x7f090025;

        public static int buy_title          = 0x7f09000d;
        public static int buy_check          = 0x7f090005;
        public static int buy_hub            = 0x7f090006;
        public static int buy_hub_t          = 0x7f090007;
        public static int buy_otg            = 0x7f09000a;
        public static int buy_otg_t          = 0x7f09000b;
        public static int buy_midi           = 0x7f090008;
        public static int buy_midi_t        = 0x7f090009;
        public static int buy_phone       = 0x7f09000c;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths        = 0x7f0c0000;
        public static int usb_midi_filter   = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int conexion_1 = 0x7f040000;
        public static int conexion_2 = 0x7f040001;
        public static int diag_logo  = 0x7f040002;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_round      = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }
}
