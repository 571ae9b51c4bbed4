package ru.minetix.core.designsystem;

public final class R {
    private R() {}

    public static final class font {
        private font() {}

        public static int golos_text_bold     = 0x7f080000;
        public static int golos_text_medium   = 0x7f080001;
        public static int golos_text_regular  = 0x7f080002;
        public static int golos_text_semibold = 0x7f080003;
        public static int unbounded_medium    = 0x7f080005;
        public static int unbounded_semibold  = 0x7f080006;
    }
}
