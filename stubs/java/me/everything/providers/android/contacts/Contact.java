/*
 * Stand-in for me.everything providers (providers-android, not served): one row of a contacts
 * data table (a phone number or an e-mail address of a contact).
 */
package me.everything.providers.android.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

import me.everything.providers.core.Entity;

public class Contact extends Entity {

    /**
     * The table of contacts' e-mail addresses.
     */
    public static final Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

    /** The contact's id (ContactsContract.Contacts._ID). */
    public long id;
    public String displayName;
    /** The row's data1: the number, or the address for a row of the e-mail table. */
    public String phone;
    /** The phone number in E.164 form, when the provider has it. */
    public String normilizedPhone;
    /** The row's data1, like phone. */
    public String email;
    public String uriPhoto;
}
