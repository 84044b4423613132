package com.cyvabex.database;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Call record stored through the one-letter accessor methods. The get/set pairs below only delegate to
 * them, and only those methods touch the fields. Keep the field order in writeToParcel and
 * CallLog(Parcel) identical.
 */
public class CallLog extends RealmObject implements Parcelable {

    @PrimaryKey
    private int id;
    private String callId;
    private long timestamp;
    private long startTime;
    private long endTime;
    private String accountType;
    private String accountId;
    private boolean incoming;
    private int state;
    private int type;
    private int reason;
    private String name;
    private boolean read;
    private boolean flagged;
    private int priority;
    private int groupId;

    public CallLog() {
    }

    /**
     * Copies through the setters rather than the fields, so a subclass that overrides the
     * accessors still receives every value.
     */
    public CallLog(CallLog other) {
        setRecordId(other.getRecordId());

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
        return q();
    }

    public void setRecordId(int recordId) {
        assignRecordId(recordId);
    }

    public String getCallId() {
        return r();
    }

    public void setCallId(String callId) {
        e(callId);
    }

    public long getTimestamp() {
        return s();
    }

    public void setTimestamp(long timestamp) {
        d(timestamp);
    }

    public long getStartTime() {
        return t();
    }

    public void setStartTime(long startTime) {
        e(startTime);
    }

    public long getEndTime() {
        return u();
    }

    public void setEndTime(long endTime) {
        f(endTime);
    }

    public String getAccountType() {
        return v();
    }

    public void setAccountType(String accountType) {
        f(accountType);
    }

    public String getAccountId() {
        return w();
    }

    public void setAccountId(String accountId) {
        g(accountId);
    }

    public boolean isIncoming() {
        return x();
    }

    public void setIncoming(boolean incoming) {
        c(incoming);
    }

    public int getState() {
        return y();
    }

    public void setState(int state) {
        g(state);
    }

    public int getType() {
        return z();
    }

    public void setType(int type) {
        h(type);
    }

    public int getReason() {
        return A();
    }

    public void setReason(int reason) {
        i(reason);
    }

    public String getName() {
        return B();
    }

    public void setName(String name) {
        h(name);
    }

    public boolean isRead() {
        return C();
    }

    public void setRead(boolean read) {
        d(read);
    }

    /**
     * Plain difference of the two stamps, for example start 1000 and end 4500 give 3500. It is
     * negative when end precedes start and 0 when both are unset.
     */
    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    /**
     * Only state 0 counts as idle; every other value is non-idle.
     */
    public boolean isIdle() {
        return getState() == 0;
    }

    public int getPriority() {
        return E();
    }

    public void setPriority(int priority) {
        j(priority);
    }

    // Parcelable

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format. CallLog(Parcel) reads the same fields in the same
        // order, so both must change together.
        dest.writeInt(getRecordId());
        dest.writeString(getCallId());
        dest.writeLong(getTimestamp());
        dest.writeLong(getStartTime());
        dest.writeLong(getEndTime());
        dest.writeString(getAccountType());
        dest.writeString(getAccountId());
        // Parcel has no boolean here, so 1/0 is written and any non-zero value is read back as
        // true.
        dest.writeInt(isIncoming() ? 1 : 0);
        dest.writeInt(getState());
        dest.writeInt(getType());
        dest.writeInt(getReason());
        dest.writeString(getName());
        dest.writeInt(isRead() ? 1 : 0);
        dest.writeInt(getPriority());
    }

    /**
     * Parcelable requires this; newArray returns an array of nulls for the framework to fill.
     */
    public static final Creator<CallLog> CREATOR = new Creator<CallLog>() {
        @Override
        public CallLog createFromParcel(Parcel in) {
            return new CallLog(in);
        }

        @Override
        public CallLog[] newArray(int size) {
            return new CallLog[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later value.
     */
    private CallLog(Parcel in) {
        setRecordId(in.readInt());
        setCallId(in.readString());
        setTimestamp(in.readLong());
        setStartTime(in.readLong());
        setEndTime(in.readLong());
        setAccountType(in.readString());
        setAccountId(in.readString());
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
        // Built from the accessors, so a subclass overriding them is what gets printed; duration
        // is derived, not stored.
        return "CallLog{" +
                "id=" + q() +
                ", name='" + B() + '\'' +
                ", callId='" + r() + '\'' +
                ", timestamp=" + s() +
                ", startTime=" + t() +
                ", endTime=" + u() +
                ", duration=" + getDuration() +
                ", accountType='" + v() + '\'' +
                ", accountId='" + w() + '\'' +
                ", incoming=" + x() +
                ", state=" + y() +
                ", type=" + z() +
                ", reason=" + A() +
                ", read=" + C() +
                '}';
    }

    /**
     * The one- and two-letter methods below are the only direct readers and
     * writers of the fields.
     */
    public int A() {
        return reason;
    }

    public String B() {
        return name;
    }

    public boolean C() {
        return read;
    }

    public boolean D() {
        return flagged;
    }

    public int E() {
        return priority;
    }

    public void c(boolean incoming) {
        this.incoming = incoming;
    }

    public void d(long timestamp) {
        this.timestamp = timestamp;
    }

    public void d(boolean read) {
        this.read = read;
    }

    public void e(long startTime) {
        this.startTime = startTime;
    }

    public void e(String callId) {
        this.callId = callId;
    }

    public void e(boolean flagged) {
        this.flagged = flagged;
    }

    public void assignRecordId(int recordId) {
        this.id = recordId;
    }

    public void f(long endTime) {
        this.endTime = endTime;
    }

    public void f(String accountType) {
        this.accountType = accountType;
    }

    public void g(int state) {
        this.state = state;
    }

    public void g(String accountId) {
        this.accountId = accountId;
    }

    public void h(int type) {
        this.type = type;
    }

    public void h(String name) {
        this.name = name;
    }

    public void i(int reason) {
        this.reason = reason;
    }

    public void j(int priority) {
        this.priority = priority;
    }

    public int q() {
        return id;
    }

    public String r() {
        return callId;
    }

    public long s() {
        return timestamp;
    }

    public long t() {
        return startTime;
    }

    public long u() {
        return endTime;
    }

    public String v() {
        return accountType;
    }

    public String w() {
        return accountId;
    }

    public boolean x() {
        return incoming;
    }

    public int y() {
        return state;
    }

    public int z() {
        return type;
    }
}
