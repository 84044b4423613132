/* Stand-in for Tencent Bugly (com.tencent.bugly.BuglyStrategy); not the real library. */
package com.tencent.bugly;

/**
 * Unlike the real Bugly, the version and channel set here are used only by toString, which the
 * stub's Bugly.init logs.
 */
public class BuglyStrategy {
    private String appVersion;
    private String appChannel;

    public BuglyStrategy setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public BuglyStrategy setAppChannel(String appChannel) {
        this.appChannel = appChannel;
        return this;
    }

    @Override
    public String toString() {
        return "version " + appVersion + ", channel " + appChannel;
    }
}
