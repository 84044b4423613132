/* Stand-in for JsBridge (com.github.lzyzsd.jsbridge.BridgeHandler); not the real library. */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
