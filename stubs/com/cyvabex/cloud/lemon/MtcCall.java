/*
 * Stands in for the cloud calling SDK (native in the original): calls. Mtc_CallJ places a call
 * through the server for the logged-in account; the far end answers by itself: the call goes
 * outgoing, alerted (ringing, 2001) after 500 ms and talking after 1500 ms, unless the far end
 * refuses calls with a status code (busy, no answer, offline...): then the server ends the call
 * with that code at that point (termed, then did-term). Mtc_CallTerm ends it from this side
 * (status code as given once talking, -5 cancelled locally before; only did-term is reported),
 * and the server bills the minutes talked. The far end keeps the DTMF digits it receives. The
 * statistics describe the session as it stands.
 */
package com.cyvabex.cloud.lemon;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MtcCall {

    static final int OUTGOING = 0;
    static final int ALERTED = 1;
    static final int TALKING = 2;
    static final int ENDED = 3;

    static final class Session {
        final String uri;
        final JSONObject info;
        final int cookie;
        final String serverId = UUID.randomUUID().toString();
        int state = OUTGOING;
        long talkStart;
        boolean muted;
        final StringBuilder digits = new StringBuilder();

        Session(String uri, JSONObject info, int cookie) {
            this.uri = uri;
            this.info = info;
            this.cookie = cookie;
        }
    }

    static final Map<Integer, Session> sessions = new HashMap<>();
    /** The status code each far end (by id) refuses calls with; absent, it takes them. */
    static final Map<String, Integer> refusals = new HashMap<>();
    private static int lastId;

    /** The session id, or INVALIDID with the reason in Mtc_GetLastError. */
    public static int Mtc_CallJ(String uri, long cookie, String info) {
        JSONObject params;
        try {
            params = new JSONObject(info == null ? "{}" : info);
        } catch (JSONException e) {
            params = null;
        }
        if (!MtcServer.loggedIn()) {
            MtcStore.fail("Mtc.NoEnv");
            return (int) MtcConstants.INVALIDID;
        }
        if (params == null || !MtcUser.Mtc_UserIsValidUri(uri)) {
            MtcStore.fail("Mtc.InvParm");
            return (int) MtcConstants.INVALIDID;
        }
        final Session s = new Session(uri, params, (int) cookie);
        final int id;
        synchronized (MtcCall.class) {
            id = ++lastId;
            sessions.put(id, s);
        }
        MtcStore.notify("MtcCallOutgoingNotification", s.cookie, MtcStore.json("MtcCallIdKey", id));
        MtcStore.post(new Runnable() {
            @Override
            public void run() {
                if (advance(s, ALERTED)) {
                    MtcStore.deliver("MtcCallAlertedNotification", s.cookie,
                            MtcStore.json("MtcCallIdKey", id, "MtcCallAlertTypeKey", 2001));
                }
            }
        }, 500);
        MtcStore.post(new Runnable() {
            @Override
            public void run() {
                Integer refusal;
                synchronized (MtcCall.class) {
                    refusal = refusals.get(MtcUser.Mtc_UserGetId(s.uri));
                }
                if (refusal != null) {
                    end(id, refusal, "", true);
                } else if (advance(s, TALKING)) {
                    MtcStore.deliver("MtcCallTalkingNotification", s.cookie,
                            MtcStore.json("MtcCallIdKey", id));
                }
            }
        }, 1500);
        return id;
    }

    public static int Mtc_CallTerm(int id, int statusCode, String reason) {
        return end(id, statusCode, reason, false);
    }

    /** Ends the call; the far end's or the server's end (remote) is reported as termed first. */
    private static int end(int id, int statusCode, String reason, boolean remote) {
        Session s = session(id);
        int status;
        synchronized (MtcCall.class) {
            if (s == null || s.state == ENDED) {
                return MtcStore.fail("Mtc.InvParm");
            }
            status = s.state == TALKING || remote ? statusCode : -5;
            if (s.state == TALKING) {
                long talked = System.currentTimeMillis() - s.talkStart;
                MtcServer.bill(MtcUser.Mtc_UserGetId(s.uri), s.talkStart, (talked + 999) / 1000);
            }
            s.state = ENDED;
        }
        JSONObject info = MtcStore.json("MtcCallIdKey", id, "MtcCallStatusCodeKey", status,
                "MtcCallReasonKey", reason == null ? "" : reason);
        if (remote) {
            MtcStore.notify("MtcCallTermedNotification", s.cookie, info);
        }
        MtcStore.notify("MtcCallDidTermNotification", s.cookie, info);
        return Mtc.ZOK;
    }

    /** 2 while the call lasts, 0 once ended or for an unknown id. */
    public static int Mtc_CallGetState(int id) {
        return live(id) ? 2 : 0;
    }

    /** Sends an info text to the far end, which takes it without a reply. */
    public static int Mtc_CallInfo(int id, String info) {
        return live(id) && info != null ? Mtc.ZOK : MtcStore.fail("Mtc.InvParm");
    }

    /** Digits 0-9, 10 for '*' and 11 for '#'. */
    public static synchronized int Mtc_CallDtmf(int id, int dtmf, boolean inband) {
        if (!live(id) || dtmf < 0 || dtmf > 11) {
            return MtcStore.fail("Mtc.InvParm");
        }
        sessions.get(id).digits.append("0123456789*#".charAt(dtmf));
        return Mtc.ZOK;
    }

    public static synchronized int Mtc_CallSetMicMute(int id, boolean mute) {
        Session s = sessions.get(id);
        if (s == null) {
            return MtcStore.fail("Mtc.InvParm");
        }
        s.muted = mute;
        return Mtc.ZOK;
    }

    public static String Mtc_CallGetPeerUri(int id) {
        Session s = session(id);
        return s == null ? "" : s.uri;
    }

    public static boolean Mtc_CallHasVideo(int id) {
        Session s = session(id);
        return s != null && s.info.optBoolean("MtcCallInfoHasVideoKey");
    }

    public static String Mtc_CallGetPeerDisplayName(int id) {
        Session s = session(id);
        return s == null ? "" : s.info.optString("MtcCallInfoPeerDisplayNameKey");
    }

    /** The call's audio figures as lines of text: state, time talked, microphone. */
    public static synchronized String Mtc_CallGetAudioStat(int id) {
        Session s = sessions.get(id);
        if (s == null) {
            return "";
        }
        long talked = s.state == TALKING ? (System.currentTimeMillis() - s.talkStart) / 1000 : 0;
        return "Call: " + s.serverId + "\nPeer: " + MtcUser.Mtc_UserGetId(s.uri)
                + "\n" + MtcCallExt.Mtc_CallMediaState(id) + "\nTalked: " + talked + " s";
    }

    /** The call's video figures; the far end sends no video, so none are counted. */
    public static synchronized String Mtc_CallGetVideoStat(int id) {
        Session s = sessions.get(id);
        if (s == null) {
            return "";
        }
        return "Video: " + (s.info.optBoolean("MtcCallInfoHasVideoKey") ? "requested, none received" : "off");
    }

    static synchronized Session session(int id) {
        return sessions.get(id);
    }

    private static synchronized boolean live(int id) {
        Session s = sessions.get(id);
        return s != null && s.state != ENDED;
    }

    private static synchronized boolean advance(Session s, int state) {
        if (s.state == ENDED) {
            return false;
        }
        s.state = state;
        if (state == TALKING) {
            s.talkStart = System.currentTimeMillis();
        }
        return true;
    }
}
