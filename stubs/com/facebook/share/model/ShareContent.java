/* Stand-in for the Facebook SDK (com.facebook.share.model.ShareContent); not the real library. */
package com.facebook.share.model;

public abstract class ShareContent {
}
