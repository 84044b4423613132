/* Stand-in for Play services tasks (com.google.android.gms.tasks.Tasks); not the real library. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
