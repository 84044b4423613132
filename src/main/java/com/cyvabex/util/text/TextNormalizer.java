/*
 * Turns text into a comparison key by tokenizing it, dropping tokens of type 3, lowercasing each
 * remaining token and joining them with no separator. Tokenizer is used on API 18 and above, and
 * LegacyTokenizer on older versions. Each thread gets its own instance through a ThreadLocal
 * because the reusable StringBuilder holds state during a call. Null or empty input yields "".
 */
package com.cyvabex.util.text;

import android.os.Build;

import java.util.ArrayList;

public class TextNormalizer {

    private static final ThreadLocal<TextNormalizer> instances = new ThreadLocal<>();

    public static TextNormalizer getInstance() {
        TextNormalizer textNormalizer = instances.get();
        if (textNormalizer == null) {
            textNormalizer = new TextNormalizer();
            instances.set(textNormalizer);
        }

        return textNormalizer;
    }

    /**
     * Reused between calls and cleared at the start of each normalize, so one instance must not be
     * shared across threads.
     */
    private StringBuilder builder = new StringBuilder();

    private TextNormalizer() {

    }

    public String normalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (Build.VERSION.SDK_INT >= 18) {
            ArrayList<Tokenizer.Token> tokenList = Tokenizer.getInstance().tokenize(text);
            builder.setLength(0);
            for (int i = 0, n = tokenList.size(); i < n; ++i) {
                Tokenizer.Token t = tokenList.get(i);
                // tokens of type 3 are left out
                if (t.type != 3) {
                    // toLowerCase() uses the default locale, so the result can differ between
                    // devices with different language settings.
                    builder.append(t.text.toLowerCase());
                }
            }
        } else {
            ArrayList<LegacyTokenizer.Token> tokenList = LegacyTokenizer.getInstance().tokenize(text);
            builder.setLength(0);
            for (int i = 0, n = tokenList.size(); i < n; ++i) {
                LegacyTokenizer.Token t = tokenList.get(i);
                // tokens of type 3 are left out
                if (t.type != 3) {
                    builder.append(t.text.toLowerCase());
                }
            }
        }

        return builder.toString();
    }
}
