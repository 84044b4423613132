/*
 * Four lifecycle hooks that AppCallbacks forwards to its single replaceable listener.
 */
package com.cyvabex.app;

public interface AppCallback {

    void onStart();

    void onStop();

    void onState(int state);

    void onResume();
}
