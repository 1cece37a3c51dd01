package com.galmevan.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Asks the server to invite the owner of a phone number to the app, then tells the user how it
 * went. The progress bar, if given, is shown while the request runs.
 */
public class InviteUserTask extends AsyncTask<Void, Void, JSONObject> {

    private final String number;
    private final WeakReference<Activity> activityReference;
    private final WeakReference<ProgressBar> progressBarReference;

    /**
     * @param number      the number in international form
     * @param progressBar shown during the request, or null
     */
    public InviteUserTask(final String number, final Activity activity, final ProgressBar progressBar) {
        this.number = number;
        this.activityReference = new WeakReference<Activity>(activity);
        this.progressBarReference = new WeakReference<ProgressBar>(progressBar);
    }

    /**
     * Invites the number of the phone row that the contact picker returned. The number is put
     * into international form before the invite is sent. The cursor is closed in every path.
     */
    public static void invitePicked(final Activity activity, final Intent data, final ProgressBar progressBar) {
        Cursor cursor = null;
        try {
            Uri result = data.getData();
            cursor = activity.getContentResolver().query(result, null, null, null, null);
            if (cursor == null) {
                UI.showLongToast(activity, R.string.unable_select_number);
                return;
            }
            // Only the first row is read. The picker returns a single phone data row.
            cursor.moveToFirst();
            Log.d("InviteUserTask", "Trying to retrieve the name and the number");
            String phoneNumber = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (phoneNumber == null) {
                UI.showLongToast(activity, R.string.unable_select_number);
                return;
            }
            String number = Utils.getInternationalNumber(activity, phoneNumber);
            Utils.startAsyncTask(activity, new InviteUserTask(number, activity, progressBar));
        } catch (Exception e) {
            Log.e("InviteUserTask", "Contact error", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        ProgressBar progressBar = progressBarReference.get();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected JSONObject doInBackground(final Void... params) {
        return GalmeVanClient.getInstance().inviteUser(number);
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        ProgressBar progressBar = progressBarReference.get();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String message;
        if (GalmeVanClient.isOK(result)) {
            message = activity.getString(R.string.invite_sent);
        } else {
            Log.w("InviteUserTask", "Invite failed: " + result);
            message = UI.getErrorMessage(activity, result);
        }
        UI.showSnackLong(activity, message, null, null);
    }
}
