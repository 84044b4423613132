/*
 * Holds one call record as a Realm object that can also be passed across Android Parcels. The
 * public getters and setters only delegate to the realmGet$/realmSet$ pairs. The copy constructor,
 * the Parcel constructor and writeToParcel all go through those public accessors rather than the
 * fields. getDuration and isIdle derive values from stored fields instead of keeping extra state.
 */
package com.cyvabex.database;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Call record stored through the realmGet$/realmSet$ accessors. The get/set pairs below only delegate to
 * them, and only those methods touch the fields. Keep the field order in writeToParcel and
 * CallLog(Parcel) identical.
 */
public class CallLog extends RealmObject implements Parcelable {

    /**
     * Realm primary key. It is exposed as the record id through getRecordId and setRecordId rather
     * than under its own name.
     */
    @PrimaryKey
    private int id;
    private String callId;
    /**
     * The three times are plain longs with no unit fixed here. getDuration subtracts startTime
     * from endTime, so both must use the same unit.
     */
    private long timestamp;
    private long startTime;
    private long endTime;
    private String accountType;
    private String accountId;
    /**
     * Written to a Parcel as an int, 1 for true and 0 for false, and read back as true for any
     * nonzero value.
     */
    private boolean incoming;
    /**
     * A state of 0 is what isIdle treats as idle.
     */
    private int state;
    private int type;
    private int reason;
    private String name;
    private boolean read;
    /**
     * Reached only through realmGet$flagged and realmSet$flagged.
     */
    private boolean flagged;
    private int priority;
    private int groupId;

    /**
     * Realm needs a public no-argument constructor to build instances of a RealmObject subclass.
     */
    public CallLog() {
    }

    /**
     * Copies through the setters rather than the fields, so a subclass that overrides the
     * accessors still receives every value.
     */
    public CallLog(CallLog other) {
        // The primary key is copied too, so the copy carries the same id as other and identifies
        // the same row when stored.
        setRecordId(other.getRecordId());

        // Each value is set by name, so the order here need not match the Parcel order.
        setCallId(other.getCallId());
        setTimestamp(other.getTimestamp());
        setAccountId(other.getAccountId());
        setAccountType(other.getAccountType());
        setEndTime(other.getEndTime());
        setStartTime(other.getStartTime());
        setIncoming(other.isIncoming());
        setState(other.getState());
        setType(other.getType());
        setReason(other.getReason());
        setName(other.getName());
        setRead(other.isRead());
        setPriority(other.getPriority());
    }

    public int getRecordId() {
        return realmGet$id();
    }

    public void setRecordId(int recordId) {
        realmSet$id(recordId);
    }

    public String getCallId() {
        return realmGet$callId();
    }

    public void setCallId(String callId) {
        realmSet$callId(callId);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public long getStartTime() {
        return realmGet$startTime();
    }

    public void setStartTime(long startTime) {
        realmSet$startTime(startTime);
    }

    public long getEndTime() {
        return realmGet$endTime();
    }

    public void setEndTime(long endTime) {
        realmSet$endTime(endTime);
    }

    public String getAccountType() {
        return realmGet$accountType();
    }

    public void setAccountType(String accountType) {
        realmSet$accountType(accountType);
    }

    public String getAccountId() {
        return realmGet$accountId();
    }

    public void setAccountId(String accountId) {
        realmSet$accountId(accountId);
    }

    public boolean isIncoming() {
        return realmGet$incoming();
    }

    public void setIncoming(boolean incoming) {
        realmSet$incoming(incoming);
    }

    public int getState() {
        return realmGet$state();
    }

    public void setState(int state) {
        realmSet$state(state);
    }

    public int getType() {
        return realmGet$type();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public int getReason() {
        return realmGet$reason();
    }

    public void setReason(int reason) {
        realmSet$reason(reason);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public boolean isRead() {
        return realmGet$read();
    }

    public void setRead(boolean read) {
        realmSet$read(read);
    }

    /**
     * The result is end minus start. With startTime 1000 and endTime 4500 it returns 3500; with
     * endTime still 0 and startTime 1000 it returns -1000.
     */
    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    /**
     * True only for state 0; every other state value returns false.
     */
    public boolean isIdle() {
        return getState() == 0;
    }

    public int getPriority() {
        return realmGet$priority();
    }

    public void setPriority(int priority) {
        realmSet$priority(priority);
    }

    // Parcelable

    @Override
    public int describeContents() {
        // Zero because the Parcel holds only primitives and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fourteen values in a fixed sequence. A Parcel is read back by position only, so
        // an inserted, removed or reordered write shifts every value the Parcel constructor reads
        // after it.
        dest.writeInt(getRecordId());
        dest.writeString(getCallId());
        dest.writeLong(getTimestamp());
        dest.writeLong(getStartTime());
        dest.writeLong(getEndTime());
        dest.writeString(getAccountType());
        dest.writeString(getAccountId());
        // Booleans travel as ints because the write and read pair here uses writeInt and readInt
        // for them.
        dest.writeInt(isIncoming() ? 1 : 0);
        dest.writeInt(getState());
        dest.writeInt(getType());
        dest.writeInt(getReason());
        dest.writeString(getName());
        dest.writeInt(isRead() ? 1 : 0);
        dest.writeInt(getPriority());
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field. Realm does not
     * persist static fields.
     */
    public static final Creator<CallLog> CREATOR = new Creator<CallLog>() {
        @Override
        public CallLog createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which does the positional reads.
            return new CallLog(in);
        }

        @Override
        public CallLog[] newArray(int size) {
            // The returned array holds only nulls; the platform fills it.
            return new CallLog[size];
        }
    };

    /**
     * Reads values in exactly the sequence writeToParcel wrote them. For example, the fifth read
     * is a long taken as endTime, matching the fifth write.
     */
    private CallLog(Parcel in) {
        setRecordId(in.readInt());
        setCallId(in.readString());
        setTimestamp(in.readLong());
        setStartTime(in.readLong());
        setEndTime(in.readLong());
        setAccountType(in.readString());
        setAccountId(in.readString());
        // Any nonzero int becomes true, which matches the 1 written for true.
        setIncoming(in.readInt() != 0);
        setState(in.readInt());
        setType(in.readInt());
        setReason(in.readInt());
        setName(in.readString());
        setRead(in.readInt() != 0);
        setPriority(in.readInt());
    }

    @Override
    public String toString() {
        // Reads through realmGet$ directly and adds the computed duration.
        return "CallLog{" +
                "id=" + realmGet$id() +
                ", name='" + realmGet$name() + '\'' +
                ", callId='" + realmGet$callId() + '\'' +
                ", timestamp=" + realmGet$timestamp() +
                ", startTime=" + realmGet$startTime() +
                ", endTime=" + realmGet$endTime() +
                ", duration=" + getDuration() +
                ", accountType='" + realmGet$accountType() + '\'' +
                ", accountId='" + realmGet$accountId() + '\'' +
                ", incoming=" + realmGet$incoming() +
                ", state=" + realmGet$state() +
                ", type=" + realmGet$type() +
                ", reason=" + realmGet$reason() +
                ", read=" + realmGet$read() +
                '}';
    }

    /**
     * The realmGet$/realmSet$ methods below are the only direct readers and
     * writers of the fields.
     */
    public int realmGet$reason() {
        // For a managed object, Realm's proxy subclass overrides these accessors to read and write
        // the database. On an unmanaged instance they use the Java fields below.
        return reason;
    }

    public String realmGet$name() {
        return name;
    }

    public boolean realmGet$read() {
        return read;
    }

    /**
     * Only this getter and realmSet$flagged touch the flagged field.
     */
    public boolean realmGet$flagged() {
        return flagged;
    }

    public int realmGet$priority() {
        return priority;
    }

    public void realmSet$incoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void realmSet$read(boolean read) {
        this.read = read;
    }

    public void realmSet$startTime(long startTime) {
        this.startTime = startTime;
    }

    public void realmSet$callId(String callId) {
        this.callId = callId;
    }

    public void realmSet$flagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Sets the primary key. Realm rejects changing the primary key of an object that is already
     * managed.
     */
    public void realmSet$id(int id) {
        this.id = id;
    }

    public void realmSet$endTime(long endTime) {
        this.endTime = endTime;
    }

    public void realmSet$accountType(String accountType) {
        this.accountType = accountType;
    }

    public void realmSet$state(int state) {
        this.state = state;
    }

    public void realmSet$accountId(String accountId) {
        this.accountId = accountId;
    }

    public void realmSet$type(int type) {
        this.type = type;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$reason(int reason) {
        this.reason = reason;
    }

    public void realmSet$priority(int priority) {
        this.priority = priority;
    }

    /**
     * Backs getRecordId and toString.
     */
    public int realmGet$id() {
        return id;
    }

    public String realmGet$callId() {
        return callId;
    }

    public long realmGet$timestamp() {
        return timestamp;
    }

    public long realmGet$startTime() {
        return startTime;
    }

    public long realmGet$endTime() {
        return endTime;
    }

    public String realmGet$accountType() {
        return accountType;
    }

    public String realmGet$accountId() {
        return accountId;
    }

    public boolean realmGet$incoming() {
        return incoming;
    }

    public int realmGet$state() {
        return state;
    }

    public int realmGet$type() {
        return type;
    }
}
