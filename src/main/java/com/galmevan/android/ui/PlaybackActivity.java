/*
 * Shows one voice recording (a call, greeting or voicemail) taken from the launching intent, with
 * its contact details, and plays it. onCreate reads the "item" extra, fills the views and wires
 * the buttons. The first press of play runs startPlayer, which launches a MediaPlayerStarter
 * thread that fetches the recording bytes, writes them to a temp file, prepares a MediaPlayer and
 * only then stores it in mPlayer. Later presses toggle pause and resume on that player, while a
 * Timer runs RecordingCheckerTask every second to move the seek bar. stopPlayer releases the
 * player and timer; mPlayer, timer and startingPlayer are shared by the UI, worker and timer
 * threads.
 */
package com.galmevan.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.VoiceItem;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Cache;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.voicemail.VoicemailManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackActivity extends AppCompatActivity {
	/**
	 * Medium date with short time in the default locale; it is used only from onCreate on the UI
	 * thread.
	 */
	private static final DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	protected VoiceItem item;
	protected TextView textDate;
	protected TextView textName;
	protected TextView textComments;
	private ImageView imageType;
    private View imageContactLayout;
	protected ProgressBar progressBar;
	private SeekBar mediaProgressBar;
	private TextView textDuration;
	private ImageView playButton;
	private ImageView speakersButton;
	private MediaPlayer mPlayer;
	private Timer timer = null;
	private ImageView contactImage;
	private ImageView fullContactImage;
	private TextView contactInitials;
	/**
	 * The most recently scheduled checker; an older checker compares itself with this field and
	 * cancels itself once it has been replaced.
	 */
	private MediaPlayerStarter.RecordingCheckerTask currentRecordingCheckerTask;
	/**
	 * Stays true while a worker prepares a player; mPlayer is still null during that time, so this
	 * flag is what blocks a second concurrent start.
	 */
	private final AtomicBoolean startingPlayer = new AtomicBoolean(false);
	private Animation contactImageAnimation;
	protected Events events;

	/**
	 * Logs the event by item type, then opens a chooser for ACTION_SEND with the item's recording
	 * value as the text extra.
	 */
	private void share() {
		if ("call".equals(item.getType())) {
			events.logEvent("Play Share Call");
		} else
			events.logEvent("Play Share Voicemail");
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("audio/mp3");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getRecording());
		startActivity(Intent.createChooser(sharingIntent, "Share with..."));
	}

	/**
	 * Can run on the UI thread, the timer thread or from the completion listener, so the view
	 * updates are posted with runOnUiThread. Setting mPlayer to null makes the next startPlayer
	 * build a fresh player and makes a running checker stop itself.
	 */
	private void stopPlayer() {
		try {
			imageContactLayout.setAnimation(null);
			events.logEvent("Playback stop");
			if (timer != null) {
				// A cancelled Timer cannot be rescheduled; each starter run creates a new Timer.
				timer.purge();
				timer.cancel();
			}
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.play_list));
				}
			});
		} catch (Exception e) {
			events.logError("Call Recording Stop Error", e.getClass().getName(), e);
			Log.e("PlaybackActivity", "Call Recording stop player error", e);
			// If stop or release throws, for example in an illegal player state, the reference is
			// still dropped so that a later press can start over.
			mPlayer = null;
		}
	}

	/**
	 * Refreshes the speakers button from the AudioManager speakerphone state after the speaker
	 * button toggles it.
	 */
	private void updateSoundButton() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.isSpeakerphoneOn())
			speakersButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.speakers_list));
		else
			speakersButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.speakers_list));
	}

	@Override
	public void onBackPressed() {
		// While audio is playing, the first back press only stops playback; the next press
		// finishes the activity.
		if (mPlayer != null && mPlayer.isPlaying()) {
			stopPlayer();
		} else finish();

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);
		// The light status and navigation bar flags are applied only on API 26 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}
		events = new Events(this);
		// Phones are locked to portrait; tablets keep rotation.
		if (!Utils.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// requestWindowFeature must come before setContentView, which is called inside the try
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		events.logEvent("Show Playback");
		try {
			setContentView(R.layout.playback);
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			UI.applyActionBar(getSupportActionBar(), true, false, R.drawable.ic_action_back, R.color.transparent);
			imageType = (ImageView) findViewById(R.id.imageType);
            imageContactLayout = findViewById(R.id.imageContactLayout);
            // A wobble that repeats forever, reversing each cycle. It starts on imageContactLayout
            // when playback starts or resumes, and is cleared on pause, stop or end.
            contactImageAnimation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
            contactImageAnimation.setRepeatCount(Animation.INFINITE);
            contactImageAnimation.setRepeatMode(Animation.REVERSE);
            contactImage = (ImageView) findViewById(R.id.imageContact);
            // Takes the shared-element transition name from the caller; setTransitionName exists
            // only from Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getIntent().getStringExtra("contact_transition") != null) {
                contactImage.setTransitionName(getIntent().getStringExtra("contact_transition"));
            }
            contactImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaybackActivity.this, ContactCallLogActivity.class);
                    intent.putExtra("address", item.getAddress());
                    AnimationUtils.openActivityFromView(PlaybackActivity.this, v, "userImage", intent);
                }
            });
			fullContactImage = (ImageView) findViewById(R.id.imageContactFull);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			mediaProgressBar = (SeekBar) findViewById(R.id.mediaProgressBar);
			playButton = (ImageView) findViewById(R.id.buttonPlay);
			speakersButton = (ImageView) findViewById(R.id.buttonSound);
			contactInitials = (TextView) findViewById(R.id.contactInitials);
			textComments = (TextView) findViewById(R.id.textComments);
			textDate = (TextView) findViewById(R.id.itemTitleText);
			textDuration = (TextView) findViewById(R.id.textDuration);
			textName = (TextView) findViewById(R.id.textName);
			final TextView textNumber = (TextView) findViewById(R.id.textNumber);
			final String comments = getIntent().getStringExtra("comments");
			if (comments != null && comments.length() > 0) {
				textComments.setText(comments);
			} else textComments.setVisibility(View.GONE);
			// Without an item or a recording there is nothing to play, so the activity finishes
			// before any listener is wired.
			item = (VoiceItem) getIntent().getSerializableExtra("item");
			if (item == null || item.getRecording() == null) {
				finish();
				return;
			}
			// "call" and "greeting" are handled directly; any other type is cast to VoicemailItem.
			// A failed cast is caught by the Throwable handler at the end, which shows a toast and
			// finishes.
			if ("call".equals(item.getType())) {
				setTypeImage(R.drawable.calls_list);
			} else if ("greeting".equals(item.getType())) {
				setTypeImage(R.drawable.microphone_list);
				textName.setText(Utils.getPrettyNumber(item.getAddress(), null));
				textNumber.setVisibility(View.GONE);
			} else {
				VoicemailItem voicemailItem = (VoicemailItem) item;
				if (voicemailItem.getText() != null && voicemailItem.getText().length() > 0) {
					TextView textMessage = (TextView) findViewById(R.id.textMessage);
					textMessage.setVisibility(View.VISIBLE);
					textMessage.setText(voicemailItem.getText());
				}
				setTypeImage(R.drawable.voicemail_list);
			}
			if (item.getDate() != null) {
				// new Date(long) reads the value as epoch milliseconds.
				textDate.setText(df.format(new Date(item.getDate())));
			} else {
				textDate.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.GONE);

			// A greeting already shows its own number; other types load the contact name and
			// number in the background.
			if (!("greeting".equals(item.getType()))) {
				Utils.startAsyncTask(this, new LoadCallContactDetails(this, textName, textNumber, item));
			}

			// Duration here is in seconds: 125 gives "2:05" and a seek bar maximum of 125000 ms.
			// The worker later replaces both with the player's own duration.
			if (item.getDuration() != null) {
				textDuration.setText(String.format(Locale.US, "%d:%02d", item.getDuration() / 60, item.getDuration()
						% 60));
				mediaProgressBar.setMax(item.getDuration() * 1000);
			}
			mediaProgressBar.setOnSeekBarChangeListener(
				    new SeekBar.OnSeekBarChangeListener() {
					    @Override
					    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek. Position 0 is always accepted; other positions
                            // need a player that reports a positive duration. Calling start after
                            // seekTo means a drag also resumes a paused recording.
                            if (fromUser && mPlayer != null && (progress == 0 || mPlayer.getDuration() > 0)) {
                                Log.d("PlaybackActivity", "Seek to pos " + progress);
                                mPlayer.seekTo(progress);
                                mPlayer.start();
                            }
					    }

					    @Override
					    public void onStartTrackingTouch(SeekBar seekBar) {
					    }

					    @Override
					    public void onStopTrackingTouch(SeekBar seekBar) {
					    }
				    }
				);
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					events.logEvent("Play Recording");
					AnimationUtils.applyFadeInAnimation(v);
					startPlayer();
				}
			});
			speakersButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtils.applyFadeInAnimation(v);
					// The speakerphone is toggled only while audio is playing, and it flips the
					// system-wide AudioManager setting.
					if (mPlayer != null && mPlayer.isPlaying()) {
						final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
						events.logEvent("Play Speaker", "On", !audioManager.isSpeakerphoneOn());
						updateSoundButton();
					}
				}
			});
			findViewById(R.id.shareActionButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtils.applyFadeInAnimation(v);
					share();
				}
			});
			findViewById(R.id.phoneActionButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtils.applyFadeInAnimation(v);
					events.logEvent("Play Call Number");
					UI.openPhone(PlaybackActivity.this, item.getAddress());
				}
			});
			findViewById(R.id.callUserActionButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					events.logEvent("Play Call User");
					AnimationUtils.applyFadeInAnimation(v);
					Utils.callPhonnix(PlaybackActivity.this, item.getAddress());
				}
			});
			findViewById(R.id.callNumberActionButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationUtils.applyFadeInAnimation(v);
					Utils.callNumber(PlaybackActivity.this, item.getAddress());
				}
			});

			final ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);
			// A small probe decides the layout. When the contact has a photo, a 150dp version
			// fills the avatar and a blurred copy of the small one fills the background; otherwise
			// a generic background and the initials are shown.
			final Bitmap image = contactsManager.getContactBitmap(this, item.getAddress(), false, false, 0);
			if (image != null) {
				final Bitmap biggerImage = contactsManager.getContactBitmap(this, item.getAddress(), true, true, Image.convertDiptoPix(this,
						150));
				contactImage.setImageBitmap(biggerImage);
				fullContactImage.setImageBitmap(Image.Blur.fastblur(this, image, 5));
				fullContactImage.setVisibility(View.VISIBLE);
				contactInitials.setVisibility(View.GONE);
			} else {
				fullContactImage.setVisibility(View.VISIBLE);
				fullContactImage.setImageBitmap(Image.getBackGroundImage(this));
				contactImage.setVisibility(View.VISIBLE);
				contactInitials.setVisibility(View.VISIBLE);
				contactInitials.setText(UI.getInitials(this, item.getAddress()));
			}

			mediaProgressBar.setProgress(0);
			// MULTIPLY tints the seek bar's progress drawable with the app colour.
			mediaProgressBar.getProgressDrawable().setColorFilter(
					new PorterDuffColorFilter(getResources().getColor(R.color.yelo), PorterDuff.Mode.MULTIPLY));
			mediaProgressBar.setThumb(getResources().getDrawable(R.drawable.indicator));
			// The "play" extra starts playback automatically, once every view and listener is
			// ready.
			if (getIntent().getBooleanExtra("play", false))
				startPlayer();
			AnimationUtils.applyFadeInAnimation(findViewById(R.id.playbackDetailsLayout), 1000);
		} catch (final Throwable t) {
			UI.showLongToast(this, t.getMessage());
			events.logError("Playback error", t);
			Log.e("PlaybackActivity", "Playback error", t);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player and cancels the timer so neither outlives the activity.
		stopPlayer();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_close:
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mPlayer != null && mPlayer.isPlaying()) {
				playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.play_list));
				mPlayer.pause();
			}
		} catch (Exception e) {
			Log.e("PlaybackActivity", "Error on pause", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnimationUtils.applyFadeInAnimation(findViewById(R.id.playbackButtons), 1000);
		AnimationUtils.applyFadeInAndRotateAnimation(findViewById(R.id.floatingMenuButton), 1000);
		AnimationUtils.applyFadeInAnimation(contactImage, 500);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setTypeImage(final int resource) {
		// Loads the type icon through Cache instead of decoding the resource each time.
		imageType.setImageBitmap(Cache.getImageResourceFromCache(this, resource));
	}

	/**
	 * Three cases: with no player, create one unless a start is already running; while playing,
	 * pause; while paused, resume. Without a network it shows a snackbar whose retry calls this
	 * whole method again.
	 */
	protected void startPlayer() {
		if (!Utils.isNetworkAvailable(this)) {
			UI.showSnackLong(getWindow().getDecorView().findViewById(android.R.id.content),
					getString(R.string.no_internet), getString(R.string.retry), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startPlayer();
						}
					});
			return;
		}
		AnimationUtils.applyFadeInAnimation(playButton);
		if (mPlayer == null) {
			// Guards against a second start while one is in progress; the flag is cleared once the
			// worker thread has a prepared player or has failed.
			if (startingPlayer.get()) {
				Log.w("PlaybackActivity", "Still starting media player");
				return;
			}
			// Set before the thread starts, so a second tap in the meantime returns at the check
			// above.
			startingPlayer.set(true);
			try {
				events.logEvent("Call Recording start");
				progressBar.setVisibility(View.VISIBLE);
				UI.showShortToast(this, R.string.loading);
				// Each fresh player creation for a voicemail also sends a read request in
				// parallel.
				Utils.startThread(new MediaPlayerStarter());
				if ("voicemail".equals(item.getType()))
					Utils.startAsyncTask(this, new ReadVoicemailTask(this, (VoicemailItem) item));
			} catch (final Exception e) {
				events.logError("Call Recording Start Error", e.getClass().getName(), e);
				Log.e("Call Log", "Call Recording start player error", e);
				// Clears the flag when the launch itself fails, so a later press can try again.
				startingPlayer.set(false);
			}
		} else if (mPlayer.isPlaying()) {
			playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.play_list));
			mPlayer.pause();
			imageContactLayout.setAnimation(null);
		} else {
			playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.stop_list));
			imageContactLayout.startAnimation(contactImageAnimation);
			mPlayer.start();
		}
	}

	@SuppressWarnings("WeakerAccess")
	private static class ReadVoicemailTask extends AsyncTask<Void, Void, Boolean> {
		private final VoicemailItem voicemail;
		private WeakReference<PlaybackActivity> playbackActivity;

		public ReadVoicemailTask(PlaybackActivity playbackActivity, VoicemailItem voicemail) {
			this.voicemail = voicemail;
			this.playbackActivity = new WeakReference<PlaybackActivity>(playbackActivity);
		}

		@Override
		protected Boolean doInBackground(final Void... arg0) {
			final PlaybackActivity playbackActivity = this.playbackActivity.get();
			if (playbackActivity == null)
				return null;
			return VoicemailManagerFactory.getVoicemailManager(playbackActivity.getApplicationContext()).readVoicemail(
					voicemail.getYeloId());
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			final PlaybackActivity playbackActivity = this.playbackActivity.get();
			if (playbackActivity != null)
				playbackActivity.events.logEvent("Read Voicemail");
			if (Boolean.TRUE.equals(result)) {
				voicemail.setRead(true);
			}
		}
	}

	/**
	 * Runs off the main thread because the fetch and prepare() both block. It is launched only by
	 * startPlayer while startingPlayer is set.
	 */
	private final class MediaPlayerStarter implements Runnable {
		@Override
		public void run() {
			try {
				final MediaPlayer player = new MediaPlayer();
				// Plays on the voice-call stream; a stream type must be set before prepare.
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				final byte[] bytes = GalmeVanClient.getInstance().getCachedUrl(item.getRecording(),
						"greeting".equals(item.getType()) ? 0 : 360l * 24 * 60 * 60 * 1000);
				// The bytes are written to a temp file in the app cache directory; deleteOnExit
				// removes it only when the VM exits.
				final File temp = File.createTempFile("yelo_play", "mp3", getCacheDir());
				temp.deleteOnExit();
				final FileOutputStream stream = new FileOutputStream(temp);
				stream.write(bytes);
				stream.close();
				player.setDataSource(PlaybackActivity.this, Uri.parse(temp.toURI().toString()));
				player.prepare();
				// Published only after prepare succeeds, so the other threads never see an
				// unprepared player.
				mPlayer = player;
			} catch (Exception e) {
				mPlayer = null;
				Log.e("PlaybackActivity", "Media player error", e);
				events.logError("Playback Create", e);
			}
			// Cleared on success and on failure alike, once mPlayer holds its final value for this
			// run.
			startingPlayer.set(false);
			if (mPlayer == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UI.showShortToast(PlaybackActivity.this, R.string.unable_to_play_recording);
						progressBar.setVisibility(View.GONE);
					}
				});
				return;
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener for it.
			mPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(final MediaPlayer mp, final int what, final int extra) {
					events.logEvent("Playback onError", "what", what, "extra", extra);
					UI.showLongToast(PlaybackActivity.this, R.string.recording_play_error);
					return true;
				}
			});
			try {
				// Starts on the worker thread, then posts the view updates to the UI thread.
				mPlayer.start();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Duration here is in milliseconds: 125400 gives 125400/60000 = 2 and
							// 125400/1000%60 = 5, shown as "2:05".
							if (mPlayer.getDuration() > 0) {
								mediaProgressBar.setMax(mPlayer.getDuration());
								textDuration.setText(String.format(Locale.US, "%d:%02d", mPlayer.getDuration() / 60000,
										mPlayer.getDuration() / 1000 % 60));
								textDuration.setVisibility(View.VISIBLE);
							}
							playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.stop_list));
							progressBar.setVisibility(View.GONE);
							mediaProgressBar.setProgress(0);
                            imageContactLayout.startAnimation(contactImageAnimation);
							AnimationUtils.applyFadeInAnimation(mediaProgressBar, 500);
							// The completion listener is attached inside this posted runnable,
							// after the player has started.
							mPlayer.setOnCompletionListener(new RecordingCompleted());
						} catch (Exception e) {
							stopPlayer();
							Log.e("PlaybackActivity", "Playback UI update", e);
							events.logError("Playback UI Update", e);
						}
					}
				});
			} catch (Exception e) {
				Log.w("PlaybackActivity", "Playback Start Error", e);
				stopPlayer();
				return;
			}
			// Storing the new task first makes any older checker cancel itself on its next tick.
			// The first tick comes after one second, then one every second.
			currentRecordingCheckerTask = new RecordingCheckerTask();
			timer = new Timer();
			timer.schedule(currentRecordingCheckerTask, 1000, 1000);
		}

		// Polls the player every second to move the seek bar and reset the UI at the end
		final class RecordingCheckerTask extends TimerTask {
			private int lastPos = 0;

			@Override
			public void run() {
				try {
					// Stops polling once the activity is finishing.
					if (isFinishing()) {
						cancel();
						return;
					}
					if (this != currentRecordingCheckerTask) {
						cancel();
						return;
					}
					// stopPlayer or a failure has dropped the player, so the play icon is restored
					// and this task ends. The extra stopPlayer call copes with a null player.
					if (mPlayer == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								playButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.play_list));
							}
						});
						cancel();
						stopPlayer();
						return;
					}
					final int current = mPlayer.getCurrentPosition();
					lastPos = current;
					// While playing, it pushes the position in milliseconds to the seek bar.
					if (mPlayer.isPlaying()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mediaProgressBar.setProgress(current);
							}
						});
					} else {
						final int duration = mPlayer.getDuration();
						// A stopped player within 50 ms of its end counts as finished. For
						// example, duration 60000 and position 59960 leave 40, so the animation
						// clears, the play icon returns and the bar resets to 0.
						if (duration > 0 && (duration - current) <= 50) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
                                    imageContactLayout.setAnimation(null);
									playButton.setImageBitmap(Image.getResourceBitmap(getResources(),
											R.drawable.play_list));
								}
							});
							mediaProgressBar.setProgress(0);
						}
					}
				} catch (Exception e) {
					// On any error this task cancels itself and the timer is purged; the timer
					// itself is not cancelled here.
					Log.e("PlaybackActivity", "Media Error", e);
					if (timer != null)
						try {
							cancel();
							timer.purge();
						} catch (Exception e1) {
							Log.e("PlaybackActivity", "Timer error", e);
						}
				}
			}
		}
	}

	/**
	 * On a natural end it releases the player through stopPlayer and shows a toast. The next play
	 * press builds a new player and fetches the recording again through getCachedUrl.
	 */
	private final class RecordingCompleted implements OnCompletionListener {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			events.logEvent("Playback done");
			try {
				stopPlayer();
				UI.showShortToast(PlaybackActivity.this, R.string.call_recording_done);
			} catch (final Exception e) {
				Log.e("PlaybackActivity", "Playback error", e);
				events.logError("Playback Completed", e);
			}
		}

	}
}
