/*
 * Records a short voice greeting from the microphone, plays it back and uploads it. A start tap
 * runs a three-second countdown on the shared timer. startRecord then opens an 8 kHz mono 16-bit
 * AudioRecord, and a background thread streams raw PCM to a cache file until the volatile
 * recording flag clears. After stopRec clears it, that thread wraps the PCM into a WAV file, which
 * playback and upload both read. Upload fetches verified numbers with GetNumbersTask, which may
 * ask the user for a number before it starts UploadGreetingTask. The recorded and uploaded flags
 * decide whether leaving asks for confirmation.
 */
package com.galmevan.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

public class RecordActivity extends AppCompatActivity {

    /**
     * Raw little-endian PCM written while recording; each new take deletes it at the start and
     * writes it again.
     */
    private File outputFile;
    /**
     * WAV built from outputFile after each stop; it is the source for playback and for the upload
     * body.
     */
    private File wavOutputFile;
    private TextView countdownText;
    private TextView recordStatusText;
    private TextView recordText;
    private View startLayout;
    private View playLayout;
    private View uploadLayout;

    /**
     * One timer runs the countdown, the per-second counter and the playback progress poll, all on
     * the timer's own thread. The countdown and counter post their UI work through runOnUiThread,
     * and onDestroy cancels the timer for good.
     */
    private final Timer timer = new Timer();
    private ProgressBar progressBar;
    private ProgressBar progressBarVoicemail;
    /**
     * Written on the UI thread and polled by the writer thread, hence volatile; clearing it is
     * what ends the write loop.
     */
    private volatile boolean recording = false;
    /**
     * recorded turns true at each stop, and uploaded turns true only after a successful upload.
     * startRecord resets both, so a fresh take must be uploaded again before the activity can
     * close without a prompt.
     */
    private boolean recorded = false;
    private boolean uploaded = false;
    private AudioRecord recorder;
    private Events events;
    /**
     * Minimum AudioRecord buffer in bytes for 8000 Hz mono 16-bit; the writer reads buffsize/2
     * shorts and writes buffsize bytes per pass.
     */
    private int buffsize;
    /**
     * Seconds elapsed in the current take; RecordingUpdate advances it and startRecord resets it
     * to 0.
     */
    private int time;
    private MediaPlayer mediaPlayer;
    private RecordingUpdate recordingUpdate;

    /**
     * Returns true when the activity may close at once. If a take exists that was not uploaded, it
     * shows a confirm dialog and returns false; OK then finishes the activity itself, and cancel
     * leaves it open.
     */
    private boolean checkUpload() {
        if (recorded && !uploaded) {
            UI.showDialog(UI.getAlert(this, R.string.record_voicemail, R.string.voicemail_greeting_not_uploaded, R.drawable.microphone_list_white)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    finish();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        }
                    })
                    .create());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Toggles playback. While a player exists the tap stops it. Otherwise a new MediaPlayer plays
     * the WAV file, and a timer task polls its position every 500 ms into the progress bar.
     * Failures are only logged.
     */
    private void playRecFile() throws IOException {
        Utils.vibrate(getApplicationContext(), 50);
        try {
            if (mediaPlayer != null) {
                stopPlay();
                return;
            }
        } catch (Exception ex) {
            Log.e("RECORD", "Error play release", ex);
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(wavOutputFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // On completion the player is released through stopPlay, which nulls mediaPlayer so
            // the next tap starts playback again.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playLayout.setVisibility(View.VISIBLE);
                    stopPlay();
                }
            });
            // The poll cancels itself once no player is playing, for example after completion or a
            // stop tap.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Reads the field into a local so the null check and the calls see the
                        // same player. A player already released throws IllegalStateException,
                        // which also resets the bar and ends the task.
                        MediaPlayer player = mediaPlayer;
                        if (player != null && player.isPlaying()) {
                            progressBarVoicemail.setProgress(player.getCurrentPosition());
                        } else {
                            progressBarVoicemail.setProgress(0);
                            this.cancel();
                        }
                    } catch (IllegalStateException ex) {
                        progressBarVoicemail.setProgress(0);
                        this.cancel();
                    }
                }
            }, 0, 500);
            // Progress and max are both in milliseconds: for a 4500 ms take, the bar is half full
            // when getCurrentPosition returns 2250.
            progressBarVoicemail.setMax(mediaPlayer.getDuration());
        } catch (Exception ex) {
            Log.e("RECORD", "Error play", ex);
        }
    }

    /**
     * Splits each 16-bit sample into two bytes, low byte first, which is the little-endian order
     * of WAV PCM data. For example 0x1234 gives 0x34, 0x12, and -2 (0xFFFE) gives 0xFE, 0xFF,
     * since the cast keeps only the low 8 bits of each part.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            // The source buffer is zeroed as it is copied, so after the call it holds only zeros.
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * Starts a new take. It drops any old recorder and raw file, opens the microphone and launches
     * the writer thread, then switches the UI into recording mode and starts the per-second
     * counter. On failure the error is shown and logged and recorder is set to null.
     */
    private void startRecord() throws IOException {
        if (this.recorder != null) {
            this.recorder.release();
        }
        if (outputFile.exists()) {
            outputFile.delete();
        }
        recorded = false;
        uploaded = false;
        // These three settings must match the WAV header built in writeAudioDataToFile (8000 Hz, 1
        // channel, 16 bits), or the WAV would describe the samples wrongly.
        buffsize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffsize);
        try {
            this.recorder.startRecording();
            // Set before the writer thread starts, because the thread's loop runs only while this
            // is true.
            this.recording = true;
            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToFile();
                }
            });
            recordText.setText(R.string.recording_press_button_done);
            playLayout.setVisibility(View.GONE);
            time = 0;
            recordStatusText.setText(String.valueOf(time) + " secs");
            recordStatusText.setVisibility(View.VISIBLE);
            recordingUpdate = new RecordingUpdate();
            // The first tick comes one second after the start, then one every second.
            timer.schedule(recordingUpdate, 1000, 1000);
            findViewById(R.id.playButtonsLayout).setVisibility(View.INVISIBLE);
            Utils.vibrate(getApplicationContext(), 50);
        } catch (Exception ex) {
            UI.showShortToast(this, "Error: " + ex.getMessage());
            events.logError("Recordng error", ex);
            Log.e("RECORD", "Recording error", ex);
            this.recorder = null;
        }
    }

    /**
     * Stops and releases any player, then restores the play button and empties the progress bar;
     * it leaves the player alone when none exists.
     */
    private void stopPlay() {
        Utils.vibrate(getApplicationContext(), 50);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            Log.e("RECORD", "Stop player error", ex);
        }
        playLayout.setVisibility(View.VISIBLE);
        progressBarVoicemail.setProgress(0);
    }

    /**
     * Ends the take. Clearing recording lets the writer thread finish and build the WAV, the
     * recorder is stopped and released, and the UI returns to idle with the play buttons shown.
     * Callers reach it only while recording, after startRecord has set recordingUpdate.
     */
    private void stopRec() {
        try {
            recording = false;
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception ex) {
            Log.e("RECORD", "Error stoping recorder", ex);
        }
        View startTextButton = findViewById(R.id.startButton);
        startTextButton.clearAnimation();
        AnimationUtils.applyFadeInAnimation(startTextButton);
        Utils.vibrate(getApplicationContext(), 50);
        // Marks a take as present, so checkUpload asks before leaving until an upload succeeds.
        recorded = true;
        recordingUpdate.cancel();
        recordText.setText(R.string.press_button_start_recording);
        startLayout.setVisibility(View.VISIBLE);
        View playButtonsLayout = findViewById(R.id.playButtonsLayout);
        playButtonsLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.VISIBLE);
        progressBarVoicemail.setVisibility(View.VISIBLE);
        AnimationUtils.applyFadeInAnimation(playButtonsLayout, 1000);
        UI.showShortToast(this, R.string.voicemail_done);
    }

    /**
     * Starts the upload chain if a network is reported. Otherwise it shows a snackbar whose retry
     * action calls this method again.
     */
    private void uploadGreeting() {
        if (Utils.isNetworkAvailable(this.getApplicationContext())) {
            Utils.startAsyncTask(this, new GetNumbersTask(this));
        } else {
            UI.showSnackLong(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet), getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            uploadGreeting();
                        }
                    });
        }
    }

    /**
     * Runs on the writer thread. It reads blocks of buffsize/2 samples and appends them as bytes
     * to outputFile until recording clears, then closes the file and converts it to WAV in
     * wavOutputFile. If outputFile can't be opened it returns at once and no WAV is made. A failed
     * block write is printed and the loop keeps going.
     */
    private void writeAudioDataToFile() {
        short[] buffer = new short[buffsize / 2];
        // A local copy, so stopRec setting the field to null does not reach this loop.
        AudioRecord rec = recorder;
        FileOutputStream os;
        try {
            os = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Log.e("RECORD", "File Error", e);
            return;
        }
        while (this.recording) {
            rec.read(buffer, 0, buffsize / 2);
            Log.d("RECORD", "Short writing to file" + buffer.toString());
            try {
                os.write(short2byte(buffer), 0, buffsize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            os.close();
            // These header values must match the AudioRecord settings in startRecord.
            WavAudioFormat.Builder builder = new WavAudioFormat.Builder();
            builder.sampleRate(8000);
            builder.channels(1);
            builder.sampleSizeInBits(16);
            PcmAudioHelper.convertRawToWav(builder.build(), outputFile, wavOutputFile);
        } catch (IOException ex) {
            Log.e("RECORD", "Error saving file", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        events = new Events(this);
        // Portrait only, so turning the device does not rotate the activity mid-take.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.record);
        UI.applyActionBar(getSupportActionBar(), true, false);
        // Both files live in the app cache directory under fixed names, so each take replaces the
        // last.
        outputFile = new File(getCacheDir(), "myvoicemail.pcm");
        wavOutputFile = new File(getCacheDir(), "myvoicemail.wav");
        setTitle(R.string.record_voicemail);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarVoicemail = (ProgressBar) findViewById(R.id.progressBarVoicemail);
        progressBar.setVisibility(View.GONE);
        progressBarVoicemail.setVisibility(View.INVISIBLE);
        countdownText = (TextView) findViewById(R.id.textViewRecordCountdown);
        countdownText.setVisibility(View.GONE);
        recordStatusText = (TextView) findViewById(R.id.textViewRecordStatus);
        recordStatusText.setVisibility(View.INVISIBLE);
        recordText = (TextView) findViewById(R.id.textViewRecord);
        uploadLayout = findViewById(R.id.uploadRecordingLayout);
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    events.logEvent("Record Upload");
                    AnimationUtils.applyFadeInAnimation(view, 500);
                    UI.showShortToast(RecordActivity.this, R.string.uploading_voicemail);
                } catch (Exception ex) {
                    Log.e("RECORD", "record error", ex);
                }
            }
        });
        startLayout = findViewById(R.id.startRecordLayout);
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view, 500);
                try {
                    Utils.vibrate(getApplicationContext(), 50);
                    // A tap during a take stops it. Otherwise a tap asks for the microphone
                    // permission if it is missing, or starts the countdown.
                    if (recording) {
                        stopRec();
                    } else if (!Utils.hasPermissionGranted(RecordActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        // The microphone is asked for first; a tap once it is granted records.
                        ActivityCompat.requestPermissions(RecordActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    } else {
                        // Removes cancelled tasks, such as a finished countdown or playback poll,
                        // from the timer queue.
                        timer.purge();
                        progressBarVoicemail.setVisibility(View.INVISIBLE);
                        events.logEvent("Record Start");
                        findViewById(R.id.playButtonsLayout).setVisibility(View.INVISIBLE);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText("3");
                        // Ticks at once and then each second on the UI thread. It shows 3, 2, 1
                        // and 0; on that fourth tick countdown drops to -1, the text hides and
                        // recording starts, about three seconds after the tap.
                        final TimerTask task = new TimerTask() {
                            int countdown = 3;

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        countdownText.setText(String.valueOf(countdown));
                                        if (--countdown < 0) {
                                            countdownText.setVisibility(View.GONE);
                                            try {
                                                // Skips starting when a take is already running as
                                                // the countdown ends.
                                                if (!recording) {
                                                    startRecord();
                                                }
                                            } catch (Exception ex) {
                                                Log.e("RECORD", "play error", ex);
                                            }
                                            // The Runnable has no cancel method, so this cancels
                                            // the enclosing countdown TimerTask.
                                            cancel();
                                        } else {
                                            final Animation animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
                                            animation.setDuration(900);
                                            countdownText.startAnimation(animation);
                                        }
                                    }
                                });
                            }
                        };
                        long delay = 0;
                        long interval = 1000; // interval 1 sec.
                        timer.schedule(task, delay, interval);
                    }
                } catch (Exception ex) {
                    Log.e("RECORD", "record error", ex);
                }
            }
        });
        playLayout = findViewById(R.id.playRecordingLayout);
        playLayout.setVisibility(View.GONE);
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    events.logEvent("Record Play");
                    AnimationUtils.applyFadeInAnimation(view, 500);
                    playRecFile();
                } catch (Exception ex) {
                    Log.e("RECORD", "play error", ex);
                }
            }
        });
        // Upload taps go to uploadGreeting, which checks the network first.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view, 500);
                Utils.vibrate(getApplicationContext(), 50);
                uploadGreeting();
            }
        });
        findViewById(R.id.playButtonsLayout).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record, menu);
        return true;
    }

    /**
     * Stops every timer task and lets the writer thread leave its loop, then releases the player
     * and the recorder; failures are only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        recording = false;
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception ex) {
            Log.e("RECORD", "Voicemail record destroy error", ex);
        }
        try {
            if (recorder != null) {
                recorder.release();
            }
        } catch (Exception ex) {
            Log.e("RECORD", "Voicemail record destroy error", ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is swallowed (returns true) while a take that was not uploaded awaits confirmation;
        // otherwise default handling applies.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!checkUpload()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_close:
                events.logEvent("Record Close");
                // Close finishes only when checkUpload allows it; otherwise the confirm dialog
                // decides.
                if (checkUpload()) {
                    finish();
                }
                return true;
        }
        return false;
    }

    /**
     * Fetches the verified numbers off the main thread, then picks the upload target. The activity
     * is held weakly so a pending task does not keep a closed activity alive, and results that
     * arrive after it finishes are dropped.
     */
    private static class GetNumbersTask extends AsyncTask<Void, Void, JSONArray> {

        private WeakReference<RecordActivity> recordActivity;

        public GetNumbersTask(RecordActivity recordActivity) {
            this.recordActivity = new WeakReference<>(recordActivity);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            return GalmeVanClient.getInstance().getVerifiedNumbers();
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            RecordActivity recordActivity = this.recordActivity.get();
            if (recordActivity == null || recordActivity.isFinishing()) {
                return;
            }
            final List<CharSequence> numbers = new ArrayList<>();
            // -1 marks a null reply. An empty array ends here with no upload. A null reply leaves
            // numbers empty and falls through to an upload with no number. With two entries, a
            // list dialog lets the user choose which number the greeting is for.
            int length = jsonArray != null ? jsonArray.length() : -1;
            if (length == 0) {
                return;
            } else if (length > 0) {
                for (int i = 0; i < length; i++) {
                    numbers.add(jsonArray.optJSONObject(i).optString("number"));
                }
            }
            if (numbers.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(recordActivity);
                builder.setTitle(R.string.record_voicemail)
                        .setItems(numbers.toArray(new CharSequence[numbers.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                // The chosen number becomes the single argument of the upload
                                // task.
                                Utils.startAsyncTask(recordActivity, new UploadGreetingTask(recordActivity), numbers.get(paramInt));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                            }
                        });
                builder.create().show();
            } else {
                Utils.startAsyncTask(recordActivity, new UploadGreetingTask(recordActivity));
            }
        }
    }

    /**
     * Uploads the WAV as a form POST and reports the outcome in a toast; a success sets uploaded,
     * which lifts the exit prompt. The result is true or false from the server check, or null with
     * e set when an exception was thrown.
     */
    private static class UploadGreetingTask extends AsyncTask<CharSequence, Void, Boolean> {

        private WeakReference<RecordActivity> recordActivity;
        /**
         * Written on the background thread and read in onPostExecute, which Android runs after
         * doInBackground completes.
         */
        private Exception e;

        public UploadGreetingTask(RecordActivity recordActivity) {
            this.recordActivity = new WeakReference<>(recordActivity);
        }

        @Override
        protected void onPreExecute() {
            RecordActivity recordActivity = this.recordActivity.get();
            if (recordActivity == null || recordActivity.isFinishing()) {
                return;
            }

            // Shows the spinner while the upload runs; onPostExecute hides it.
            if (recordActivity.progressBar != null) {
                recordActivity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(CharSequence[] args) {
            RecordActivity recordActivity = this.recordActivity.get();
            if (recordActivity == null || recordActivity.isFinishing()) {
                return false;
            }
            try {
                String token = Utils.getAccountToken(recordActivity.getApplicationContext());
                if (token == null) {
                    Log.e("RECORD", "Error uploading greeting: Invalid Credentials");
                    return false;
                }
                // Reads the whole WAV into memory, then Base64-encodes it without line breaks and
                // URL-encodes it into the form body. The number field is filled only when exactly
                // one argument was passed; otherwise it is empty, as in the null-reply case of
                // GetNumbersTask.
                byte[] content = FileUtils.getStreamData(new FileInputStream(recordActivity.wavOutputFile));
                String url = String.format("%s/api/voicemail/greeting/upload", "https://api.voicemail-service.example");
                String postString = String.format("token=%s&number=%s&data=%s&type=audio/wav",
                        URLEncoder.encode(token, "UTF-8"),
                        args != null && args.length == 1 ? URLEncoder.encode((String) args[0], "UTF-8") : "",
                        URLEncoder.encode(Base64.encodeToString(content, Base64.NO_WRAP), "UTF-8")
                );
                return GalmeVanClient.isOK(GalmeVanClient.getInstance().getJSON(new URL(url), postString));
            } catch (Exception ex) {
                Log.e("RECORD", "Error", ex);
                e = ex;
                // null marks an exception, and e holds it for the toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final RecordActivity recordActivity = this.recordActivity.get();
            if (recordActivity == null || recordActivity.isFinishing()) {
                return;
            }
            if (recordActivity.isFinishing()) {
                return;
            }
            recordActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordActivity.progressBar.setVisibility(View.GONE);
                    // An exception takes priority and its message is shown. Otherwise only
                    // Boolean.TRUE counts as success, so false and null both show the
                    // upload-failed message.
                    if (e != null) {
                        UI.showLongToast(recordActivity, e.getMessage());
                    } else if (result == Boolean.TRUE) {
                        recordActivity.uploaded = true;
                        UI.showLongToast(recordActivity, R.string.voicemail_uploaded);
                    } else {
                        UI.showLongToast(recordActivity, R.string.upload_failed);
                    }
                }
            });
        }
    }

    /**
     * Per-second counter for a take. It increments time and updates the label on the UI thread,
     * wobbling the start button each second. Once time exceeds 30, on the 31st tick, it ends the
     * take, so a take lasts at most about 31 seconds.
     */
    private final class RecordingUpdate extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordStatusText.setText(String.valueOf(++time) + " secs");
                    if (time > 30) {
                        // stopRec() cancels this task; the shared timer stays usable for later recordings and playback
                        stopRec();
                    } else {
                        final Animation animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
                        findViewById(R.id.startButton).startAnimation(animation);
                    }
                }
            });
        }
    }
}
