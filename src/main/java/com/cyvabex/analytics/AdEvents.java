/*
 * Wraps each ad lifecycle stage (load request, load result, impression, click) as a call to
 * EventLogger.logEvent, putting the page, ad network and ad type under the keys "type", "from" and
 * "key". Success and failure share the "adLoadResult" event name and differ only by the "result"
 * value. Failures also add the error code as a decimal string.
 */
package com.cyvabex.analytics;

public class AdEvents {

    public static void logAdLoad(String page, String adNetwork, String adType) {
        EventLogger.logEvent("adLoad",
                             "type", page,
                             "from", adNetwork,
                             "key", adType);
    }

    public static void logAdLoadOk(String page, String adNetwork, String adType) {
        EventLogger.logEvent("adLoadResult",
                             "type", page,
                             "from", adNetwork,
                             "key", adType,
                             "result", "Ok");
    }

    /**
     * The error code becomes a string because logEvent accepts only strings, so an errorCode of 3
     * is sent as "error_code" = "3".
     */
    public static void logAdLoadFail(String page, String adNetwork, String adType, int errorCode) {
        EventLogger.logEvent("adLoadResult",
                             "type", page,
                             "from", adNetwork,
                             "key", adType,
                             "result", "Fail",
                             "error_code", String.valueOf(errorCode));
    }

    public static void logAdImpression(String page, String adNetwork, String adType) {
        EventLogger.logEvent("adImpression",
                             "type", page,
                             "from", adNetwork,
                             "key", adType);
    }

    public static void logAdClick(String page, String adNetwork, String adType) {
        EventLogger.logEvent("adClick",
                             "type", page,
                             "from", adNetwork,
                             "key", adType);
    }
}
