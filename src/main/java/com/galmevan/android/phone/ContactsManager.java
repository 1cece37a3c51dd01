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

    ContactDetails getContactDetailsFromCache(String id);

    ContactDetails getContactDetails(Context context, String id);

    ContactDetails getContactDetails(Context context, String id, boolean needPicture);

    byte[] getContactPicture(Context context, String id);

    /**
     * fallbackToLetter and backgroundColor control the image built when the contact has no
     * picture.
     */
    Bitmap getContactBitmap(Context context, String id, boolean addBorder, boolean fallbackToLetter, int backgroundColor);

    Bitmap getContactBitmapFromCache(String id, boolean addBorder, boolean fallbackToLetter, int backgroundColor);

    boolean addToFavorites(Context context, String id, boolean value);

    Collection<ContactDetails> getContactDetails(Context context);

    void loadContacts(boolean loadImagesNow);

}
