/*
 * Shared base for message handlers, holding the application context, the listener list and the
 * pause state. It implements one method per server message type, and handleSharedType maps a type
 * string to those methods, returning false for any other type so subclasses can handle it. The
 * handlers write shared preferences, update voicemail rows in the SQLite helper and then in the
 * voicemail manager, show notifications through Notifications, and start activities or the app
 * service. notifyListeners posts a copy of the listener list to a Handler, so the listeners run on
 * that handler's thread.
 */
package com.galmevan.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.CreditsActivity;
import com.galmevan.android.ui.LoginWizardActivity;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.voicemail.VoicemailManagerFactory;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GCMHandlerAbstract implements GCMHandler {
	
	/**
	 * Set only through setContext, which stores the application context of whatever context is
	 * passed in.
	 */
	private Context context;
	/**
	 * Together with pauseTimeout: isPaused reports true only while this flag is set and the
	 * current time is before pauseTimeout.
	 */
	private boolean paused;
	/**
	 * Absolute epoch time in milliseconds, compared against System.currentTimeMillis.
	 */
	private long pauseTimeout;
	/**
	 * Created by the first setContext call and reused afterwards.
	 */
	protected Events events;

	/**
	 * Vector synchronizes each add, remove and contains call. Dispatch iterates over an array copy
	 * of the list, not over the Vector itself.
	 */
	final Vector<GCMMessageListener> listeners = new Vector<GCMMessageListener>();

	GCMHandlerAbstract(Context context){
		setContext(context);
	}
	
	public void addMesssageListener(GCMMessageListener listener){
		// A listener already in the list (compared with equals) is not added again, so it receives
		// each message only once.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Drops all listeners and leaves the pause state and context unchanged.
	 */
	public void clean(){
		listeners.clear();
	}

	/**
	 * Listeners run on the given handler; one failing listener is logged under errorEvent and does
	 * not stop the rest.
	 */
	void notifyListeners(final Handler handler, final String type, final JSONObject message, final String errorEvent) {
		// Without a handler or without listeners, nothing is posted.
		if (handler == null || listeners.isEmpty()) {
			return;
		}
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Iterates a copy taken when the runnable runs, so listeners added or removed
					// from inside onMessage do not disturb the loop.
					for (final GCMMessageListener listener : listeners.toArray(new GCMMessageListener[0])) {
						try {
							listener.onMessage(type, message);
						} catch (Exception e) {
							Log.e("GCMHandler", "Listener error", e);
							events.logError(errorEvent, e);
						}
					}
				}
			});
		} catch (Exception e) {
			// Reached when posting itself throws; in that case no listener is called for this
			// message.
			Log.e("GCMHandler", "Error running listeners", e);
			events.logError("Running listeners", e);
		}
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Marks every unread stored voicemail as read, and the voicemail manager's copy with it; only
	 * rows that change are written back.
	 * Failures are logged and swallowed.
	 */
	protected void handleAllVoicemailRead(JSONObject info) throws JSONException {
	    
        // Reads every stored voicemail and writes back only those not yet read. Unlike
        // handleVoicemailRead, it sets no read date.
        try {        
            // Get sql helper class
            YeloSQLLiteOpenHelper sqlLiteOpenHelper = GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper();

            // Mark all voicemail list items as read
            List<VoicemailItem> voicemailItems = sqlLiteOpenHelper.readVoicemailsFromDatabase();
            if(voicemailItems != null) {
                for(VoicemailItem item : voicemailItems)
                {
                    if(!item.getRead())
                    {
                        item.setRead(true);
                        // updateVoicemail also refreshes the voicemail manager's copy of each row
                        // the database accepted.
                        updateVoicemail(sqlLiteOpenHelper, item);
                    }
                }
            }
            
        } catch(Exception ex) {
            Log.e("GCMHandlerAbstract", "handleAllVoicemailRead: " + ex.getMessage(), ex);
            events.logError("handleAllVoicemailRead", ex);
        }
    }

    /**
     * Clears the pause by setting paused to false and pauseTimeout to 0. isPaused then reports
     * false, and the next setPauseTimeout with any positive time pauses again.
     */
    protected void handleContinue(JSONObject info) {
        // Keep analytics about this request
        events.logEvent("Continue");
        
        // A pause was detected and the server wants the client to continue
        paused = false;
        pauseTimeout = 0;

        // Play sound notification
        Utils.playError(getContext());

        // Set insufficient credits preference to true, 
        // this will avoid making new calls until get new credits
        Preferences.setSharedPreference(getContext(), "insuficient_credits", true);
    }

    /**
     * Missing "credit" and "subscription" fall back to 0, and optLong gives 0 for a missing
     * "credit_expiration", so each message overwrites all three preferences.
     */
    protected void handleCredit(JSONObject info) {
        // Get credits data
        Integer credits = info.optInt("credit", 0);
        Integer subscription_credits = info.optInt("subscription", 0);
        Long credit_expiration = info.optLong("credit_expiration");
        
        // Save credits to shared preferences
        Preferences.setSharedPreference(getContext(), "credit", credits);
        Preferences.setSharedPreference(getContext(), "subscription_credits", subscription_credits);
        Preferences.setSharedPreference(getContext(), "credit_expiration", credit_expiration);
    }

    /**
     * Shows a toast, plays a sound and posts a notification that opens the main activity with the
     * devices flag set, always under notification id 1011.
     */
    protected void handleDevice(JSONObject info){

        events.logEvent("Device");

        // New device detected, show message
        UI.showLongToast(getContext(), R.string.new_device);

        // Play sound notification
        Utils.playSonar(getContext());

        // Get intent time
        long timestamp = info.optLong("date", -1);

        Intent devicesIntent = new Intent(getContext(), Utils.getMainActivityClass(getContext()));
        devicesIntent.putExtra("devices", true);
        NotificationCompat.Builder notificationBuilder =
                Notifications.getNotificationBuilder(getContext(), null,
                        getContext().getString(R.string.new_device), devicesIntent);

        // Auto-cancel removes the notification when it is tapped. A missing date (read as -1) or a
        // zero date keeps the builder's default time.
        notificationBuilder.setAutoCancel(true);

        // If no date, ignore it
        if (timestamp > 0)
            notificationBuilder.setWhen(timestamp);

        Notifications.showNotification(getContext(), notificationBuilder.build(), 1011, true);
    }

    protected void handleHangup(JSONObject info) throws JSONException {
        events.logEvent("Hangup");
        // call_id is required: getString throws JSONException when it is missing, and that
        // exception propagates out of handleSharedType.
        TwilioPhone.getInstance(getContext()).handleDisconnect(info.getString("call_id"));
    }

    /**
     * Plays a sound and marks credits as insufficient in preferences, without posting a
     * notification; the forward and number variants below also post one.
     */
    protected void handleInsufficientCredits(JSONObject info) {
        events.logEvent("Insufficient credits");
        
        Utils.playError(getContext());
        
        // Set insufficient credits preference to true, 
        // this will avoid making new calls until get new credits
        Preferences.setSharedPreference(getContext(), "insuficient_credits", true);
    }

    /**
     * Notifies that credits ran out for call forwarding; tapping opens CreditsActivity. It passes
     * id 16, the same id as handleInsufficientCreditsNumber.
     */
    protected void handleInsufficientCreditsForward(JSONObject info) {
        events.logEvent("Insufficient credits forward");

        Utils.playError(getContext());

        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the application context,
        // not an activity.
        Intent intent = new Intent(getContext(), CreditsActivity.class);
     // Launch message intent
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        String title = getContext().getString(R.string.app_name) + " - " + getContext().getString(R.string.insuficient_credits);
        NotificationCompat.Builder notificationBuilder = Notifications.getNotificationBuilder(getContext(), title, getContext().getString(R.string.add_credits_to_account), intent);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(getContext().getString(R.string.add_credits_to_account));
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setAutoCancel(true);
        Notifications.showNotification(getContext(), notificationBuilder.build(), 16, true);
    }

    /**
     * Same flow as the forward variant but with the number-specific text, and also under id 16.
     */
    protected void handleInsufficientCreditsNumber(JSONObject info) {
        events.logEvent("Insufficient credits Number");

        Utils.playError(getContext());

        Intent intent = new Intent(getContext(), CreditsActivity.class);
        // Launch message intent
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = getContext().getString(R.string.app_name) + " - " + getContext().getString(R.string.insuficient_credits);
        NotificationCompat.Builder notificationBuilder = Notifications.getNotificationBuilder(getContext(), title, getContext().getString(R.string.number_no_credits), intent);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(getContext().getString(R.string.number_no_credits));
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setAutoCancel(true);
        Notifications.showNotification(getContext(), notificationBuilder.build(), 16, true);
    }

    protected void handleInvalidHandle(JSONObject info) throws JSONException {
        // getString throws JSONException when "handle" is missing. The handle is then removed from
        // the local database first and from TwilioPhone second.
        String handle = info.getString("handle");
        if (handle != null) {

            // Delete invalid handle from local database
            GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper().deleteHandle(handle);

            // Remove invalid handle from twilio phone manager
            TwilioPhone.removeHandle(handle);
        }
    }

    /**
     * Posts a notification about a contact who joined. Tapping it opens the main activity on the
     * phone view with that address. Its two actions start GalmeVanService, one to call the number
     * directly and one to call it through the app. Afterwards the contacts_last_update preference
     * is deleted.
     */
    protected void handleNewYeloContact(JSONObject info) {
        events.logEvent("New Yelo Contact");

        // A missing number gives null, which is passed unchanged to the contact lookups and
        // intents.
        String number = info.optString("number", null);

        Intent intent = new Intent(getContext(), GalmeVanMainActivity.class);
        intent.putExtra("phone", true);
        intent.putExtra("address", number);

        String title = getContext().getString(R.string.app_name) + " - " + getContext().getString(R.string.new_contact);
        ContactDetails profile = ContactsManagerFactory.getContactsManager(context).getContactDetails(context, number);
        String message = String.format(context.getString(R.string.new_yelo_contact), profile.getName());

        NotificationCompat.Builder notificationBuilder = Notifications.getNotificationBuilder(getContext(), title, message, intent);

        // Set sender contact image as large icon and as background of the notification
        Bitmap wearBitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, number, true, false, Image.convertDpToPixel(100, getContext()).intValue());
        if(wearBitmap != null)
        {
            // Set image on large icon
            notificationBuilder.setLargeIcon(wearBitmap);

            Bitmap bgWearBitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, number, false, false, 0);
            if(bgWearBitmap != null) {
                NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender();
                wear.setHintHideIcon(false);
                wear.setBackground(bgWearBitmap);
                notificationBuilder.extend(wear);
            }
        }

        notificationBuilder.setAutoCancel(true);

        Intent yeloIntent = new Intent(context, GalmeVanService.class);
        yeloIntent.putExtra("yelo_call", true);
        yeloIntent.putExtra("yelo_number", number);

        Intent callIntent = new Intent(context, GalmeVanService.class);
        callIntent.putExtra("number_call", true);
        callIntent.putExtra("number", number);

        // Each PendingIntent gets its own request code from Utils.getNewIntentId. PendingIntent
        // matching ignores extras, so two intents for the same service that differ only in extras
        // would otherwise resolve to one PendingIntent under FLAG_UPDATE_CURRENT.
        PendingIntent callPendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent yeloPendingIntent = PendingIntent.getService(context, Utils.getNewIntentId(), yeloIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Add number call action
        notificationBuilder.addAction(R.drawable.ic_notification_call, context.getString(R.string.call_number), callPendingIntent);

        notificationBuilder.addAction(R.drawable.ic_notification_yelo, context.getString(R.string.call_phonnix), yeloPendingIntent);

        // Show notification
        Notifications.showNotification(getContext(), notificationBuilder.build(), newYeloContact++ + GCMHandlerAbstract.YELO_CONTACT_NOTIFICATION_INDEX, true);

        // Reset contacts last update time
        Preferences.deleteSharedPreference(getContext(), "contacts_last_update");
    }

    /**
     * Counter for new-contact notification ids, which start at 4000 and grow by one per
     * notification: 4000, 4001, 4002 and so on.
     */
    private static int newYeloContact = 0;

    // Notification id offset for new contact notifications
    private static final int YELO_CONTACT_NOTIFICATION_INDEX = 4000;

    /**
     * Shows a notification defined by the server whenever it carries a message or a title. If any
     * of the keys voicemail, devices or numbers is present, whatever its value, the matching
     * boolean extra is set on the launch intent.
     */
    protected void handleNotification(JSONObject info) {
        // Extract relevant info        
        String appMessage = info.optString("message", null);
        String title = info.optString("title", null);
        // optString with a null default returns null for missing keys, which the url check below
        // relies on.
        String uri = info.optString("url", null);
        
        // Check if there's anything to show
        if(Utils.isEmpty(appMessage) && Utils.isEmpty(title))
            return;

        // Generate id for this notification
        int id = info.optInt("notification_id", 0);
        // Java's remainder keeps the sign. With the 3000 offset added below, 1234 gives id 3234, a
        // missing id gives 3000, and -5 gives 2995.
        id = id % 1000;
                
        // Keep analytics of gcm requests
        events.logEvent("GCM Notification");

        try {
            // Create pending intent for notification            
            Intent launchMessageIntent = new Intent(getContext(), Utils.getMainActivityClass(getContext()));                
            
            if(uri != null)
                launchMessageIntent.putExtra("url", uri);
            
         // Go to voicemail mode
            if(info.has("voicemail"))
                launchMessageIntent.putExtra("voicemail", true);

            // Go to devices mode
            if(info.has("devices"))
                launchMessageIntent.putExtra("devices", true);

            // Go to numbers mode
            if(info.has("numbers"))
                launchMessageIntent.putExtra("numbers", true);
            
            Notifications.showNotification(FIREBASE_NOTIFICATION_INDEX + id, getContext(), title, appMessage, launchMessageIntent, true, true);

        } catch (Exception e) {
            Log.w("GCMHandlerAbstract", "gcm notification error", e);
            events.logError("GCM Notification Error", e);
        }
    }

    /**
     * Tells the user a number was deleted; the notification opens the numbers view with reload set
     * and uses id 25. A missing number is formatted as the empty string that optString returns.
     */
    protected void handleNumberDeleted(JSONObject info) {
        events.logEvent("Number deleted");

        Utils.playError(getContext());

        Intent intent = new Intent(getContext(), GalmeVanMainActivity.class);
        intent.putExtra("numbers", true);
        intent.putExtra("reload", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String message = String.format(Locale.getDefault(), getContext().getString(R.string.number_deleted), info.optString("number"));

        NotificationCompat.Builder notificationBuilder =
                Notifications.getNotificationBuilder(getContext(), null, message, intent);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setAutoCancel(true);
        Notifications.showNotification(getContext(), notificationBuilder.build(), 25, true);
    }

    /**
     * Same flow as handleNumberDeleted with the will-expire text, under id 24.
     */
    protected void handleNumberWillExpired(JSONObject info) {
        events.logEvent("Number will expire");

        Utils.playError(getContext());

        Intent intent = new Intent(getContext(), GalmeVanMainActivity.class);
        intent.putExtra("numbers", true);
        intent.putExtra("reload", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String message = String.format(Locale.getDefault(), getContext().getString(R.string.number_will_expire), info.optString("number"));

        NotificationCompat.Builder notificationBuilder =
                Notifications.getNotificationBuilder(getContext(), null, message, intent);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setAutoCancel(true);
        Notifications.showNotification(getContext(), notificationBuilder.build(), 24, true);
    }
    
    protected void handlePause(JSONObject info) {
        // Keep analytics about this request
        events.logEvent("Pause");
        
        // Toggle paused mode
        paused = true;
                
        // A "timeout" in the payload is an absolute time in milliseconds. Without it, the pause
        // ends 600000 ms (ten minutes) after this message. Unlike setPauseTimeout, this replaces
        // the timeout even when the new one is earlier.
        pauseTimeout = info.optLong("timeout", System.currentTimeMillis() + 600000);
        
        // Play sound notification
        Utils.playError(getContext());

        // Set insufficient credits preference to true, 
        // this will avoid making new calls until get new credits
        Preferences.setSharedPreference(getContext(), "insuficient_credits", true);
    }

    protected void handleToken(JSONObject info) throws JSONException {
        // access_token is required, and getString throws without it. optString returns an empty
        // string for a missing refresh_token, which the isEmpty check below skips.
        String accessToken = info.getString("access_token");
        String refreshToken = info.optString("refresh_token");

        Intent intent = new Intent(getContext(), LoginWizardActivity.class);
        intent.putExtra("access_token", accessToken);
        if (!Utils.isEmpty(refreshToken)) {
            intent.putExtra("refresh_token", refreshToken);
        }
        // Started from the application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Dispatches the message types that the server sends to hosts and clients alike. Returns
     * false for a type it does not handle.
     */
    protected boolean handleSharedType(final String type, final JSONObject message) throws JSONException {
        // One branch runs per type, and a JSONException from the called handler propagates to the
        // caller. An unknown type returns false without side effects.
        if ("credit".equals(type)) {
            handleCredit(message);
        } else if ("device".equals(type)) {
            handleDevice(message);
        } else if ("voicemail".equals(type)) {
            handleVoicemail(message);
        } else if ("transcription".equals(type)) {
            handleTranscription(message);
        } else if ("read_voicemail".equals(type)) {
            handleVoicemailRead(message);
        } else if ("read_voicemail_all".equals(type)) {
            handleAllVoicemailRead(message);
        } else if ("insufficient_credits".equals(type)) {
            handleInsufficientCredits(message);
        } else if ("insufficient_credits_forward".equals(type)) {
            handleInsufficientCreditsForward(message);
        } else if ("insufficient_credits_number".equals(type)) {
            handleInsufficientCreditsNumber(message);
        } else if ("number_will_expire".equals(type)) {
            handleNumberWillExpired(message);
        } else if ("number_deleted".equals(type)) {
            handleNumberDeleted(message);
        } else if ("pause".equals(type)) {
            handlePause(message);
        } else if ("continue".equals(type)) {
            handleContinue(message);
        } else if ("invalid_handle".equals(type)) {
            handleInvalidHandle(message);
        } else if ("new_contact".equals(type)) {
            handleNewYeloContact(message);
        } else if ("update".equals(type)) {
            handleUpdate(message);
        } else if ("token".equals(type)) {
            handleToken(message);
        } else if ("twilio_hangup".equals(type)) {
            handleHangup(message);
        } else {
            return false;
        }
        return true;
    }

    // Notification id offset for GCM notifications
    private static final int FIREBASE_NOTIFICATION_INDEX = 3000;
    
    /**
     * Needs a voicemail object that has a "text" key. If a stored voicemail with that id exists,
     * its text is updated; the notification is shown either way, with the transcription as big
     * text.
     */
    protected void handleTranscription(JSONObject info) {
        JSONObject voicemail = info.optJSONObject("voicemail");
        if(voicemail == null || !voicemail.has("text"))
            return;

        // Get sql helper class
        YeloSQLLiteOpenHelper sqlLiteOpenHelper = GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper();
        
        VoicemailItem voicemailItem = sqlLiteOpenHelper.getVoicemailBySid(voicemail.optString("id"));
        if(voicemailItem != null) {
            voicemailItem.setText(voicemail.optString("text"));
            updateVoicemail(sqlLiteOpenHelper, voicemailItem);
        }
        
        showVoicemailNotification(voicemail);                
    }
    
    protected void handleUpdate(JSONObject info) {
        // Unique id for this notification
        int id = Utils.getNewIntentId();        

        events.logEvent("Update Message");        

        try {
            // Create pending intent for notification            
            Intent launchMessageIntent = new Intent(getContext(), Utils.getMainActivityClass(getContext()));                
            
            // Set update flag
            launchMessageIntent.putExtra("update", true);            
            
            Notifications.showNotification(FIREBASE_NOTIFICATION_INDEX + id, getContext(), null, getContext().getString(R.string.update_message), launchMessageIntent, true, true);

        } catch (Exception e) {
            Log.w("GCMHandlerAbstract", "gcm notification error", e);
            events.logError("GCM Notification Error", e);
        }
    }

    /**
     * Synchronized, so voicemail messages handled on separate threads by the same handler run
     * checkVoicemails and the notification one at a time.
     */
    protected synchronized void handleVoicemail(JSONObject info) {
        JSONObject voicemail = info.optJSONObject("voicemail");
        if(voicemail == null)
            return;

        // The manager fetches what is newer than its latest, so its list, count and badge follow.
        VoicemailManagerFactory.getVoicemailManager(getContext()).checkVoicemails();
        showVoicemailNotification(voicemail);        
    }
    
    /**
     * Stores the changed voicemail; the voicemail manager is told only when the database update
     * returns true.
     */
    private void updateVoicemail(YeloSQLLiteOpenHelper sqlLiteOpenHelper, VoicemailItem voicemailItem) {
        if(sqlLiteOpenHelper.updateVoicemailToDatabase(voicemailItem)) {
            VoicemailManagerFactory.getVoicemailManager(getContext()).updateVoicemail(voicemailItem);
        }
    }

    protected void handleVoicemailRead(JSONObject info) throws JSONException {
        // The id is read before the try, so a missing id throws JSONException to the caller, while
        // database errors are caught and logged. Only an unread voicemail is changed, and it also
        // gets the current time as its read date.
        String voicemailSid = info.getString("id");
        
        try {          
            // Get sql helper class
            YeloSQLLiteOpenHelper sqlLiteOpenHelper = GalmeVanApplication.getInstance(getContext()).getSqlLiteOpenHelper();

            // Mark this voicemail item as read
            VoicemailItem voicemailItem = sqlLiteOpenHelper.getVoicemailBySid(voicemailSid);
            if(voicemailItem != null && !voicemailItem.getRead())
            {
                voicemailItem.setRead(true);
                voicemailItem.setReadDate(System.currentTimeMillis());
                
                // Mark voicemail as read
                updateVoicemail(sqlLiteOpenHelper, voicemailItem);
            }
            
        } catch(Exception ex) {
            Log.e("GCMHandlerAbstract", "handleVoicemailRead: " + ex.getMessage(), ex);
            events.logError("handleVoicemailRead", ex);
        }
        
    }          

    /**
     * For example, after handlePause at time t with no timeout, this returns true until t + 600000
     * and false from then on, even though paused stays set.
     */
    public boolean isPaused() {
    	boolean isPaused = this.paused && System.currentTimeMillis() < pauseTimeout;
    	if (isPaused)
    		Log.w("GCM Abstract", "HANDLER IS PAUSED");
    	return isPaused;
    }

    /**
     * Removes the listener by equals; removing one that is not registered changes nothing.
     */
    public void removeMessageListener(GCMMessageListener listener) {
    	listeners.remove(listener);
    }
	
	public void setContext(Context context) {
		// Any context is reduced to its application context. events is created only on the first
		// call, so later context changes keep the first Events instance.
		this.context = context.getApplicationContext();
		if(events == null)
            events = new Events(this.context);
	}
	
	/**
	 * Only ever extends the pause. With a current timeout of 5000, a call with 3000 changes
	 * nothing, not even paused, while a call with 8000 stores 8000 and pauses.
	 */
	public void setPauseTimeout(long pauseTimeout) {
		// If the new timeout is larger than the existing one,
		// replace the current timeout and set paused mode.
		if (pauseTimeout > this.pauseTimeout) {
			this.pauseTimeout = pauseTimeout;
			this.paused = true;
		}
	}
	
	
	/**
	 * Sets the flag alone and keeps pauseTimeout, so setPaused(true) has an effect on isPaused
	 * only while the stored timeout is still in the future.
	 */
	public void setPaused(boolean value) {
		this.paused = value;
	}
      
    /**
     * Notifies only when the voicemail has a non-empty "from" number. optString returns an empty
     * string when "from" is missing, so no notification appears in that case.
     */
    protected void showVoicemailNotification(JSONObject voicemail) {
        if(voicemail == null)
            return;
                
        Intent launchMessageIntent = new Intent(getContext(), Utils.getMainActivityClass(getContext()));       
        launchMessageIntent.putExtra("voicemail", true);
        launchMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Shows New Voicemail with "From" only when there is a from address
        String phoneNumber = voicemail.optString("from");        
        // The notification id is derived from the number, so voicemails from the same number reuse
        // one id. That id is also handed to the activity as notification_id.
        if(phoneNumber != null && !phoneNumber.isEmpty()) {
            
            // Notification id derived from the phone number
            int id = Notifications.getVoicemailNotificationId(phoneNumber);
            
            // Pass notification id to the launched activity
            launchMessageIntent.putExtra("notification_id", id);

            // Create a notification for this message
            ContactDetails profile = ContactsManagerFactory.getContactsManager(getContext()).getContactDetails(getContext(), phoneNumber, false);
            // The title uses the contact name when a profile is found and the formatted number
            // otherwise.
            String displayPhoneNumber = Utils.getPrettyNumber(getContext(), phoneNumber);

            // Build message
            String title = String.format(getContext().getString(R.string.new_voicemail_from), profile != null? profile.getName() : displayPhoneNumber);
            
            String message = null;
            NotificationCompat.Builder notificationBuilder = Notifications.getNotificationBuilder(getContext(), title, message, launchMessageIntent);

            // Set sender contact image as background of the notification
            Bitmap wearBitmap = ContactsManagerFactory.getContactsManager(getContext()).getContactBitmap(getContext(), phoneNumber, false, false, 0);
            // The large icon is requested only when a background bitmap was found.
            if(wearBitmap != null)
            {
                NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender();
                wear.setHintHideIcon(false);
                wear.setBackground(wearBitmap);
                notificationBuilder.extend(wear);
                
                // Set image on large icon
                wearBitmap = ContactsManagerFactory.getContactsManager(getContext()).getContactBitmap(getContext(), phoneNumber, true, false, 0);
                if(wearBitmap != null)
                    notificationBuilder.setLargeIcon(wearBitmap);
            }
                        
            // Check if transcription for this message exists
            String transcription = voicemail.optString("text");                
            // Without a transcription, the notification shows only the title.
            if(!Utils.isEmpty(transcription)) {
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.bigText(transcription);
                notificationBuilder.setStyle(bigStyle);
            }

            Notifications.showNotification(getContext(), notificationBuilder.build(), id, true);
        }
    }    
}
