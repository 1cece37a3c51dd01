package com.galmevan.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Verifies a mobile number by SMS: the server sends a code to the number and the user types it
 * in the dialog. While a request is open its id is kept in the preference "sms_verify_req_id";
 * a right code removes it, which tells the numbers page that the number is verified.
 */
public class SMSNumberVerificationTask extends AsyncTask<Void, Void, JSONObject> {

    private final String number;
    private final String requestId = String.valueOf(System.currentTimeMillis());
    private final WeakReference<Activity> activityReference;
    private AlertDialog smsAlertDialog;

    public SMSNumberVerificationTask(final Activity activity, final String number) {
        this.number = number;
        this.activityReference = new WeakReference<Activity>(activity);
        Preferences.setSharedPreference(activity, "sms_verify_req_id", requestId);
    }

    public AlertDialog getSmsAlertDialog() {
        return smsAlertDialog;
    }

    @Override
    protected JSONObject doInBackground(final Void... params) {
        return GalmeVanClient.getInstance().verifyNumberSMS(number, requestId);
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        final Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!GalmeVanClient.isOK(result)) {
            UI.showLongToast(activity, UI.getErrorMessage(activity, result));
            return;
        }
        // The prompt shows the message above the field for the code.
        final View prompt = activity.getLayoutInflater().inflate(R.layout.text_prompt, null);
        ((TextView) prompt.findViewById(R.id.textView)).setText(activity.getString(R.string.verification_sms, number));
        final EditText code = (EditText) prompt.findViewById(R.id.edittext);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        smsAlertDialog = new AlertDialog.Builder(activity)
                .setView(prompt)
                .setPositiveButton(R.string.verify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Utils.startThread(new Runnable() {
                            @Override
                            public void run() {
                                final JSONObject answer = GalmeVanClient.getInstance().verifySMSCode(code.getText().toString(), requestId);
                                if (GalmeVanClient.isOK(answer)) {
                                    Preferences.setSharedPreference(activity, "phone_number", number);
                                    Preferences.deleteSharedPreference(activity, "sms_verify_req_id");
                                } else {
                                    UI.showLongToast(activity, UI.getErrorMessage(activity, answer));
                                }
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        smsAlertDialog.show();
    }
}
