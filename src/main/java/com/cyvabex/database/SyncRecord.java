package com.cyvabex.database;

import io.realm.ag;
import io.realm.internal.n;
import io.realm.w;

/**
 * Sync state with update time, token, device id and user name. Public setters delegate to the ag
 * methods, except updatedAt, which goes through assignUpdatedAt.
 */
public class SyncRecord extends w implements ag {
    private long updatedAt;
    private String token;
    private String deviceId;
    private String userName;

    public SyncRecord() {
        if (this instanceof n) {
            ((n) this).E_();
        }
    }

    public long getUpdatedAt() {
        return d();
    }

    public void setUpdatedAt(long updatedAt) {
        assignUpdatedAt(updatedAt);
    }

    public String getToken() {
        return e();
    }

    public void setToken(String token) {
        d(token);
    }

    /**
     * No public getter for the device id exists here; only f() reads it back.
     */
    public void setDeviceId(String deviceId) {
        e(deviceId);
    }

    public String getUserName() {
        return g();
    }

    public void setUserName(String userName) {
        f(userName);
    }

    @Override
    public long d() {
        return updatedAt;
    }

    @Override
    public String e() {
        return token;
    }

    @Override
    public String f() {
        return deviceId;
    }

    @Override
    public String g() {
        return userName;
    }

    @Override
    public void d(String token) {
        this.token = token;
    }

    @Override
    public void e(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void f(String userName) {
        this.userName = userName;
    }

    public void assignUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
