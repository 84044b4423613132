/* Stand-in for JsBridge (com.github.lzyzsd.jsbridge.CallBackFunction); not the real library. */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
