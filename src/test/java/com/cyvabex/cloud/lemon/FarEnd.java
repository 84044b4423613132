package com.cyvabex.cloud.lemon;

/**
 * The far end of the SDK stand-in's calls, as a test sets it up: how a number answers, and what it
 * received.
 */
public final class FarEnd {

    private FarEnd() {
    }

    /** Calls to the number ring, then the server ends them with the status code (busy, no answer...). */
    public static void refuse(String number, int statusCode) {
        synchronized (MtcCall.class) {
            MtcCall.refusals.put(number, statusCode);
        }
    }

    /** Calls to the number are taken again. */
    public static void take(String number) {
        synchronized (MtcCall.class) {
            MtcCall.refusals.remove(number);
        }
    }

    /** The DTMF digits the far end of the latest call to the number received, or null. */
    public static String digits(String number) {
        synchronized (MtcCall.class) {
            int latest = 0;
            for (java.util.Map.Entry<Integer, MtcCall.Session> e : MtcCall.sessions.entrySet()) {
                if (e.getKey() > latest && number.equals(MtcUser.Mtc_UserGetId(e.getValue().uri))) {
                    latest = e.getKey();
                }
            }
            return latest == 0 ? null : MtcCall.sessions.get(latest).digits.toString();
        }
    }
}
