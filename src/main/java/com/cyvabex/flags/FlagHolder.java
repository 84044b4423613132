/*
 * Immutable holder whose enabled value is fixed at construction.
 */
package com.cyvabex.flags;

public class FlagHolder {

    private boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
