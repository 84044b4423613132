/*
 * Stands in for the cloud calling SDK (native in the original): more about a call, read from the
 * session MtcCall keeps.
 */
package com.cyvabex.cloud.lemon;

public class MtcCallExt {

    private static final String[] STATES = {"outgoing", "alerted", "talking", "ended"};

    /** The id the server gave the call, or "" for an unknown session. */
    public static String Mtc_CallGetServerCallId(int id) {
        MtcCall.Session s = MtcCall.session(id);
        return s == null ? "" : s.serverId;
    }

    /** The audio state as text, e.g. "audio talking muted". */
    public static String Mtc_CallMediaState(int id) {
        MtcCall.Session s = MtcCall.session(id);
        if (s == null) {
            return "none";
        }
        return "audio " + STATES[s.state] + (s.muted || MtcMedia.micMute ? " muted" : "");
    }
}
