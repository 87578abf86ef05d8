/*
 * Maps text to HID keyboard usages on a US layout, for HidKeyboard.typeText. normalize turns line
 * endings and common typographic characters into the ASCII ones that lookup knows.
 */
package com.norrafen.btkeyboard;

public final class KeyMap {

    /**
     * Character i of each row is typed by usage 0x1E + i (digits, Enter, Esc, Backspace, Tab,
     * space, then the punctuation keys); '\0' marks a key that no character types.
     */
    private static final String PLAIN   = "1234567890\n\0\0\t -=[]\\\0;'`,./";
    private static final String SHIFTED = "!@#$%^&*()\0\0\0\0\0_+{}|\0:\"~<>?";

    private KeyMap() {}

    /** Returns "" for null; CR LF and CR become '\n', curly quotes, dashes and NBSP their ASCII forms. */
    public static String normalize(String s) {
        if (s == null) return "";
        return s.replace("\r\n", "\n").replace('\r', '\n')
                .replace('\u2018', '\'').replace('\u2019', '\'')
                .replace('\u201C', '"').replace('\u201D', '"')
                .replace('\u2013', '-').replace('\u2014', '-')
                .replace('\u00A0', ' ');
    }

    /** Returns {HID usage, shift 1 or 0}, or null for a character this layout can't type. */
    public static int[] lookup(char c) {
        if (c >= 'a' && c <= 'z') return new int[]{ 0x04 + c - 'a', 0 };
        if (c >= 'A' && c <= 'Z') return new int[]{ 0x04 + c - 'A', 1 };
        if (c == 0) return null;
        int i = PLAIN.indexOf(c);
        if (i >= 0) return new int[]{ 0x1E + i, 0 };
        i = SHIFTED.indexOf(c);
        return i >= 0 ? new int[]{ 0x1E + i, 1 } : null;
    }
}
