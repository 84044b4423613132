/* Stand-in for the Tapjoy SDK (com.tapjoy.TJActionRequest); not the real library. */
package com.tapjoy;

public interface TJActionRequest {
}
