package com.cyvabex.cloud.lemon;

/** What the stand-in server holds for an account, as its operator would look it up. */
public final class ServerAccounts {

    private ServerAccounts() {
    }

    /** The password the server keeps for the phone number, or null when it has no such account. */
    public static String password(String phone) {
        return MtcServer.password(phone);
    }
}
