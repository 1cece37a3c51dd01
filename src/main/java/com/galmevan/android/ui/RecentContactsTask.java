/*
 * Fills a strip of frequently called contacts. onPreExecute at once shows the list cached under
 * "recent_contacts". doInBackground then recounts calls per number from the call database and adds
 * starred contacts when few numbers were found. It sorts the result by call count, saves it back
 * to the cache, and onPostExecute redraws the strip with the fresh list. Both passes go through
 * addRecentContacts, which works only while the activity and the layout are still alive. Tapping
 * an entry opens the phone screen for the number stored in the row's tag.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.BitmapWorkerTask;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Loads the most called contacts and shows them in the recent contact list view
 *
 */
class RecentContactsTask extends AsyncTask<Void, Void, List<RecentContactsTask.RecentContact>> {

    /**
     * Resolves numbers to contacts and photos; it is used on the main thread by addRecentContacts
     * and on the background thread by doInBackground.
     */
    private final ContactsManager contactsManager;
    private final WeakReference<Activity> activityWeakRef;
    private WeakReference<ViewGroup> recentContactsLayoutWeakRef;

    public RecentContactsTask(Activity activity, ViewGroup recentContactsLayout) {
        this.activityWeakRef = new WeakReference<>(activity);
        this.recentContactsLayoutWeakRef = new WeakReference<>(recentContactsLayout);
        this.contactsManager = ContactsManagerFactory.getContactsManager(activity);
    }

    /**
     * Redraws the strip from either the cached list or the fresh list. It does nothing if the
     * activity is finishing or either weak reference has been cleared.
     */
    private void addRecentContacts(List<RecentContact> recentContacts) {
        ViewGroup recentContactsLayout = recentContactsLayoutWeakRef.get();
        Activity activity = activityWeakRef.get();
        if (activity == null || activity.isFinishing() || recentContactsLayout == null) {
            return;
        }

        try {
            // A null list hides the strip, for example when no cache exists or the background load
            // failed.
            if (recentContacts == null) {
                recentContactsLayout.setVisibility(View.GONE);

                return;
            }

            recentContactsLayout.removeAllViews();
            recentContactsLayout.removeAllViews();

            // One listener serves all rows, because each row carries its own number as its tag.
            RecentContactClickListener contactClickListener = new RecentContactClickListener();

            int i = 0;
            for (RecentContact recentContact : recentContacts) {
                // i counts entries examined, not rows added, so at most 13 entries are examined;
                // with 20 entries the check fails on the 14th, where i is 13, and the loop stops.
                if (i++ > 12) {
                    break;
                }
                ContactDetails contactDetails = contactsManager.getContactDetails(activity, recentContact.number, false);
                // Numbers that no longer resolve to a contact get no row.
                if (contactDetails != null) {
                    View view = activity.getLayoutInflater().inflate(R.layout.recent_contact_layout, recentContactsLayout, false);
                    ImageView contactImageView = (ImageView) view.findViewById(R.id.contactImage);
                    TextView contactNameView = (TextView) view.findViewById(R.id.contactName);
                    contactNameView.setText(contactDetails.getName());
                    setContactImage(activity, contactImageView, recentContact.number);
                    recentContactsLayout.addView(view);
                    view.setOnClickListener(contactClickListener);
                    view.setTag(recentContact.number);
                }
            }
            // Any examined entry makes the strip visible; an empty list hides it.
            if (i <= 0) {
                recentContactsLayout.setVisibility(View.GONE);
            } else {
                recentContactsLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.w("RecentContactsTask", "Recent Contacts onPostExecute: ", e);
            Utils.events.logError("Recent Contacts task", e);
        }
    }

    /**
     * Sizes the image to 70dp in pixels. A cached photo hides the initials; otherwise a background
     * chosen for the number and the contact's initials are shown while a BitmapWorkerTask of the
     * same width loads the photo into this view.
     */
    private void setContactImage(Activity activity, ImageView contactImageView, String number) {
        int pixels = Utils.convertDpToPixel(activity, 70);
        Bitmap photo = contactsManager.getContactBitmapFromCache(number, true, false, pixels);
        TextView initialsView = (TextView) ((View) contactImageView.getParent()).findViewWithTag("initials");
        if (photo != null) {
            contactImageView.setImageBitmap(photo);
            if (initialsView != null) {
                initialsView.setVisibility(View.GONE);
            }
        } else {
            contactImageView.setImageBitmap(Image.getBitmapFromXmlResource(activity, Image.getContactBackground(number), true));
            if (initialsView != null) {
                initialsView.setText(UI.getInitials(activity, number));
                initialsView.setVisibility(View.VISIBLE);
            }
            // Not cached: load the photo in background
            BitmapWorkerTask task = new BitmapWorkerTask(activity, contactImageView, number, false);
            task.setWidth(pixels);
            Utils.startAsyncTask(activity, task);
        }
    }

    @Override
    protected void onPreExecute() {
        // Shows the list saved by the last run before the recount starts; the cast assumes the
        // cache holds a list of RecentContact.
        List<RecentContact> recentContacts = (List<RecentContact>) FileUtils.deserializeObject(activityWeakRef.get(), "recent_contacts");
        addRecentContacts(recentContacts);
    }

    @Override
    protected List<RecentContact> doInBackground(Void... params) {
        try {
            ViewGroup recentContactsLayout = recentContactsLayoutWeakRef.get();
            if (recentContactsLayout == null) {
                Log.w("RecentContactsTask", "reent contacts: invalid layout for recent contacts");
                return null;
            }
            Context context = activityWeakRef.get();
            if (context == null) {
                return null;
            }
            GalmeVanApplication app = GalmeVanApplication.getInstance(context);
            // Counts calls per number from the calls returned for the current time with a limit
            // argument of 50, skipping invalid numbers and numbers that resolve to no contact. For
            // example, calls to A, B, A give A=2 and B=1.
            List<CallLogItem> allCalls = app.getSqlLiteOpenHelper().readCallsFromDatabaseBefore(System.currentTimeMillis(), 50);
            Map<String, RecentContact> recentContacts = new ArrayMap<>();
            for (CallLogItem call : allCalls) {
                if (!Utils.isInvalidNumber(call.getAddress())) {
                    ContactDetails contactDetails = contactsManager.getContactDetails(context, call.getAddress(), false);
                    if (contactDetails != null) {
                        RecentContact recentContact = recentContacts.get(call.getAddress());
                        if (recentContact == null) {
                            recentContact = new RecentContact();
                            recentContact.number = call.getAddress();
                            recentContacts.put(call.getAddress(), recentContact);
                        }
                        recentContact.calls++;
                    }
                }
            }
            // With four or fewer numbers found, every number of each starred contact is added with
            // zero calls, and existing counts are kept.
            if (recentContacts.size() <= 4) {
                for (ContactDetails contact : contactsManager.getContactDetails(context)) {
                    // Few recent calls: add the starred contacts too
                    if (contact.getStared()) {
                        for (String number : contact.getNumbers()) {
                            if (!recentContacts.containsKey(number)) {
                                RecentContact recentContact = new RecentContact();
                                recentContact.number = number;
                                recentContacts.put(number, recentContact);
                            }
                        }
                    }
                }
            }

            ArrayList<RecentContact> sortedContacts = new ArrayList<>(recentContacts.values());
            // Sorts by call count, highest first, so starred entries with 0 calls come last. Each
            // count is at most the number of calls read, so the subtraction cannot overflow.
            Collections.sort(sortedContacts, new Comparator<RecentContact>() {
                @Override
                public int compare(RecentContact rc1, RecentContact rc2) {
                    return rc2.calls - rc1.calls;
                }
            });

            // Saves the sorted list as the cache that the next run shows in onPreExecute.
            FileUtils.serializeObject(context, sortedContacts, "recent_contacts");
            return sortedContacts;
        } catch (Exception e) {
            Utils.events.logError("Recent Contacts", e);
            Log.e("RecentContactsTask", "Recent Contacts BG", e);
        }
        // Reached after a failure or a cleared reference; the resulting null hides the strip, even
        // if the cached list was shown.
        return null;
    }

    @Override
    protected void onPostExecute(List<RecentContact> recentContacts) {
        addRecentContacts(recentContacts);
    }

    /**
     * Serializable so that the list can be written to and read back from the recent_contacts
     * cache; calls stays 0 for starred contacts added without calls.
     */
    static class RecentContact implements Serializable {
        String number;
        int calls;
    }

    private class RecentContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the number stored as the tag by addRecentContacts and opens the phone screen
            // from the current activity.
            String tag = (String) view.getTag();
            UI.openPhone(UI.getCurrentActivity(), tag);
        }
    }
}
