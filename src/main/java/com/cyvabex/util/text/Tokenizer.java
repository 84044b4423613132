package com.cyvabex.util.text;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;

/**
 * Splits text into runs of one kind: letters and digits (type 1), Han characters (type 2), whose
 * text is their pinyin, and anything else, such as spaces and punctuation (type 3). For example,
 * "Li 小明" gives "Li", " " and "xiaoming". It keeps no state, so threads may share it.
 */
public class Tokenizer {

    public static class Token {
        public final int type;
        public final String text;

        Token(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static final Tokenizer instance = new Tokenizer();

    public static Tokenizer getInstance() {
        return instance;
    }

    public ArrayList<Token> tokenize(String text) {
        ArrayList<Token> tokens = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int type = typeOf(text.charAt(start));
            int end = start + 1;
            while (end < text.length() && typeOf(text.charAt(end)) == type) {
                end++;
            }
            String run = text.substring(start, end);
            tokens.add(new Token(type, type == 2 ? toPinyin(run) : run));
            start = end;
        }
        return tokens;
    }

    private static int typeOf(char c) {
        if (ChineseHelper.isChinese(c)) {
            return 2;
        }
        return Character.isLetterOrDigit(c) ? 1 : 3;
    }

    /**
     * A run the dictionary cannot convert is kept as written.
     */
    private static String toPinyin(String han) {
        try {
            return PinyinHelper.convertToPinyinString(han, "", PinyinFormat.WITHOUT_TONE);
        } catch (PinyinException e) {
            return han;
        }
    }
}
