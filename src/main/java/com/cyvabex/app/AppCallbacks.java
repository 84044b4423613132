/*
 * Holds one public static listener, initially a do-nothing implementation, and forwards each
 * dispatch call to it. JApplication dispatches stop and JMainActivity dispatches resume.
 */
package com.cyvabex.app;

public class AppCallbacks {
    /**
     * Replacing this field redirects every later dispatch, so it must stay non-null.
     */
    public static AppCallback listener = new AppCallback() {
        @Override
        public void onState(int state) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onResume() {
        }
    };

    public static void dispatchState(int state) {
        listener.onState(state);
    }

    public static void dispatchStart() {
        listener.onStart();
    }

    public static void dispatchStop() {
        listener.onStop();
    }

    public static void dispatchResume() {
        listener.onResume();
    }
}
