/*
 * Stand-in for the Facebook SDK (com.facebook.internal.CallbackManagerImpl); not the real library.
 * No Facebook dialog can show here, so no result of theirs ever comes back to it.
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {
    /** The Facebook SDK's default request code offset. */
    private static final int REQUEST_CODE_OFFSET = 0xface;

    public enum RequestCodeOffset {
        Share(1),
        Message(2);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return REQUEST_CODE_OFFSET + offset;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
