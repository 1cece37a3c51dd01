package com.galmevan.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.google.i18n.phonenumbers.NumberParseException;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Verifies a number by a call: the server calls the number and the user types the code shown
 * here on the phone's keypad. An already verified number becomes the phone number at once.
 * Subclasses refresh what shows the numbers in nextStep.
 */
public class NumberVerificationTask extends AsyncTask<Void, Void, JSONObject> {

    private final String number;
    private final WeakReference<Activity> activityReference;

    /**
     * @throws NumberParseException when the number can't be put in international form
     */
    public NumberVerificationTask(final Activity activity, final String number) throws NumberParseException {
        this.number = Utils.getInternationalNumber(activity, number, false);
        this.activityReference = new WeakReference<Activity>(activity);
    }

    public Activity getActivity() {
        return activityReference.get();
    }

    /**
     * Runs once the number is verified, or once the user has taken the verification call.
     */
    public void nextStep() {
    }

    @Override
    protected JSONObject doInBackground(final Void... params) {
        return GalmeVanClient.getInstance().verifyNumber(number);
    }

    @Override
    protected void onPostExecute(final JSONObject verify) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (verify == null || !"OK".equals(verify.opt("status"))) {
            Log.w("NumberVerification", "Verification refused: " + verify);
            String error = verify == null ? null : verify.optString("message", null);
            UI.showLongToast(activity, error != null ? error : UI.getErrorMessage(activity, verify));
            return;
        }
        if ("success".equalsIgnoreCase(verify.optString("verification_status"))) {
            Preferences.setSharedPreference(activity, "phone_number", number);
            UI.showLongToast(activity, R.string.number_already_verified);
            nextStep();
            return;
        }
        UI.getAlert(activity, activity.getString(R.string.verification_call, number, verify.optString("verification_code")))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        nextStep();
                    }
                }).show();
    }
}
