/*
 * Picks the single character shown in a round avatar when there is no picture. Punctuation and
 * symbols are stripped first; then a phone-like string gives its last digit, text containing
 * Chinese gives its last character, and any other text gives its first.
 */
package global.juscall.android.widget;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class AvatarTextUtil {
    public static String getAvatarCharacter(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        String character = "";
        // For example, "Ann-Marie!" becomes "AnnMarie" and yields "A", while "555 1234" stays
        // numeric and yields "4".
        String trimStr = str.replaceAll("\\p{P}|\\p{S}", "").trim();
        if (TextUtils.isEmpty(trimStr)) {
            return character;
        }

        if (isNumericText(trimStr)) {
            return getLastDigit(trimStr);
        }

        if (com.github.stuxuhai.jpinyin.ChineseHelper.containsChinese(trimStr)) {
            character = trimStr.substring(trimStr.length() - 1);
        } else {
            character = trimStr.substring(0, 1);
        }

        return character;
    }

    // optional leading "+" followed by digits and spaces
    private static boolean isNumericText(String s) {
        Pattern pattern = Pattern.compile("^[+]?[0-9 ]+$");
        return pattern.matcher(s).matches();
    }

    private static String getLastDigit(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        char c;
        // Scans from the end and returns the first digit it meets, so spaces inside a number are
        // skipped.
        for (int i = s.length() - 1; i >= 0; i--) {
            c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                return s.substring(i, i + 1);
            }
        }

        return "";
    }
}
