/*
 * Carries a share sheet's two settings, an int type (1 by default) and a text (empty by default).
 * Builder writes into one private instance, and build hands out that same instance each time.
 */
package com.cyvabex.share;

public class ShareConfig {
    private int type = 1;
    private String text = "";

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    private ShareConfig() {
        // empty
    }

    public static class Builder {
        private final ShareConfig config = new ShareConfig();

        public Builder setType(int type) {
            config.type = type;
            return this;
        }

        public Builder setText(String text) {
            config.text = text;
            return this;
        }

        public ShareConfig build() {
            return config;
        }
    }
}
