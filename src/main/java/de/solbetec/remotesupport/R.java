package de.solbetec.remotesupport;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_support = 0x7f010000;
        public static int solbetec_logo = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f070000;
    }
}
