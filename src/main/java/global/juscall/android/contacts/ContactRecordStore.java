package global.juscall.android.contacts;

import io.realm.Realm;

import com.cyvabex.database.SyncRecord;

import java.util.List;

public class ContactRecordStore {

    public static void save(final Realm realm, final List<SyncRecord> records) {
        // Null or empty input writes nothing.
        if (records == null || records.isEmpty()) {
            return;
        }
        try {
            realm.b();
            realm.a((Iterable) records);
            realm.c();
        } catch (Throwable throwable) {
            if (realm != null && realm.a()) {
                realm.d();
            }
        }
    }

    public static void delete(final Realm realm, final long contactId) {
        realm.a(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SyncRecord syncRecord = realm.a(SyncRecord.class)
                        .a("contactId", Long.valueOf(contactId)).e();
                // No record with this contactId leaves the store unchanged.
                if (syncRecord != null) {
                    syncRecord.F();
                }
            }
        });
    }
}
