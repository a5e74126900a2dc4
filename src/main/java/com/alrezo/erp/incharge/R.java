package com.alrezo.erp.incharge;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() {}
    }
}
