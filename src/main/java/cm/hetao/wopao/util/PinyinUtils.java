/*
 * Converts Chinese text to lowercase pinyin without tones using pinyin4j, leaving other characters
 * unchanged.
 */
package cm.hetao.wopao.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
    /**
     * 获取汉字串拼音，非汉字字符不变
     *
     * @param chinese 汉字串
     * @return 汉语拼音
     */
    public static String toPinyin(String chinese) {
        if (TextUtils.isEmpty(chinese)) {
            // Null or empty text gives "#", the same value MemberComparator places last.
            return "#";
        }

        StringBuilder pinyinStrBuilder = new StringBuilder();
        // Leading and trailing spaces are trimmed, and each remaining char is converted on its
        // own.
        char[] nameChar = chinese.trim().toCharArray();
        net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat defaultFormat = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_U_UNICODE);
        for (char curChar : nameChar) {
            try {
                String curCharStr = String.valueOf(curChar);
                if (!TextUtils.isEmpty(curCharStr) && curCharStr.matches("[\u4e00-\u9fa5]")) {// 判断是否是中文
                    pinyinStrBuilder.append(net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(curChar, defaultFormat)[0]);
                } else {
                    pinyinStrBuilder.append(curChar);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A format error is logged and that character is left out of the result.
                e.printStackTrace();
            }
        }

        return pinyinStrBuilder.toString();
    }
}
