package com.talberel.wbs.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYin4jUtils {

    /**
     * The first letter of each Chinese character's pinyin; other characters are kept as they are.
     *
     * @param isCapital upper case letters when true
     */
    public static String getHeadByString(String str, boolean isCapital) {
        StringBuilder head = new StringBuilder();
        for (char c : str.toCharArray()) {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
            head.append(pinyins != null && pinyins.length > 0 ? pinyins[0].charAt(0) : c);
        }
        return isCapital ? head.toString().toUpperCase() : head.toString();
    }
}
