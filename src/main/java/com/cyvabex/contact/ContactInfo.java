/*
 * Holds a contact's id, name and phone number so they can travel in a Parcel. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order: id, name, number.
 */
package com.cyvabex.contact;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactInfo implements Parcelable {

    private long id;

    private String name;

    private String number;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(number);
    }

    /**
     * Platform hook that rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel source) {
            return new ContactInfo(source);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    public ContactInfo() {
    }

    private ContactInfo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        number = in.readString();
    }
}
