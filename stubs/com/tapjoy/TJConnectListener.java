/* Stand-in for the Tapjoy SDK (com.tapjoy.TJConnectListener); not the real library. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
