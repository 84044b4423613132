/* Stand-in for Facebook Account Kit (com.facebook.accountkit.AccountKitCallback); not the real library. */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
