/*
 * Resolves phone numbers to contact details and photos by layering a static in-memory map over the
 * Android contacts provider and a contact list fetched through GalmeVanClient. getInstance builds
 * one shared instance, stores the application context and runs init. init seeds placeholder
 * entries, may insert a sample contact, and loads the client's list. Single-number lookups check
 * the map first and query PhoneLookup on a miss, while the full scan walks every contact with a
 * phone number and fills the map by normalized number. Photos flow from getContactPicture, which
 * returns raw bytes backed by a day-long client cache, to getContactBitmap, which scales, rounds
 * and caches the decoded bitmap.
 */
package com.galmevan.android.phone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.Cache;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsManagerImpl implements ContactsManager {
    /**
     * Static, so it is shared across instances and outlives clear's callers. It is keyed by phone
     * number as passed in, or by normalized number in the full scan. Values are placeholders from
     * clear, name-only entries from loadContacts, or provider-backed entries.
     */
    private static final Map<String, ContactDetails> cache = new ConcurrentHashMap<>();
    private Context context;
    private Events events;

    private ContactsManagerImpl() {}

    /**
     * Concatenates all four parameters without separators. For example, "+123", true, false, 96
     * gives "+123truefalse96", so each rendering variant of a number gets its own bitmap cache
     * slot.
     */
    private String getCacheKey(String number, boolean rounded, boolean masked, int size) {
        return number + rounded + masked + size;
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ContactsManager INSTANCE;

    /**
     * On the first call the context is set before init runs, because init reads it; later calls
     * only refresh the context.
     */
    public static ContactsManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ContactsManagerImpl();
            INSTANCE.setContext(context.getApplicationContext());
            INSTANCE.init();
        }
        // Runs on every call, so the stored context always follows the latest caller's application
        // context.
        INSTANCE.setContext(context.getApplicationContext());
        return INSTANCE;
    }

    /**
     * Inserts an account-less local contact as one batch, with a display name, a phone number of
     * type OTHER and the logo as its photo. It returns silently without WRITE_CONTACTS. init calls
     * it only when that number does not resolve to a named contact.
     */
    private void addVoicemaiTest() {
        if (!Utils.hasPermissionGranted(context, "android.permission.WRITE_CONTACTS"))
            return;
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // ix is the index of the raw-contact insert, here 0. Each later data row
            // back-references it, so it attaches to the raw contact ID produced by that first
            // operation within the same batch.
            int ix = ops.size();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ix)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Voicemail Test")
                    .build());

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ix)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550100199")
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
                    .build());

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the encoder ignores the quality value 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] photo = baos.toByteArray();

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ix)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                            .build()
            );

            ContentResolver resolver = context.getContentResolver();
            // All four inserts are applied together, and any exception along the way, including a
            // failed photo decode, is logged and swallowed.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("ContactsManagerImpl", "Error adding test voicemail", e);
        }
    }

    /**
     * Empties the details map and reseeds four placeholder entries with non-numeric labels as IDs
     * and a false picture flag. As a result, getContactPicture returns EMPTY for them without
     * touching the provider. The bitmap memory cache is left as is.
     */
    public void clear() {
        cache.clear();
        ContactDetails details = new ContactDetails();
        details.setId("anonymous");
        details.setName("Anonymous");
        details.setPictureData(false);
        // Each placeholder is keyed by the same number it lists, so getContactDetails answers from
        // the map before any provider lookup.
        details.getNumbers().add("+266696687"); // Anonymous call
        cache.put("+266696687", details);
        details = new ContactDetails();
        details.setPictureData(false);
        details.setId("blocked");
        details.setName("Blocked");
        details.getNumbers().add("+2562533");         // Blocked caller
        cache.put("+2562533", details);
        details = new ContactDetails();
        details.setPictureData(false);
        details.setId("unknown");
        details.setName("Unknown");
        details.getNumbers().add("+8656696"); // Unknown caller
        cache.put("+8656696", details);
        details = new ContactDetails();
        details.setPictureData(false);
        details.setName("Restricted");
        details.setId("restricted");
        details.getNumbers().add("+7378742833");        // Restricted caller
        cache.put("+7378742833", details);
    }

    @Override
    public boolean addToFavorites(Context context, String phoneNumber, boolean add) {
        if (!Utils.hasPermissionGranted(context, "android.permission.WRITE_CONTACTS"))
            return false;

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                if (cursor.moveToFirst()) {
                    // Reads the ID by the Contacts._ID name from a PhoneLookup projection; both
                    // constants come from BaseColumns and are "_id".
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.STARRED, add ? 1 : 0);

                    // The selection is built by concatenating the ID, with no selection arguments.
                    int result = context.getContentResolver().update(
                            ContactsContract.Contacts.CONTENT_URI,
                            values,
                            ContactsContract.Contacts._ID + " = " + contactId, null);

                    // Check for success
                    if (result <= 0) {
                        Log.i("Contacts", "Contact not updated: " + contactId);
                        return false;
                    } else
                        return true;
                }
            } catch (Exception ise) {
                Log.w("ContactsManagerImpl", "Contact favorites error", ise);
            }
        }
        if (cursor != null) cursor.close();
        return false;
    }

    @Override
    public Bitmap getContactBitmap(Context context, String phoneNumber, boolean rounded, boolean masked, int size) {
        if (!Utils.hasPermissionGranted(context, "android.permission.READ_CONTACTS"))
            return null;

        Bitmap b = getContactBitmapFromCache(phoneNumber, rounded, masked, size);
        if (b != null) return b;

        byte[] data = getContactPicture(context, phoneNumber);
        if (data == null || data.length <= 0) return null;
        try {
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A size of 0 or less keeps the decoded dimensions. A positive size forces a size by
            // size square, ignoring the aspect ratio.
            if (size > 0) {
                b = Bitmap.createScaledBitmap(b, size, size, false);
            }

            if (rounded) {
                b = Image.getRoundedShape(b);
                // masked only has an effect together with rounded. The mask is built once from a
                // drawable and then reused from the memory cache under the shared "mask" key.
                if (masked) {
                    Bitmap mask = Cache.getBitmapFromMemCache("mask");
                    if (mask == null) {
                        mask = Image.getBitmapFromXmlResource(context, R.drawable.full_circle);
                        if (mask != null) {
                            Cache.addBitmapToMemoryCache("mask", mask);
                        }
                    }
                    if (mask != null) Image.overlay(b, mask, size);
                }
            }
            // Stores the result under the key getContactBitmapFromCache reads. For example,
            // ("+123", true, true, 96) is stored as "+123truetrue96".
            Cache.addBitmapToMemoryCache(getCacheKey(phoneNumber, rounded, masked, size), b);
            return b;
        } catch (Throwable t) {
            Log.e("ContactsManagerImpl", "getContactBitmap: ", t);
            events.logError("Contact Bitmap", t);
        }
        return null;
    }

    @Override
    public Bitmap getContactBitmapFromCache(String phoneNumber, boolean rounded, boolean masked, int size) {
        return Cache.getBitmapFromMemCache(getCacheKey(phoneNumber, rounded, masked, size));
    }

    @Override
    public ContactDetails getContactDetails(Context context, String phoneNumber) {
        return getContactDetails(context, phoneNumber, true);
    }

    @Override
    public ContactDetails getContactDetailsFromCache(String phoneNumber) {
        return cache.get(phoneNumber);
    }

    @Override
    public byte[] getContactPicture(Context context, String phoneNumber) {
        if (!Utils.hasPermissionGranted(context, "android.permission.READ_CONTACTS")) return null;
        ContactDetails details = getContactDetails(context, phoneNumber);
        if (details == null) return null;
        // With create set to true, an unmatched number comes back without an ID, which is how a
        // missing contact shows up here.
        if (details.getId() == null)                    // Contact does not exist
            return EMPTY;
        if (Boolean.FALSE.equals(details.getPictureData()))        // Picture does not exist
            return EMPTY;
        byte[] picData = null;
        String mDataKey = "contact_pic_" + phoneNumber;
        try {
            // When the flag is neither TRUE nor FALSE, the client cache is skipped and the
            // provider is read directly.
            if (Boolean.TRUE.equals(details.getPictureData()))                // Picture exist check local cache
                picData = GalmeVanClient.getInstance().getCachedData(mDataKey, 86400000L);

            // Load picture locally
            if (picData == null) {
                // parseLong needs a numeric ID; clear's placeholders never get here because their
                // flag is false.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(details.getId()));
                // The true argument asks the provider for the high-resolution display photo where
                // one exists.
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
                if (input != null) {
                    try {
                        picData = FileUtils.getStreamData(input);
                        // Records on the details object whether bytes were read, so later calls
                        // that get the same cached object can use or skip the client cache.
                        details.setPictureData(picData != null);
                    } catch (Exception e) {
                        Log.e("ContactsManagerImpl", "Error retrieving photo input stream", e);
                        return null;
                    }
                } else return null;
            }
            return picData;
        } catch (Throwable throwable) {
            Log.e("ContactsManagerImpl", "getContactPicture: ", throwable);
            events.logError("Contact Picture", throwable);
        } finally {
            // Runs on every exit path, including the early return in the inner catch. Whatever
            // bytes were read are written to the client cache, so a provider read seeds the next
            // call.
            if (picData != null)
                GalmeVanClient.getInstance().putCachedData(mDataKey, picData);
        }
        return null;
    }

    @Override
    public void init() {
        events = new Events(context);
        clear();
        ContactDetails details = getContactDetails(context, "+15550100199");
        // With create set to true, the name is set to the number itself when no contact matched or
        // READ_CONTACTS is missing.
        if (details.getName().equals("+15550100199"))
            addVoicemaiTest();
        if (!Utils.isPrivateMode(context))
            loadContacts(true);
    }

    @Override
    public void loadContacts(boolean localCacheOnly) {
        if (Utils.isPrivateMode(context)) return;
        try {
            JSONObject jsonObject = GalmeVanClient.getInstance().getContacts(localCacheOnly);
            if (GalmeVanClient.isOK(jsonObject)) {
                JSONArray contacts = jsonObject.getJSONArray("contacts");
                for (int ix = 0; ix < contacts.length(); ix++) {
                    JSONObject data = contacts.getJSONObject(ix);
                    ContactDetails details = new ContactDetails();
                    details.setName(data.optString("name"));
                    // getString throws when "address" is missing, which stops the loop. optString
                    // turns a missing name into an empty string.
                    cache.put(data.getString("address"), details);
                }
            }
        } catch (Exception e) {
            Log.e("ContactsManagerImpl", "loadContacts: ", e);
            events.logError("Load Contacts", e);
        }
    }

    @Override
    public void setContext(Context context) {
        if (context != null)
            this.context = context.getApplicationContext();
        else
            this.context = context;
    }

    @Override
    public ContactDetails getContactDetails(Context context, String phoneNumber, boolean create) {
        if (context == null || phoneNumber == null || phoneNumber.isEmpty()) return null;

        if (!Utils.hasPermissionGranted(context, "android.permission.READ_CONTACTS")) {
            if (!create) return null;
            ContactDetails contact = cache.get(phoneNumber);
            if (contact == null) contact = new ContactDetails();
            contact.getNumbers().add(phoneNumber);
            contact.setName(phoneNumber);
            return contact;
        }

        if (cache.containsKey(phoneNumber))
            return cache.get(phoneNumber);

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (Exception e) {
            Log.e("ContactsManager", "Error loading contact details", e);
            // With create set to true, a failed query continues with a null cursor and ends in the
            // number-named fallback.
            if (!create) return null;
        }

        ContactDetails result = new ContactDetails();
        if (cursor != null && cursor.moveToFirst()) {
            // The ID is kept as a string; getContactPicture later parses it as a long to build the
            // contact URI.
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            result.setId(contactId);
            result.getNumbers().add(phoneNumber);
            result.setName(name);
            cache.put(phoneNumber, result);
        } else {
            if (!create) return null;
            result.getNumbers().add(phoneNumber);
            result.setName(phoneNumber);
        }

        if (cursor != null) cursor.close();
        return result;
    }

    @Override
    public synchronized Collection<ContactDetails> getContactDetails(Context context) {
        if (!Utils.hasPermissionGranted(context, "android.permission.READ_CONTACTS"))
            return cache.values();

        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // The last-updated timestamp column only exists from Jelly Bean MR2 on
        boolean useCallerId = Utils.isJellyBeanMR2();
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ContactDetails contactDetails = new ContactDetails();
                        String name, id;
                        boolean stared;
                        long lastUpdate;
                        try {
                            // Field reads sit in their own try, so a contact whose columns cannot
                            // be read is logged and skipped while the scan goes on.
                            stared = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) != 0;
                            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            lastUpdate = useCallerId ? cursor.getLong(cursor.getColumnIndex(
                                    ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)) : 0L;
                            // A contact with no phone number is skipped before its per-contact
                            // Phone query is made.
                            if (hasPhoneNumber == 0) continue;
                            contactDetails.setId(id);
                            contactDetails.setStared(stared);
                            contactDetails.setName(name);
                            contactDetails.setLastUpdate(lastUpdate);
                        } catch (Exception e) {
                            Log.e("ContactsManagerImpl", "getContactDetails: error extracting fields", e);
                            continue;
                        }

                        // One Phone query per contact, with the contact ID concatenated into the
                        // selection.
                        Cursor phones = context.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        try {
                            while (phones != null && phones.moveToNext()) {
                                try {
                                    String number = phones.getString(
                                            phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    String normalized = null;
                                    try {
                                        String temp = phones.getString(phones.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                                        // Prefers the provider's E.164 normalized number. An
                                        // absent column or empty value falls back to
                                        // Utils.getInternationalNumber on the raw number.
                                        if (temp != null && temp.length() > 0) normalized = temp;
                                    } catch (Exception ignored) {
                                    }

                                    if (normalized == null || normalized.length() <= 0)
                                        normalized = Utils.getInternationalNumber(context, number);
                                    // Keeps the number list free of duplicates when several phone
                                    // rows normalize to the same number.
                                    if (!contactDetails.getNumbers().contains(normalized))
                                        contactDetails.getNumbers().add(normalized);
                                    if (stared)
                                        Log.i("Contacts", "Contact stared: " + number + " " + name);
                                    // Falls back to the raw number when normalization yields
                                    // nothing. For example, a raw "5551234" with an empty
                                    // normalized form is cached under "5551234".
                                    String cacheKey = normalized != null && normalized.length() > 0 ? normalized : number;
                                    result:
                                    {
                                        // A starred contact already cached for this number is kept
                                        ContactDetails existing = cache.get(cacheKey);
                                        if (existing != null && existing.getStared())
                                            break result;
                                        // Otherwise this contact replaces any earlier entry under
                                        // the key, including clear's placeholders and loadContacts
                                        // names.
                                        cache.put(cacheKey, contactDetails);
                                    }
                                } catch (Exception ex) {
                                    Log.e("ContactsManagerImpl", "Error processing contact", ex);
                                }
                            }
                        } finally {
                            // Each per-contact cursor is closed even when reading its rows throws.
                            if (phones != null) phones.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ContactsManagerImpl", "getContactDetails: error reading contacts", e);
            } finally {
                cursor.close();
            }
        }

        return cache.values();
    }

    /**
     * Zero-length marker for "no contact" or "no picture", distinct from null, which signals
     * missing permission or an error. getContactBitmap tests the length rather than identity.
     */
    private static final byte[] EMPTY = new byte[0];
}
