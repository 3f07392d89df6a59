/*
 * Holds the shared look values as compile-time constants: colors as ARGB ints whose top byte 0xFF
 * makes each one fully opaque, and three sizes whose names end in DP. The private constructor
 * keeps the class from being instantiated, so the values are only read statically.
 */
package kr.co.garrano.pdf;

final class BeomStyle {
    private BeomStyle() {}

    static final int ACCENT = 0xFF167B70;
    static final int ACCENT_STRONG = 0xFF126C61;
    static final int ACCENT_TEXT = 0xFF175F54;
    static final int BACKGROUND = 0xFFF2F6F4;
    static final int RAIL = 0xFFFAFCFB;
    static final int SURFACE = 0xFFFFFFFF;
    static final int SELECTED_ROW = 0xFFEDF7F2;
    static final int SELECTED_TAB = 0xFFE4F2ED;
    static final int SELECTED_TOOL = 0xFFE3F3EE;
    static final int SELECTED_FAVORITE = 0xFFDFF1EB;
    static final int THUMBNAIL_SURFACE = 0xFFEEF2F0;
    static final int LIST_DIVIDER = 0xFFE5EDEB;
    static final int CONTROL_SURFACE = 0xFFF5F8F7;
    static final int CONTROL_BORDER = 0xFFE6EEEB;
    static final int FOCUS_BORDER = 0xFF82B9AE;
    static final int INK = 0xFF203337;
    static final int MUTED = 0xFF566D70;
    static final int MUTED_NAVIGATION = 0xFF506766;
    static final int MUTED_SEARCH = 0xFF405B57;
    static final int MUTED_STATUS = 0xFF48635B;
    static final int MUTED_LABEL = 0xFF526D68;
    /**
     * These three are plain ints, and nothing in this class converts them to pixels.
     */
    static final int TOUCH_TARGET_DP = 48;
    static final int CONTROL_RADIUS_DP = 10;
    static final int CARD_RADIUS_DP = 12;
}
