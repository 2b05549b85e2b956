/*
 * Stand-in for me.everything providers (providers-android, not served): reads contacts through
 * ContactsContract, one Contact per row of the phone table (or of another data table).
 */
package me.everything.providers.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;
import me.everything.providers.core.Entity;

public class ContactsProvider {

    private final Context context;

    public ContactsProvider(Context context) {
        this.context = context;
    }

    /**
     * One Contact per phone number.
     */
    public Data<Contact> getContacts() {
        return getContentTableData(Phone.CONTENT_URI, Contact.class);
    }

    /**
     * One entity per row of the given table. A Contact's phone and email both hold the row's data1
     * (a number, or an address from the e-mail table); only the phone table gives normilizedPhone.
     */
    protected <T extends Entity> Data<T> getContentTableData(Uri uri, Class<T> entityClass) {
        boolean emailTable = Email.CONTENT_URI.equals(uri);
        // The contact's own columns (Email.DISPLAY_NAME would be the address's label, data4).
        String[] projection = emailTable
                ? new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.PHOTO_URI, Email.ADDRESS}
                : new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Data.PHOTO_URI, Phone.NUMBER, Phone.NORMALIZED_NUMBER};

        List<T> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    T entity = newEntity(entityClass);
                    if (entity instanceof Contact) {
                        readContact((Contact) entity, cursor, emailTable);
                    }
                    list.add(entity);
                }
            } finally {
                cursor.close();
            }
        }
        return new Data<>(list);
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public Uri getPhotoUri(Context context, String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                String photo = cursor.getString(0);
                if (photo != null) {
                    return Uri.parse(photo);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static <T extends Entity> T newEntity(Class<T> entityClass) {
        try {
            return entityClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + entityClass.getName(), e);
        }
    }

    private static void readContact(Contact contact, Cursor cursor, boolean emailTable) {
        int column = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        if (column != -1) {
            contact.id = cursor.getLong(column);
        }
        contact.displayName = getString(cursor, ContactsContract.Data.DISPLAY_NAME);
        contact.uriPhoto = getString(cursor, ContactsContract.Data.PHOTO_URI);
        // As in the library, phone and email both map column data1 (Phone.NUMBER, Email.ADDRESS).
        contact.phone = getString(cursor, Phone.NUMBER);
        contact.email = getString(cursor, Email.ADDRESS);
        if (!emailTable) {
            contact.normilizedPhone = getString(cursor, Phone.NORMALIZED_NUMBER);
        }
    }

    private static String getString(Cursor cursor, String columnName) {
        int column = cursor.getColumnIndex(columnName);
        return (column != -1) ? cursor.getString(column) : null;
    }
}
