package ru.alrotia.SharedLibrary;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int android_build = 2131886081;
        public static final int config = 2131886088;
        public static final int digests32 = 2131886092;
        public static final int digests64 = 2131886093;
        public static final int digestsx86 = 2131886094;
        public static final int digestsx86_64 = 2131886095;
        public static final int license = 2131886104;

        private raw() {
        }
    }
}
