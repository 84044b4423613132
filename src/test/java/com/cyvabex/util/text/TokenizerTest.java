/*
 * Checks the tokenizer and normalizer singletons on mixed names. tokenize splits text into typed
 * runs and turns Han characters into pinyin. normalize lowercases, drops spaces and punctuation,
 * and turns null into an empty string.
 */
package com.cyvabex.util.text;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Names split for avatars' initials and normalized for the contact search: letters and digits,
 * Han characters as pinyin, and the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenizerTest {

    @Test
    public void namesSplitIntoLatinHanAndOtherRuns() {
        // Five tokens come out. Type 1 is Latin letters and digits, type 2 is Han given as pinyin,
        // and type 3 is any other character. The digit after the hyphen forms its own type-1 run.
        ArrayList<Tokenizer.Token> tokens = Tokenizer.getInstance().tokenize("Li 小明-2");
        assertEquals(5, tokens.size());
        assertToken(tokens.get(0), 1, "Li");
        assertToken(tokens.get(1), 3, " ");
        assertToken(tokens.get(2), 2, "xiaoming");
        assertToken(tokens.get(3), 3, "-");
        assertToken(tokens.get(4), 1, "2");
        // Letters directly followed by digits stay in one type-1 token.
        assertToken(Tokenizer.getInstance().tokenize("Ann007").get(0), 1, "Ann007");
    }

    @Test
    public void normalizedNamesAreLowercaseWithoutSpacesOrPunctuation() {
        TextNormalizer normalizer = TextNormalizer.getInstance();
        assertEquals("lixiaoming", normalizer.normalize("Li 小明"));
        assertEquals("zhangsan3", normalizer.normalize("张三 (3)"));
        assertEquals("maryann", normalizer.normalize("Mary-Ann"));
        assertEquals("", normalizer.normalize(null));
    }

    private static void assertToken(Tokenizer.Token token, int type, String text) {
        assertEquals(type, token.type);
        assertEquals(text, token.text);
    }
}
