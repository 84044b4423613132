package com.cyvabex.sdk;

import global.juscall.android.purchase.CreditManager;

/**
 * Forgets what the app keeps of the user who is logging out.
 */
public class SessionCleanup {

    public static void onLogout() {
        CreditManager.setCredit(0f);
        CreditManager.setUserType(null);
        CreditManager.setInviter(null);
    }
}
