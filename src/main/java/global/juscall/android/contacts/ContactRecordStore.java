/*
 * Writes and removes SyncRecord rows in a Realm. save upserts a whole batch in one transaction,
 * and delete removes the record for a single contact id.
 */
package global.juscall.android.contacts;

import io.realm.Realm;

import com.cyvabex.database.SyncRecord;

import java.util.List;

public class ContactRecordStore {

    public static void save(final Realm realm, final List<SyncRecord> records) {
        // A null or empty list returns before any transaction is opened.
        if (records == null || records.isEmpty()) {
            return;
        }
        try {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(records);
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    public static void delete(final Realm realm, final long contactId) {
        // executeTransaction commits the block's changes, or cancels them if the block throws.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Only the first record with this contactId is removed; if none matches, nothing
                // happens.
                SyncRecord syncRecord = realm.where(SyncRecord.class)
                        .equalTo("contactId", contactId).findFirst();
                if (syncRecord != null) {
                    syncRecord.deleteFromRealm();
                }
            }
        });
    }
}
