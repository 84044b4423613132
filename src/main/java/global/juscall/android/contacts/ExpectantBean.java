/*
 * Holds one contact entry for the lists. setName also derives pinyin through TextNormalizer, and
 * the getters for name and pinyin return "" instead of null. Equality and hashing use accountType,
 * contactId, accountId, name, friend and uid. Natural order is compareByPinyin.
 */
package global.juscall.android.contacts;

import android.text.TextUtils;

import com.cyvabex.util.text.TextNormalizer;

import java.util.Objects;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything but an ExpectantBean
 * throws ClassCastException.
 */
public class ExpectantBean implements Comparable {
    private String uid;

    private int accountType;
    private String accountId;

    private String uri;
    private long contactId;
    private String name;
    private String friendName;

    private String pinyin;
    private boolean friend;
    private boolean multiple;

    @Override
    public int compareTo(Object o) {
        return compareByPinyin((ExpectantBean) o);
    }

    public String getUid() {
        return uid;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * Null reads as "" so the name comparison in compareByPinyin cannot hit null.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
        // Pinyin is recomputed on every name change, so the two stay in step; no other method
        // writes pinyin.
        pinyin = TextNormalizer.getInstance().normalize(name);
    }

    public String getPinyin() {
        return pinyin == null ? "" : pinyin;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    @Override
    public String toString() {
        return "ExpectantBean{" +
                "uid='" + uid + '\'' +
                ", accountType=" + accountType +
                ", accountId='" + accountId + '\'' +
                ", uri='" + uri + '\'' +
                ", contactId=" + contactId +
                ", name='" + name + '\'' +
                ", friendName='" + friendName + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", friend=" + friend +
                "', multiple=" + multiple +
                "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExpectantBean)) {
            return false;
        }
        ExpectantBean user = (ExpectantBean) o;

        // uri, pinyin, friendName and multiple are ignored, so beans differing only in these are
        // equal; hashCode uses the same six fields.
        return accountType == user.accountType && contactId == user.contactId
                && TextUtils.equals(accountId, user.accountId)
                && TextUtils.equals(name, user.name)
                && friend == user.friend
                && TextUtils.equals(uid, user.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountType, contactId, accountId, name, friend, uid);
    }

    public int compareByPinyin(ExpectantBean o) {
        // Compare by pinyin.
        String thisName = this.getPinyin();
        String thatName = o.getPinyin();
        // Example: "li" before "wang"; "" versus "zhang" puts "zhang" first; two empty pinyins
        // fall back to comparing names.
        if (thisName.length() > 0 && thatName.length() > 0) {
            // a, b, c, ..., non-letter
            return thisName.compareTo(thatName);

        } else if (thisName.length() == 0 && thatName.length() == 0) {
            // Neither has pinyin: compare the original names.
            return this.getName().compareTo(o.getName());

        } else {
            // Only one has pinyin: that one comes first.
            return thatName.compareTo(thisName);

        }
    }
}
