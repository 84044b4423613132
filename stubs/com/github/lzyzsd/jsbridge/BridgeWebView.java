/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge.BridgeWebView); not the real library, a small
 * replacement. The page's bridge script (put in by BridgeWebViewClient) sends its messages as JSON
 * ({handlerName, data, callbackId} or {responseId, responseData}) to handleMessage through a
 * JavaScript interface; handlers registered by name get the data and answer through their callback.
 * Messages to the page go through evaluateJavascript.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String INTERFACE_NAME = "WebViewJavascriptBridgeNative";
    private static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){window." + INTERFACE_NAME + ".handleMessage(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={init:function(){},"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(n,d,f){var m={handlerName:n,data:d};"
            + "if(f){m.callbackId='cb_'+(++uid);callbacks[m.callbackId]=f;}send(m);},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s);"
            + "if(m.responseId){var f=callbacks[m.responseId];delete callbacks[m.responseId];if(f)f(m.responseData);return;}"
            + "var h=handlers[m.handlerName];if(h)h(m.data,function(r){if(m.callbackId)send({responseId:m.callbackId,responseData:r});});}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private long uniqueId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /**
     * Messages go straight to the page with no queue, so a message sent before the bridge script
     * is in the page finds no WebViewJavascriptBridge and is lost. JsBridge instead holds such
     * startup messages and sends them once the page has finished loading.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = null;
        if (callBack != null) {
            callbackId = "JAVA_CB_" + (++uniqueId);
            responseCallbacks.put(callbackId, callBack);
        }
        sendToPage(message("handlerName", handlerName, "data", data, "callbackId", callbackId));
    }

    /** A message from the page, as its bridge script sends it; it is handled on the main thread. */
    @JavascriptInterface
    public void handleMessage(final String json) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> handleMessage(json));
            return;
        }
        try {
            JSONObject message = new JSONObject(json);
            if (message.has("responseId")) {
                CallBackFunction callBack = responseCallbacks.remove(message.getString("responseId"));
                if (callBack != null) {
                    callBack.onCallBack(message.optString("responseData", null));
                }
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            // A message without a handler name looks up the empty name and is dropped unless a
            // handler is registered under it, whereas JsBridge passes such messages to its default
            // handler.
            BridgeHandler handler = messageHandlers.get(message.optString("handlerName"));
            if (handler != null) {
                handler.handler(message.optString("data", null), data -> {
                    if (callbackId != null) {
                        sendToPage(message("responseId", callbackId, "responseData", data));
                    }
                });
            }
        } catch (JSONException e) {
            Log.w("BridgeWebView", "Bad message from the page: " + json, e);
        }
    }

    void injectBridgeScript() {
        evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    private void sendToPage(JSONObject message) {
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toString()) + ");", null);
    }

    private static JSONObject message(String... keysAndValues) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                message.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return message;
    }
}
