package com.tellato.statistics;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 2131230720;
        public static int app_name = 2131230721;
    }

    public static final class id {
        private id() {
        }

        public static int btnAccessibility = 2131034152;
        public static int btnRetry = 2131034153;
        public static int tvIpAddress = 2131034188;
        public static int tvStatus = 2131034189;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131165184;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131427328;
    }
}
