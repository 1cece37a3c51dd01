/*
 * Fills a call row's name and number views with contact details for the item's address.
 * onPreExecute checks the contacts manager's cache on the UI thread. On a hit it updates the views
 * and cancels the task; on a miss, doInBackground looks the contact up and onPostExecute applies
 * the result. Both paths go through updateNameTextView. The views and the activity are held
 * weakly, so a row that has scrolled away or a closed screen is not kept alive.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galmevan.android.data.VoiceItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.phone.call.AggregatedCallsLogEntry;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

class LoadCallContactDetails extends AsyncTask<Void, Void, ContactDetails> {

	private final WeakReference<TextView> textView;
    private final WeakReference<TextView> textViewNumber;
	private final WeakReference<Activity> activityWeakReference;
	private final ContactsManager contactsManager;
	private final VoiceItem item;
	
	public LoadCallContactDetails(Activity activity, TextView textView, TextView number, final VoiceItem item) {
		this.textView = new WeakReference<>(textView);
        this.textViewNumber = new WeakReference<>(number);
		this.activityWeakReference = new WeakReference<>(activity);
		this.contactsManager = ContactsManagerFactory.getContactsManager(activity);
		this.item = item;
	}
	
	/**
	 * If the contact has an id and the address is a valid number, the name goes in the first view
	 * and the formatted number in the second. Otherwise the second view is hidden and the first
	 * shows the formatted number, or the contact's name when the number is invalid. Aggregated
	 * entries add their count: a contact with 3 grouped calls shows as Name (3).
	 */
	private void updateNameTextView(ContactDetails details) {
        TextView textView = this.textView.get();
        TextView textViewNumber = this.textViewNumber.get();
        String text = details.getName();
        String number = item.getAddress();
        String prettyNumber = Utils.getPrettyNumber(number, null);
        if (!Utils.isEmpty(details.getId()) && !Utils.isInvalidNumber(number)) {
            //display name and number in text views
            if (item instanceof AggregatedCallsLogEntry) {
                text = text + " (" + ((AggregatedCallsLogEntry) item).getCount() + ")";
            }
            textView.setText(text);
            textViewNumber.setText(prettyNumber);
            textViewNumber.setVisibility(View.VISIBLE);
        }
        else {
            //display number in name text view
            if (Utils.isInvalidNumber(number)) {
                prettyNumber = details.getName();
            }
            if (item instanceof AggregatedCallsLogEntry) {
                prettyNumber = prettyNumber + " (" + ((AggregatedCallsLogEntry) item).getCount() + ")";
            }
            textView.setText(prettyNumber);
            textViewNumber.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPreExecute() {
        //fast first load from cache
        ContactDetails details = contactsManager.getContactDetailsFromCache(item.getAddress());
        if (details != null) {
            try {
                updateNameTextView(details);
            } catch (Exception e) {
                Log.w("LoadContactDetails", "LoadCallContactDetails onPreExecute", e);
            } finally {
                // cancel(false) marks the task cancelled, so onPostExecute is not called and the
                // cached values shown above stay in place.
                cancel(false);
            }
        }
    }

	@Override
	protected ContactDetails doInBackground(Void... params) {
		Activity activity = activityWeakReference.get();
		if (activity == null) { return null; }
		try {
			return contactsManager.getContactDetails(activity, item.getAddress());
		}
		catch (Exception e) {
            Log.e("LoadContactDetails", "Error init text view", e);
			Utils.events.logError("Init TextView", e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(ContactDetails details) {
		Activity activity = activityWeakReference.get();
		if (activity == null) { return; }
		try {
			// Any failure is logged as a warning and not rethrown, including null details or views
			// already collected.
			updateNameTextView(details);
		}
        catch (Exception e) {
            Log.w("LoadContactDetails", "LoadCallContactDetails onPostExecute", e);
		}
	}
}
