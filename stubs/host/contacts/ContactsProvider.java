/*
 * Stands in for the device's contacts provider (authority com.android.contacts), which the host
 * (Robolectric) does not have. Contacts are added as a contacts app adds them: a raw contact, then
 * its name and phone rows in Data. It answers the queries the app makes: the phone rows
 * (Phone.CONTENT_URI: contact id, display name, number), a lookup by number
 * (PhoneLookup.CONTENT_FILTER_URI: id, display name) and contact photos (none). Every change is
 * notified under Contacts.CONTENT_URI.
 */
package host.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContactsProvider extends ContentProvider {

    private static final class Contact {
        String name;
        final List<String> numbers = new ArrayList<>();
    }

    private final Map<Long, Contact> contacts = new TreeMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (path.size() == 2 && "data".equals(path.get(0)) && "phones".equals(path.get(1))) {
            for (Map.Entry<Long, Contact> contact : contacts.entrySet()) {
                for (String number : contact.getValue().numbers) {
                    addRow(cursor, projection, contact.getKey(), contact.getValue().name, number);
                }
            }
        } else if (path.size() == 2 && "phone_lookup".equals(path.get(0))) {
            for (Map.Entry<Long, Contact> contact : contacts.entrySet()) {
                for (String number : contact.getValue().numbers) {
                    if (PhoneNumberUtils.compare(number, path.get(1))) {
                        addRow(cursor, projection, contact.getKey(), contact.getValue().name, number);
                        break;
                    }
                }
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] projection, long id, String name, String number) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case Phone.CONTACT_ID:
                case ContactsContract.Contacts._ID:
                    row[i] = id;
                    break;
                case Phone.DISPLAY_NAME:
                    row[i] = name;
                    break;
                case Phone.NUMBER:
                    row[i] = number;
                    break;
                default:
                    break;
            }
        }
        cursor.addRow(row);
    }

    /** A raw contact (its id is the contact's id), or a name or phone row of one in Data. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            contacts.put(++lastId, new Contact());
            return ContentUris.withAppendedId(uri, lastId);
        }
        if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
            return null;
        }
        Contact contact = contacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        String type = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (contact == null) {
            return null;
        }
        if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
            contact.name = values.getAsString(StructuredName.DISPLAY_NAME);
        } else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
            contact.numbers.add(values.getAsString(Phone.NUMBER));
        } else {
            return null;
        }
        changed();
        return uri;
    }

    /** A raw contact by id, with its rows. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())
                || contacts.remove(ContentUris.parseId(uri)) == null) {
            return 0;
        }
        changed();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
