package com.cyvabex.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A phone contact kept for search: contact id, name, pinyin and number. Public setters delegate to
 * the realmGet$/realmSet$ accessors, the only methods that touch the fields.
 */
public class SyncRecord extends RealmObject {
    @PrimaryKey
    private long contactId;
    private String name;
    private String pinyin;
    private String number;

    public SyncRecord() {
    }

    public long getContactId() {
        return realmGet$contactId();
    }

    public void setContactId(long contactId) {
        realmSet$contactId(contactId);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    /**
     * No public getter for the pinyin exists here; only realmGet$pinyin() reads it back.
     */
    public void setPinyin(String pinyin) {
        realmSet$pinyin(pinyin);
    }

    public String getNumber() {
        return realmGet$number();
    }

    public void setNumber(String number) {
        realmSet$number(number);
    }

    public long realmGet$contactId() {
        return contactId;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$pinyin() {
        return pinyin;
    }

    public String realmGet$number() {
        return number;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$pinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void realmSet$number(String number) {
        this.number = number;
    }

    public void realmSet$contactId(long contactId) {
        this.contactId = contactId;
    }
}
