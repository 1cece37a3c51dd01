/*
 * Runs a four-page wizard in which the user records a voicemail greeting from the microphone, or
 * imports one from a picked audio file or a greeting list, plays it back, picks one of their phone
 * numbers and uploads the audio for that number. A tap on the record button runs a three-second
 * countdown, then an AudioRecord capture whose samples a worker thread writes as raw 16-bit PCM,
 * draws on a wave view and finally converts to WAV. Playback and upload both read whichever file
 * wavOutputFile points to, and audioType carries its MIME type to the upload. The pages share the
 * activity's fields, and the flags recorded, selectedNumber and uploaded decide whether the wizard
 * may move forward and whether closing needs a confirmation.
 */
package com.galmevan.android.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.yalantis.waves.util.Horizon;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.NumberItem;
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
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import simplesound.pcm.PcmAudioHelper;
import simplesound.pcm.WavAudioFormat;

public class RecordWizardActivity extends ReleasableActivity {
    /**
     * Pager holding the four steps in order: record (0), play (1), choose number (2), upload (3);
     * swipes are blocked, so only next(), the previous button, back key and code move it.
     */
    private ViewPager viewPager;

    private View nextView;

    private View previousView;

    /**
     * Raw PCM target of the recorder thread; it is deleted at each new recording and converted
     * into wavOutputFile when capture ends.
     */
    private File outputFile;

    /**
     * Audio that playback and upload read; it starts as the WAV made from a recording and is
     * repointed to a separate cache file when audio is imported.
     */
    private File wavOutputFile;

    /**
     * MIME type sent with the upload; set to WAV after a recording, to the picked content's type
     * or a guess from the greeting URL after an import, and defaulted by the upload task when
     * still null.
     */
    private String audioType;

    /**
     * Single timer shared by the countdown, the per-second recording ticks and the playback
     * progress task; it is recreated lazily because a cancelled Timer cannot schedule again.
     */
    private Timer timer = null;

    private MediaPlayer mediaPlayer;

    private RecordingUpdate recordingUpdate;

    private TextView countdownText;

    private TextView recordStatusText;

    private TextView recordingTime;

    private SeekBar progressBarVoicemail;

    private TextView playingTime;

    private TextView recordText;

    /**
     * Volatile because the recorder thread polls it in its read loop while the UI thread clears it
     * to stop capture.
     */
    private volatile boolean recording = false;

    /**
     * True once a recording finished or an imported file was written; it gates leaving the first
     * page and makes closing ask for confirmation until an upload succeeds.
     */
    private boolean recorded = false;

    /**
     * Set only by a successful upload and cleared at each new recording, so a fresh take always
     * counts as not uploaded.
     */
    private boolean uploaded = false;

    private AudioRecord recorder;

    private GLSurfaceView surfaceView;

    private Horizon mHorizon;

    private ImageView startButton;

    private View startLayout;

    private View selectFile;

    private View playLayout;

    private View uploadLayout;

    private View selectGreeting;

    private long startTime;

    private long stopTime;

    /**
     * Whole seconds recorded so far, advanced by RecordingUpdate once per second and used for the
     * 30-second cap.
     */
    private int time;

    /**
     * Size in bytes that the microphone reports as its minimum buffer; the recorder thread reads
     * half as many 16-bit samples per pass so each pass fills exactly this many bytes.
     */
    private int buffsize;

    private List<NumberItem> numbers;

    private LinearLayout numbersLayout;

    private ProgressBar progressBar;

    /**
     * Number the greeting is uploaded for; it can arrive preset from the launching intent and is
     * changed by tapping a row on the number page.
     */
    private String selectedNumber;

    private Events events;

    /**
     * Decides whether next() may advance: page 0 needs a finished recording or import, page 2
     * needs a chosen number, and page 1 always allows it but first stops playback so audio does
     * not keep playing on later pages.
     */
    private boolean canGoNextStep() {
        boolean canGo = true;

        int current = viewPager.getCurrentItem();

        if (current == 0 && !recorded) {
            canGo = false;
        } else if (current == 1) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stopPlay();
            }
        } else if (current == 2) {
            if (selectedNumber == null) {
                canGo = false;
            }
        }

        return canGo;
    }

    /**
     * Returns true when closing loses nothing, that is when nothing was recorded or the current
     * take is already uploaded. Otherwise it shows a confirmation whose OK finishes the activity
     * and whose cancel leaves it open, and returns false so the caller does not finish on its own.
     */
    private boolean checkUpload() {
        if (!recorded || uploaded) {
            return true;
        }

        UI.showDialog(UI.getAlert(RecordWizardActivity.this, R.string.record_voicemail,
                R.string.voicemail_greeting_not_uploaded, R.drawable.microphone_list_white).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecordWizardActivity.this.finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create());

        return false;
    }

    /**
     * Loads the user's numbers in the background and shows the progress bar meanwhile; the weak
     * reference lets a closed activity be collected, and each callback skips the UI if the
     * activity is gone or finishing.
     */
    private static class RecordingWizardGetNumbersTask extends GetNumbersTask {

        private WeakReference<RecordWizardActivity> recordWizardActivity;

        public RecordingWizardGetNumbersTask(RecordWizardActivity recordWizardActivity, Context context) {
            super(context);
            this.recordWizardActivity = new WeakReference<RecordWizardActivity>(recordWizardActivity);
        }

        @Override
        protected void onPreExecute() {
            RecordWizardActivity activity = recordWizardActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(List<NumberItem> result) {
            RecordWizardActivity activity = recordWizardActivity.get();

            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.INVISIBLE);

                // A null result keeps whatever list was already loaded instead of clearing the
                // page.
                if (result != null) {
                    activity.numbers = result;
                    activity.updateNumbers();
                }
            }
        }
    }

    /**
     * Sends the current audio file with the chosen number to the greeting upload endpoint. The
     * result is TRUE or FALSE from the server reply, FALSE when there is no account token or the
     * activity is gone, and null when an exception was caught, in which case the exception is kept
     * in throwable for onPostExecute.
     */
    private static class UploadGreetingTask extends AsyncTask<CharSequence, Void, Boolean> {

        private WeakReference<RecordWizardActivity> recordWizardActivity;

        private Throwable throwable;

        public UploadGreetingTask(RecordWizardActivity recordWizardActivity) {
            this.recordWizardActivity = new WeakReference<RecordWizardActivity>(recordWizardActivity);
        }

        @Override
        protected void onPreExecute() {
            RecordWizardActivity activity = recordWizardActivity.get();

            if (activity != null && !activity.isFinishing() && activity.progressBar != null) {
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(CharSequence... params) {
            RecordWizardActivity activity = recordWizardActivity.get();

            if (activity != null && !activity.isFinishing()) {
                try {
                    String token = Utils.getAccountToken(activity.getApplicationContext());

                    if (token == null) {
                        Log.e("RECORD_WIZARD", "Error uploading greeting: Invalid Credentials");
                        return false;
                    }

                    // Falls back to an MP3 type when no step has set audioType, for example after
                    // a greeting download that finished without a type.
                    activity.audioType = activity.audioType == null ? "audio/mp3" : activity.audioType;

                    byte[] data = FileUtils.getStreamData(new FileInputStream(activity.wavOutputFile));

                    URL url = new URL(String.format("%s/api/voicemail/greeting/upload", "https://api.voicemail-service.example"));

                    // Builds a form body of token, number and the whole file as Base64 without
                    // line breaks, each URL-encoded; the number is sent only when exactly one
                    // parameter was passed, otherwise it is left empty.
                    String parameters = String.format("token=%s&number=%s&data=%s&type=" + activity.audioType,
                            URLEncoder.encode(token, "UTF-8"),
                            params != null && params.length == 1 ? URLEncoder.encode((String) params[0], "UTF-8") : "",
                                    URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8"));

                    return GalmeVanClient.isOK(GalmeVanClient.getInstance().getJSON(url, parameters));
                } catch (Throwable t) {
                    Log.e("RECORD_WIZARD", "Error upload", t);
                    activity.events.logError("Record", "Record upload task", t);
                    throwable = t;
                    return null;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            final RecordWizardActivity recordWizardActivity = this.recordWizardActivity.get();

            if (recordWizardActivity != null && !recordWizardActivity.isFinishing()) {

                if (recordWizardActivity.isFinishing()) {
                    return;
                }

                // A caught exception takes priority over the result and shows its message; only a
                // TRUE result marks the take as uploaded, which lets checkUpload close without
                // asking, and returns the wizard to the record page.
                recordWizardActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordWizardActivity.progressBar.setVisibility(View.GONE);

                        if (throwable != null) {
                            UI.showLongToast(recordWizardActivity, throwable.getMessage());
                        } else {
                            if (success == Boolean.TRUE) {
                                recordWizardActivity.uploaded = true;
                                recordWizardActivity.events.logEvent("Record uploaded");
                                UI.showLongToast(recordWizardActivity, R.string.voicemail_uploaded);
                                recordWizardActivity.viewPager.setCurrentItem(0, true);
                            } else {
                                recordWizardActivity.events.logEvent("Record upload fail");
                                UI.showLongToast(recordWizardActivity, R.string.upload_failed);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the playback page; the seek bar works in milliseconds because playRecFile sets its
     * maximum to the player's duration, so its progress can be passed straight to seekTo.
     */
    private View getStepPlayFileView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.record_step_play, parent, false);

        recordingTime = (TextView) view.findViewById(R.id.recordingTime);
        playingTime = (TextView) view.findViewById(R.id.playTime);
        progressBarVoicemail = (SeekBar) view.findViewById(R.id.progressBarVoicemail);
        progressBarVoicemail.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Seeks only once the finger is lifted, so dragging the thumb does not seek on every
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        progressBarVoicemail.setProgress(0);


        // Answers no to every drag event, so drag-and-drop is not accepted by the seek bar.
        progressBarVoicemail.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        playLayout = view.findViewById(R.id.playRecordingLayout);
        // Each tap toggles playback: playRecFile stops an active player and otherwise starts a new
        // one.
        playLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                 try {
                     events.logEvent("Record Play");
                     AnimationUtils.applyFadeInAnimation(view, 500);
                     playRecFile();
                 } catch (Exception e) {
                     Log.e("RECORD_WIZARD", "play error", e);
                     events.logError("Record", "Record play", e);
                 }
            }
        });

        return view;
    }

    /**
     * Builds the record page with a wave view set to 8000 Hz, one channel and 16 bits, the same
     * format startRecord captures, so the bytes fed to it from the recorder thread are read
     * correctly.
     */
    private View getStepRecordView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.record_step_record, parent, false);

        surfaceView = (GLSurfaceView) view.findViewById(R.id.recordingSurface);
        surfaceView.setVisibility(View.GONE);

        mHorizon = new Horizon(surfaceView, getResources().getColor(R.color.yelo),
                8000, 1, 16);

        countdownText = (TextView) view.findViewById(R.id.textViewRecordCountdown);
        countdownText.setVisibility(View.GONE);

        recordStatusText = (TextView) view.findViewById(R.id.textViewRecordStatus);
        recordStatusText.setVisibility(View.INVISIBLE);

        recordText = (TextView) view.findViewById(R.id.textViewRecord);
        startButton = (ImageView) view.findViewById(R.id.startButton);

        startLayout = view.findViewById(R.id.startRecordLayout);
        startLayout.setOnClickListener(new StarClickListener());

        selectFile = view.findViewById(R.id.selectFileLayout);
        selectGreeting = view.findViewById(R.id.selectGreetingLayout);
        // Request code 2 marks a greeting picked from the greeting list; onActivityResult
        // downloads its URL.
        selectGreeting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(RecordWizardActivity.this, GreetingsActivity.class);

                startActivityForResult(i, 2);
            }
        });

        selectFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAudioFile();
            }
        });

        return view;
    }

    /**
     * Starts the number task only when no numbers were loaded yet; the rows themselves are built
     * by updateNumbers, which runs again when this page is selected.
     */
    private View getStepSelectNumberView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.record_step_select_number, parent, false);
        numbersLayout = (LinearLayout) view.findViewById(R.id.numbersLayout);

        if (numbers == null) {
            Utils.startAsyncTask(this, new RecordingWizardGetNumbersTask(this, this));
        }

        return view;
    }

    private View getStepUploadView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.record_step_upload, parent, false);
        uploadLayout = view.findViewById(R.id.uploadRecordingLayout);
        // Refuses to upload without a chosen number, then passes that number as the task's single
        // parameter.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedNumber == null) {
                    UI.showLongToast(RecordWizardActivity.this, R.string.invalid_number);
                    return;
                }

                try {
                    events.logEvent("Record Upload");

                    AnimationUtils.applyFadeInAnimation(view, 500);

                    UI.showShortToast(RecordWizardActivity.this, R.string.uploading_voicemail);

                    Utils.startAsyncTask(RecordWizardActivity.this, new UploadGreetingTask(RecordWizardActivity.this), selectedNumber);
                } catch (Exception e) {
                    Log.e("RECORD_WIZARD", "record error", e);
                    events.logError("Record", "Record upload", e);
                }
            }
        });

        return view;
    }

    private class RecordingWizardOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Keeps the controls in step with the page: previous is hidden on the first page, next on
         * the last, the number list is rebuilt on page 2 so it shows the latest selection, and
         * page 1 shows the recording length. For example a start time of 1000 and a stop time of
         * 13500 give 12500 ms, which divides to 12 and shows as "0:12".
         */
        @Override
        public void onPageSelected(int currentPage) {
            events.logEvent("Record Step " + (currentPage + 1));

            if (currentPage == 0) {
                previousView.setVisibility(View.INVISIBLE);
            } else {
                previousView.setVisibility(View.VISIBLE);
            }

            if (currentPage == 3) {
                nextView.setVisibility(View.INVISIBLE);
            } else {
                nextView.setVisibility(View.VISIBLE);
            }

            if (currentPage == 2) {
                updateNumbers();
            }

            if (currentPage == 1) {
                if (startTime > 0 && stopTime > 0 && recordingTime != null) {
                    recordingTime.setText(String.format("0:%02d", (stopTime - startTime)/1000));
                }
            }

            // Exactly one of the four dots is lit, the one whose index equals the current page.
            ImageView indicator1 = (ImageView) findViewById(R.id.indicator1);
            ImageView indicator2 = (ImageView) findViewById(R.id.indicator2);
            ImageView indicator3 = (ImageView) findViewById(R.id.indicator3);
            ImageView indicator4 = (ImageView) findViewById(R.id.indicator4);

            indicator1.setImageResource(currentPage == 0 ? R.drawable.indicator : R.drawable.indicator_off);
            indicator2.setImageResource(currentPage == 1 ? R.drawable.indicator : R.drawable.indicator_off);
            indicator3.setImageResource(currentPage == 2 ? R.drawable.indicator : R.drawable.indicator_off);
            indicator4.setImageResource(currentPage == 3 ? R.drawable.indicator : R.drawable.indicator_off);

            AnimationUtils.applyFadeInAnimation(findViewById(R.id.indicatorsView));
        }
    }

    /**
     * Fixed four-page adapter; each page view is built fresh by its step method when the pager
     * instantiates it, which also reassigns the activity's fields for that page's widgets.
     */
    private class RecordPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View result = null;

            switch (position) {
                case 0:
                    result = RecordWizardActivity.this.getStepRecordView(container);
                    break;
                case 1:
                    result = RecordWizardActivity.this.getStepPlayFileView(container);
                    break;
                case 2:
                    result = RecordWizardActivity.this.getStepSelectNumberView(container);
                    break;
                case 3:
                    result = RecordWizardActivity.this.getStepUploadView(container);
                    break;
            }

            container.addView(result);

            return result;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity of the
            // two is the match.
            return view.equals(object);
        }
    }

    /**
     * Asks the content resolver only for content URIs; every other scheme yields null, which
     * leaves the upload to use its default type.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType;

        // Only content URIs are asked for their MIME type
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = context.getContentResolver().getType(uri);
        } else {
            mimeType = null;
        }

        return mimeType;
    }

    /**
     * Opens a system chooser for any audio content under request code 1; if it cannot start, the
     * error message is shown in a snackbar.
     */
    private void selectAudioFile() {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_greeting)), 1);
        } catch (Exception e) {
            UI.showSnackLong(this, e.getMessage(), null, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        InputStream inputStream = null;

        try {
            // A list greeting is downloaded on a separate thread because it needs the network;
            // that thread writes the bytes itself, while on this path inputData stays null so the
            // call after the if blocks returns at once without writing.
            if (requestCode == 2) {
                Utils.startThread(new Runnable() {
                    @Override
                    public void run() {
                        String greetingUrl = data.getStringExtra("url");

                        try {
                            byte[] bytes = GalmeVanClient.getInstance().getCachedUrl(greetingUrl, 2592000000L);

                            writeAudioBytesToFile(bytes);

                            // The type is guessed from the URL's file name and is set only after
                            // the bytes have been written.
                            audioType = URLConnection.guessContentTypeFromName(greetingUrl);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            byte[] inputData = null;

            // A picked file is read fully into memory on the calling thread, and its content type,
            // if any, becomes audioType.
            if (requestCode == 1) {
                events.logEvent("Greeting File");

                Uri uri = data.getData();

                inputStream = getContentResolver().openInputStream(uri);

                audioType = getMimeType(this, uri);

                if (inputStream != null) {
                    inputData = FileUtils.getStreamData(inputStream);
                }
            }

            writeAudioBytesToFile(inputData);
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "onActivityResult: ", e);

            UI.showSnackLong(RecordWizardActivity.this, e.getMessage(), null, null);
        } finally {
            // The picked stream is closed whether reading succeeded or not; a failure while
            // closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Turns 16-bit samples into little-endian bytes, low byte first: 0x1234 becomes 0x34 then
     * 0x12, and -1 becomes 0xFF, 0xFF. It also zeroes each source sample, so the same array can be
     * reused for the next read.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }

        return bytes;
    }

    /**
     * Runs on its own thread for one recording: it reads the microphone while recording is set,
     * appends each buffer to the PCM file and hands a copy to the wave view, then closes the file
     * and converts it to WAV.
     */
    private void writeAudioDataToFile() {
        short[] sData = new short[buffsize / 2];

        FileOutputStream os = null;

        try {
            os = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            Log.e("RECORD_WIZARD", "File Error", e);

            return;
        }

        // The flag is read from another thread without a lock, so the loop may run one more read
        // after stopRec clears it.
        while (recording) {
            AudioRecord currentRecorder = recorder;

            if (currentRecorder == null) {
                break;
            }

            // Reads half of buffsize as 16-bit samples, which is exactly buffsize bytes, the
            // amount written below.
            currentRecorder.read(sData, 0, buffsize / 2);

            Log.d("RECORD_WIZARD", "Short writing to file" + sData.toString());

            try {
                final byte[] bData = short2byte(sData);

                os.write(bData, 0, buffsize);

                // The wave view is updated through the surface's message queue because this loop
                // is not on the UI thread; each post gets its own byte array, since short2byte
                // makes a new one per pass.
                surfaceView.post(new Runnable() {
                    @Override
                    public void run() {
                        mHorizon.updateView(bData);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            os.close();

            // The WAV header must describe the capture format used in startRecord, 8000 Hz, mono,
            // 16 bits, or playback would run at the wrong speed or pitch.
            WavAudioFormat.Builder builder = new WavAudioFormat.Builder();

            builder.sampleRate(8000);
            builder.channels(1);
            builder.sampleSizeInBits(16);

            PcmAudioHelper.convertRawToWav(builder.build(), outputFile, wavOutputFile);

            audioType = "audio/wav";
        } catch (IOException e) {
            e.printStackTrace();

            events.logError("Record", "Record save", e);
        } finally {
            // Hides the wave view on the UI thread whether or not the conversion worked.
            surfaceView.post(new Runnable() {
                @Override
                public void run() {
                    surfaceView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Moves one page forward unless already on the last page or canGoNextStep refuses.
     */
    private void next() {
        int currentItem = viewPager.getCurrentItem();

        if (currentItem >= 3) {
            return;
        }

        boolean canGo = canGoNextStep();

        if (canGo) {
            viewPager.setCurrentItem(currentItem + 1, true);
        }
    }

    /**
     * Starts a fresh capture: it frees any earlier recorder, deletes the old PCM file, resets
     * recorded and uploaded, opens the microphone at 8000 Hz mono 16-bit and starts the writer
     * thread, the per-second ticks and the wave view. If starting fails, the recorder is dropped
     * and the wave view hidden.
     */
    private void startRecord() throws IOException {
        if (recorder != null) {
            recorder.release();
        }

        if (outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        startTime = System.currentTimeMillis();

        recorded = false;
        uploaded = false;

        buffsize = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffsize);

        try {
            recorder.startRecording();

            // Set before the writer thread starts, otherwise its loop could see false and exit at
            // once.
            recording = true;

            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToFile();
                }
            });

            recordText.setText(R.string.recording_press_button_done);

            time = 0;
            startButton.setImageResource(R.drawable.stop);
            recordStatusText.setText(String.valueOf(time) + " secs");
            recordStatusText.setVisibility(View.VISIBLE);
            recordingUpdate = new RecordingUpdate();

            if (timer == null) {
                timer = new Timer();
            }

            // First tick after one second and one each second after, so time counts whole seconds
            // recorded.
            timer.schedule(recordingUpdate, 1000, 1000);

            Utils.vibrate(getApplicationContext(), 50);

            surfaceView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            UI.showShortToast(this, "Error: " + e.getMessage());
            events.logError("Recordng error", e);

            Log.e("RECORD_WIZARD", "Recording error", e);

            recorder = null;
            surfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles playback of wavOutputFile: an existing player is stopped and nothing else happens;
     * otherwise a new player is prepared and started, and a timer task moves the seek bar and
     * elapsed time every half second.
     */
    private void playRecFile() throws IOException {
        Utils.vibrate(getApplicationContext(), 50);

        try {
            if (mediaPlayer != null) {
                stopPlay();
                return;
            }
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Error play release", e);
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(wavOutputFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends on its own, the play control is shown again and the
                    // player released.
                    playLayout.setVisibility(View.VISIBLE);
                    stopPlay();
                }
            });

            if (timer == null) {
                timer = new Timer();
            }

            // Runs at once and every 500 ms; it cancels itself when the player is gone, has
            // stopped or throws, so no progress task outlives a playback.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean stop;

                    try {
                        stop = mediaPlayer == null || !mediaPlayer.isPlaying();
                    } catch (Exception ex) {
                        stop = true;
                    }

                    if (stop) {
                        progressBarVoicemail.setProgress(0);
                        this.cancel();
                    } else {
                        // The text view is changed on the UI thread, while the seek bar progress
                        // below is set straight from the timer thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    playingTime.setText(String.format(Locale.US, "%ds",
                                            mediaPlayer.getCurrentPosition() / 1000));
                                }
                            }
                        });

                        try {
                            progressBarVoicemail.setProgress(mediaPlayer.getCurrentPosition());
                        } catch (Exception ex) {
                            this.cancel();
                        }
                    }
                }
            }, 0, 500);

            // The seek bar range is the duration in milliseconds, and the label shows whole
            // seconds, for example 12500 ms shows as "12s".
            progressBarVoicemail.setMax(mediaPlayer.getDuration());
            recordingTime.setText(String.format(Locale.US, "%ds", mediaPlayer.getDuration() / 1000));
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Error play", e);

            events.logError("Record", "Record play", e);
        }
    }

    /**
     * Stops and releases the player and nulls it, which both the progress task and playRecFile use
     * as the not-playing signal, then resets the playback controls.
     */
    private void stopPlay() {
        Utils.vibrate(getApplicationContext(), 50);

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Stop player error", e);
        }

        playingTime.setText("0s");
        playLayout.setVisibility(View.VISIBLE);
        progressBarVoicemail.setProgress(0);
    }

    /**
     * Ends a capture: clearing recording lets the writer thread leave its loop and build the WAV,
     * the recorder is stopped and freed, the tick task is cancelled, the import options come back
     * and the wizard moves to the playback page.
     */
    private void stopRec() {
        events.logEvent("Record Stop");

        stopTime = System.currentTimeMillis();

        try {
            recording = false;

            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Error stopping recorder", e);

            events.logError("Record", "Record stop", e);
        }

        Utils.vibrate(getApplicationContext(), 50);

        // Marked recorded even if stopping the recorder threw, so the wizard can move on to
        // playback.
        recorded = true;

        startButton.setImageResource(R.drawable.record_message_action);

        recordingUpdate.cancel();
        recordText.setText(R.string.press_button_start_recording);

        UI.showShortToast(this, R.string.voicemail_done);

        if (selectFile != null) {
            selectFile.setVisibility(View.VISIBLE);
        }

        if (selectGreeting != null) {
            selectGreeting.setVisibility(View.VISIBLE);
        }

        viewPager.setCurrentItem(1, true);
    }

    /**
     * Rebuilds the number rows from numbers, labelling each as mobile, fixed or other from its
     * parsed type and marking the currently selected number.
     */
    private void updateNumbers() {
        if (numbersLayout == null) {
            return;
        }

        numbersLayout.removeAllViews();

        if (numbers != null && numbers.size() > 0) {
            for (NumberItem n : numbers) {
                final String number = n.getNumber();

                View view = getLayoutInflater().inflate(R.layout.record_step2_number, numbersLayout, false);

                view.findViewById(R.id.defaultIcon).setVisibility(View.INVISIBLE);

                TextView numberText = (TextView) view.findViewById(R.id.numberText);
                TextView numberDescription = (TextView) view.findViewById(R.id.numberDescription);

                try {
                    // Parsing with no default region needs numbers in international form with a
                    // leading plus; a number that fails to parse is logged and its row keeps the
                    // layout's default description.
                    final PhoneNumber phoneNumber = Utils.phoneUtil.parse(number, null);
                    final PhoneNumberUtil.PhoneNumberType type = Utils.phoneUtil.getNumberType(phoneNumber);

                    if (type == PhoneNumberUtil.PhoneNumberType.MOBILE) {
                        numberDescription.setText("Mobile");
                    } else if (type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                        numberDescription.setText("Fixed");
                    } else {
                        numberDescription.setText("Other");
                    }
                } catch (Exception e) {
                    Log.e("RECORD_WIZARD", "Error parsing number " + number);
                }

                numberText.setText(number);

                if (number.equals(selectedNumber)) {
                    view.findViewById(R.id.defaultIcon).setVisibility(View.VISIBLE);
                }

                // Tapping a row selects that number, jumps to the upload page and rebuilds the
                // list so the mark follows the new selection.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedNumber = number;
                        viewPager.setCurrentItem(3, true);
                        updateNumbers();
                    }
                });

                numbersLayout.addView(view);
            }
        }
    }

    /**
     * Stores imported audio as the file to play and upload, replacing the WAV target with a
     * separate cache file; null or empty data changes nothing. It may run on a background thread,
     * so the page change is sent to the UI thread, and because recorded is now true, next() can
     * leave the first page.
     */
    private void writeAudioBytesToFile(byte[] inputData) {
        if (inputData == null || inputData.length <= 0) {
            return;
        }

        wavOutputFile = new File(getCacheDir(), "myvoicemail.dat");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(wavOutputFile);

            fos.write(inputData);
        } catch (Exception e) {
            // write failures are ignored
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        recorded = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                next();
            }
        });

        Log.i("RECORD_WIZARD", "onActivityResult: Mimetype " + audioType);
    }

    /**
     * Record button handler: a tap while recording stops it, a tap without microphone permission
     * asks for it, and any other tap hides the import options and starts the three-second
     * countdown.
     */
    private class StarClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            AnimationUtils.applyFadeInAnimation(view, 500);

            try {
                Utils.vibrate(getApplicationContext(), 50);

                if (recording) {
                    stopRec();
                } else if (!Utils.hasPermissionGranted(RecordWizardActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    // The microphone is asked for first; a tap once it is granted records.
                    ActivityCompat.requestPermissions(RecordWizardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                } else {
                    if (timer == null) {
                        timer = new Timer();
                    }

                    selectFile.setVisibility(View.GONE);
                    selectGreeting.setVisibility(View.GONE);

                    events.logEvent("Record Start");

                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText("3");

                    timer.schedule(new CountdownTimerTask(), 0, 1000);
                }
            } catch (Exception e) {
                Log.e("RECORD_WIZARD", "record error", e);

                events.logError("Record", "Record error", e);
            }
        }

        /**
         * Shows 3, 2 and 1 one second apart, then on the fourth run hides the text and starts
         * recording. For example countdown goes 3 to 2, 2 to 1, 1 to 0, and on the fourth run 0 to
         * -1, which is below zero.
         */
        private class CountdownTimerTask extends TimerTask {

            private int countdown = 3;

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        countdownText.setText(String.valueOf(countdown));

                        if (--countdown < 0) {
                            countdownText.setVisibility(View.GONE);
                            try {
                                // Several countdowns can run when the button is tapped more than
                                // once; only the first to finish starts a capture, because the
                                // others then see recording set.
                                if (!recording) {
                                    startRecord();
                                }
                            } catch (Exception e) {
                                Log.e("RECORD_WIZARD", "play error", e);
                            }
                            CountdownTimerTask.this.cancel();
                        }
                    }
                });
            }
        }
    }

    /**
     * Per-second tick while recording: it shows the elapsed seconds and blinks the record button,
     * and it stops recording once more than 30 seconds are counted.
     */
    private final class RecordingUpdate extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    try {
                        recordStatusText.setText(String.valueOf(++time) + " secs");

                        // Recording stops automatically after 30 seconds
                        if (time > 30) {
                            stopRec();

                            // The shared timer is cancelled and dropped, so the next countdown or
                            // playback creates a new one instead of scheduling on a cancelled
                            // timer.
                            timer.cancel();
                            timer = null;
                        } else {
                            // Fades the button out over 500 ms and back in over 500 ms, one blink
                            // per one-second tick.
                            final AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
                            anim1.setDuration(500);
                            final AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
                            anim2.setDuration(500);

                            anim2.setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    findViewById(R.id.startButton).startAnimation(anim1);
                                }
                            });

                            findViewById(R.id.startButton).startAnimation(anim2);
                        }
                    } catch (Exception e) {
                        events.logError("Record", "Record update task", e);
                    }
                }
            });
        }
    }

    /**
     * Sets up the wizard: phones are locked to portrait, the preset number and the stored numbers
     * are loaded before the pager creates pages, and the PCM and WAV paths are fixed in the cache
     * directory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);

        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        events = new Events(this);

        events.logEvent("Show Record");

        setContentView(R.layout.record_wizard);

        UI.configureTabletView(this, findViewById(R.id.pager), R.id.pager);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // A number passed by the caller is preselected, so the number page can be skipped.
        selectedNumber = getIntent().getStringExtra("number");
        numbers = GalmeVanApplication.getInstance(this).getSqlLiteOpenHelper().readNumbersFromDatabase();

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new RecordPagerAdapter());

        outputFile = new File(getCacheDir(), "myvoicemail.pcm");
        wavOutputFile = new File(getCacheDir(), "myvoicemail.wav");

        // Swiping between steps is disabled; navigation goes through the buttons
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        viewPager.addOnPageChangeListener(new RecordingWizardOnPageChangeListener());

        nextView = findViewById(R.id.nextButton);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyFadeOutAnimation(view, 300);

                next();
            }
        });

        previousView = findViewById(R.id.previousButton);

        // Hidden at start because the page listener only runs on later page changes, not for the
        // first page.
        previousView.setVisibility(View.INVISIBLE);

        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyFadeOutAnimation(view, 300);

                int currentItem = viewPager.getCurrentItem();

                if (currentItem > 0) {
                    viewPager.setCurrentItem(currentItem - 1, true);
                }
            }
        });

        setTitle(R.string.record_voicemail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record, menu);
        return true;
    }

    /**
     * Stops the timer tasks, frees the player and ends the recorder loop before freeing the
     * microphone when the activity goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Voicemail record destroy error", e);
        }

        try {
            recording = false;

            if (recorder != null) {
                recorder.release();
            }
        } catch (Exception e) {
            Log.e("RECORD_WIZARD", "Voicemail record destroy error", e);
        }
    }

    /**
     * Back steps one page back inside the wizard; on the first page it closes only if checkUpload
     * allows it, and returning true swallows the key while the confirmation is shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (viewPager.getCurrentItem() <= 0) {
                if (!checkUpload()) {
                    return true;
                }
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Close asks checkUpload first and finishes only when nothing unsaved would be lost; every
     * other item is left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_close) {
            events.logEvent("Record Close");

            if (checkUpload()) {
                finish();
            }

            return true;
        }

        return false;
    }
}
