// Stand-in for the NetEase UI kit's string helper (not served by any registry).
package com.netease.nim.uikit.common.util.string;

public class StringUtil {
    /**
     * Display width in half-width units: an ASCII character counts 1, any other (such as a
     * Chinese character) counts 2.
     */
    public static int counterChars(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            count += str.charAt(i) < 0x80 ? 1 : 2;
        }
        return count;
    }
}
