package com.galmevan.android.twilio;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.galmevan.android.utils.Utils;

/**
 * Runs the token job that TwilioPhone schedules (job id 0) for when the calling token expires. The
 * check can reach the network, so it runs on a worker thread and the job ends when it returns.
 */
public class TwilioJobService extends JobService {

    private static final String TAG = "TwilioJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "Token job started");
        final boolean started = Utils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TwilioPhone.getInstance(getApplicationContext()).checkToken(getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "Token check error", e);
                } finally {
                    // A token fetch schedules the next job itself, so this one is not rescheduled.
                    jobFinished(params, false);
                }
            }
        });
        // True while the worker thread still has to call jobFinished.
        return started;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }
}
