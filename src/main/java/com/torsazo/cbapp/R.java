package com.torsazo.cbapp;

/** Top level class for resources. */

public final class R {

    private R() {}

    /** Class for accessing drawable resources */
    public static final class drawable {

        private drawable() {}

        public static int launch_background = 2131230925;

    }

    /** Class for accessing icon resources */
    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;

    }

    /** Class for accessing string resources */
    public static final class string {

        private string() {}

        public static int gcm_defaultSenderId = 2131820656;

        public static int google_api_key = 2131820657;

        public static int google_app_id = 2131820658;

        public static int google_crash_reporting_api_key = 2131820659;

        public static int google_storage_bucket = 2131820660;

        public static int project_id = 2131820663;

    }

    /** Class for accessing style resources */
    public static final class style {

        private style() {}

        public static int LaunchTheme = 2131886274;

        public static int NormalTheme = 2131886275;

    }

    /** Class for accessing XML resources */
    public static final class xml {

        private xml() {}

        public static int network_security_config = 2132017157;

        public static int provider_paths = 2132017158;

    }
}
