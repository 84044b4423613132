package com.cyvabex.util.text;

/**
 * Devices before API 18 tokenize the same way as later ones.
 */
public class LegacyTokenizer extends Tokenizer {
}
