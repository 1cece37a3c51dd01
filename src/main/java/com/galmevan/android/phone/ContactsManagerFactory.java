/*
 * Callers get their ContactsManager from ContactsManagerImpl.getInstance and see only the
 * interface.
 */
package com.galmevan.android.phone;

import android.content.Context;

public class ContactsManagerFactory {
    public static ContactsManager getContactsManager(Context context) {
        return ContactsManagerImpl.getInstance(context);
    }
}
