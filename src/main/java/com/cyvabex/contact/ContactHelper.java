/*
 * Reads the device contacts provider. findContact looks up one contact by phone number,
 * listContacts returns every phone row whose number normalizes, and toPinyinUpper builds an
 * upper-case, toneless pinyin string from a name. Without the READ_CONTACTS permission both
 * lookups return nothing, and each closes its cursor on every path.
 */
package com.cyvabex.contact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.ContextCompat;

import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.cyvabex.appstate.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

public class ContactHelper {

    /**
     * Projection of the number, type and label columns of phone data rows.
     */
    private static final String [] PHONE_COLUMNS = new String[] {
        Phone.NUMBER,
        Phone.TYPE,
        Phone.LABEL
    };

    /**
     * Order matters here: listContacts reads id, name and number by index 0, 1 and 2.
     */
    private static final String [] LIST_COLUMNS = new String[] {
        Phone.CONTACT_ID,
        Phone.DISPLAY_NAME,
        Phone.NUMBER,
    };

    /**
     * Returns null without permission, when no contact matches, or on failure. Only the first
     * matching row, ordered by contact id, is used. The stored number is the queried number passed
     * through NumberFormatter.formatNumber, not the provider's copy.
     */
    public static ContactInfo findContact(Context context, String number) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Uri persons = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(persons,
                new String[] {
                        Contacts._ID,
                        Contacts.DISPLAY_NAME
                },
                null, null, Contacts._ID);
        ContactInfo info = null;
        try {
            if (null != cursor && cursor.moveToNext()) {
                info = new ContactInfo();
                info.setId(cursor.getLong(0));
                info.setName(cursor.getString(1));
                info.setNumber(NumberFormatter.formatNumber(number));
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Yields one ContactInfo per phone row, so a contact with several numbers appears once per
     * number, ordered by contact id. Without permission, or after a failure, an empty list is
     * returned.
     */
    public static List<ContactInfo> listContacts(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }

        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                LIST_COLUMNS, null, null, Phone.CONTACT_ID);
        try {
            List<ContactInfo> infos = new ArrayList<>(50);
            while (null != cursor && cursor.moveToNext()) {
                // Numbers that can't be normalized are skipped
                String number = NumberFormatter.normalizeNumber(cursor.getString(2));
                if (number == null) {
                    continue;
                }

                ContactInfo info = new ContactInfo();
                info.setId(cursor.getLong(0));
                info.setName(cursor.getString(1));
                info.setNumber(number);
                infos.add(info);
            }
            return infos;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Syllables are joined with no separator. On an exception the original name is returned
     * unchanged, while a null conversion result stays null.
     */
    public static String toPinyinUpper(String name) {
        try {
            String pinyin = PinyinHelper.convertToPinyinString(name,
                    "", PinyinFormat.WITHOUT_TONE);
            return (pinyin == null ? null : pinyin.toUpperCase());
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return name;
    }

}
