/* Stand-in for the Facebook SDK (com.facebook.share.Sharer); not the real library. */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
