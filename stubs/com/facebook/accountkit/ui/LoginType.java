/* Stand-in for Facebook Account Kit (com.facebook.accountkit.ui.LoginType); not the real library. */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
