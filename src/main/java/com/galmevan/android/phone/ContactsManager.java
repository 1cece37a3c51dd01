package com.galmevan.android.phone;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collection;

/**
 * Contact lookup with a cache; the FromCache methods take no Context and read only cached data.
 */
public interface ContactsManager {

    void init();

    void setContext(Context context);

    ContactDetails getContactDetailsFromCache(String phoneNumber);

    ContactDetails getContactDetails(Context context, String phoneNumber);

    ContactDetails getContactDetails(Context context, String phoneNumber, boolean create);

    byte[] getContactPicture(Context context, String phoneNumber);

    /**
     * rounded crops the contact's picture to a circle, masked (only with rounded) overlays the
     * circle mask, and a size above 0 scales it to a square. A contact with no picture gives null.
     */
    Bitmap getContactBitmap(Context context, String phoneNumber, boolean rounded, boolean masked, int size);

    Bitmap getContactBitmapFromCache(String phoneNumber, boolean rounded, boolean masked, int size);

    boolean addToFavorites(Context context, String phoneNumber, boolean value);

    Collection<ContactDetails> getContactDetails(Context context);

    void loadContacts(boolean localCacheOnly);

}
