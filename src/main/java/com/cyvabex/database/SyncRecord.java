package com.cyvabex.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A phone contact kept for search: contact id, name, pinyin and number, under the sync-state
 * accessor names. Public setters delegate to the letter methods, except the contact id, which goes
 * through assignUpdatedAt.
 */
public class SyncRecord extends RealmObject {
    @PrimaryKey
    private long contactId;
    private String name;
    private String pinyin;
    private String number;

    public SyncRecord() {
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

    public long d() {
        return contactId;
    }

    public String e() {
        return name;
    }

    public String f() {
        return pinyin;
    }

    public String g() {
        return number;
    }

    public void d(String token) {
        this.name = token;
    }

    public void e(String deviceId) {
        this.pinyin = deviceId;
    }

    public void f(String userName) {
        this.number = userName;
    }

    public void assignUpdatedAt(long updatedAt) {
        this.contactId = updatedAt;
    }
}
