/*
 * Handles incoming client messages (push or channel) and keeps an in-memory inbox of conversation
 * items. The inbox is seeded from the serialized "inbox" object when the handler is built.
 * handleMessage checks the message, the account and the session, then sends it by its "type" field
 * to one handler per type. Those handlers show call and SMS notifications, raise location and
 * remote-access dialogs on the current activity's UI thread, and merge "conversations" replies
 * into the shared itemsMap, conversationItems and smsItems collections. lastItem holds the newest
 * item date and is sent back as "since" so the host can return only newer items.
 */
package com.galmevan.android.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.ui.ConversationActivity;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Sound;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.widget.GalmeVanWidgetProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GCMClientHandler extends GCMHandlerAbstract {

	private static final String TAG = "GCMClientHandler";
	/**
	 * Counters that give each call and SMS notification its own id. Calls start at 2000 and SMS at
	 * 1000, so the first call is 2000 and the next 2001, and a new notification does not replace
	 * an earlier one.
	 */
	private static int callNotification = 0;
	private static int smsNotification = 0;

	private AlertDialog remoteAccessAlertDialog = null;
	private AlertDialog timeoutAlertDialog = null;
	private AlertDialog locationAlertDialog;

	/**
	 * Wall-clock time of the last handled message, also stored as "last_message_time".
	 */
	private long lastMessage = 0;

	private final Timer timer = new Timer(true);

	/**
	 * Cleared whenever a status message arrives.
	 */
	private boolean offlineMode = false;
	/**
	 * Date of the newest item merged so far. It is passed as "since" in requestConversations and
	 * is reset to 0 on a full reload or clean.
	 */
	private long lastItem;

	/**
	 * Latest item per address. The two vectors hold the display lists, and entries replaced in the
	 * map are removed from them.
	 */
	private final Map<String, ConversationItem> itemsMap = new ArrayMap<>();
	private final Vector<ConversationItem> conversationItems = new Vector<>();
	private final Vector<ConversationItem> smsItems = new Vector<>();

	@SuppressWarnings("unchecked")
	public GCMClientHandler(final Context context) {
		super(context);

		// Restores the inbox saved under "inbox". A null or empty result leaves all three
		// collections empty and lastItem at 0.
		final Vector<ConversationItem> ci = (Vector<ConversationItem>) FileUtils.deserializeObject(context, "inbox");

		if (ci != null && ci.size() > 0) {
			// Every stored item is added first. The loop below then removes an entry when a newer
			// or equal-dated item for the same address follows it.
			conversationItems.addAll(ci);
		}

		if (ci != null && ci.size() > 0) {
			ConversationItem temp;
			for (final ConversationItem c : ci) {
				temp = itemsMap.get(c.getAddress());
				if (temp == null) {
					itemsMap.put(c.getAddress(), c);
				} else {
					// With dates 100 then 200 for one address, 200 >= 100, so the map keeps the
					// 200 item and the 100 item leaves conversationItems.
					if (temp.getDate() <= c.getDate()) {
						itemsMap.put(c.getAddress(), c);
						conversationItems.remove(temp);
					}
				}
				if (c instanceof SmsItem) {
					smsItems.add(c);
				}
				if (c.getDate() > lastItem) {
					lastItem = c.getDate();
				}
			}
		}
	}

	/**
	 * A call event from the host. Only the "ringing" state with a ringtone enabled returns before
	 * the ringtone is stopped. Every other path, including twilio calls, ends in stopRingtone.
	 */
	private void handleCall(final JSONObject message) throws JSONException {
		final String address = message.getString("address");
		final String state = message.optString("state");
		final Boolean twilio = message.optBoolean("twilio", false);

		if (address != null && !twilio) {
			if ("ringing".equalsIgnoreCase(state)) {
				final ContactDetails contactDetails = ContactsManagerFactory.getContactsManager(getContext())
						.getContactDetails(getContext(), address);
				final String contactToShow = contactDetails != null ? contactDetails.getName() : address;
				final Intent intent = new Intent(getContext(), ConversationActivity.class);
				intent.putExtra("address", address);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				final String notificationText = String.format(getContext().getString(R.string.new_call), contactToShow);
				// Post-increment, so this notification uses the current counter value and the next
				// call gets a new id.
				final int notificationId = callNotification++ + 2000;
				Notifications.showNotification(notificationId, getContext(), notificationText, intent, true);

				if (Preferences.getBooleanSharedPreference(getContext(), "play_ringtone", true)) {
					Sound.playRingtone(getContext());
					// The return keeps the ringtone playing; falling through would stop it at
					// once.
					return;
				}
			} else if ("idle".equalsIgnoreCase(state)) {
				// The call ended, so only items newer than lastItem are asked for to pick up the
				// new call log entry.
				requestConversations(lastItem);
			}
		}

		Sound.stopRingtone();
	}

	/**
	 * Merges a "conversations" reply into the inbox. A "since" of 0 or less marks a full snapshot
	 * and clears every collection before merging. Otherwise the items are added to the existing
	 * state.
	 */
	private void handleConversations(final JSONObject message) throws JSONException {
		if (message == null) {
			return;
		}

		Sound.stopRingtone();

		final long since = message.optLong("since");

		final JSONArray conversations = message.optJSONArray("conversations");
		final ArrayList<ConversationItem> items = new ArrayList<>();

		if (conversations != null) {
			for (int i = 0; i < conversations.length(); i++) {
				JSONObject jsonObject = conversations.optJSONObject(i);
				if (jsonObject != null) {
					if (jsonObject.optBoolean("sms")) {
						SmsItem item = SmsItem.fromJSON(jsonObject);
						items.add(item);
					} else if (jsonObject.optBoolean("call")) {
						CallLogItem item = CallLogItem.fromJSON(jsonObject);
						items.add(item);
						// Missed calls are counted only on incremental updates (since > 0), so a
						// full reload does not count old missed calls again in the badge.
						if (item.getCallType() == CallLog.Calls.MISSED_TYPE && since > 0) {
							Preferences.incLongSharedPreference(getContext(), "missed_calls_count");
							Utils.updateBadge(getContext());
						}
					}
				}
			}
		}

		try {
			if (since <= 0) {

				smsItems.clear();
				conversationItems.clear();
				itemsMap.clear();
				lastItem = 0;
			}

			if (items.size() > 0) {
				ConversationItem temp;
				for (final ConversationItem item : items) {
					temp = itemsMap.get(item.getAddress());
					if (temp == null) {
						itemsMap.put(item.getAddress(), item);
					} else {
						// Newer or equal-dated items replace the stored one for that address and
						// remove it from both lists, so each list keeps one entry per address from
						// earlier merges.
						if (temp.getDate() <= item.getDate()) {
							itemsMap.put(item.getAddress(), item);
							smsItems.remove(temp);
							conversationItems.remove(temp);
						}
					}
					if (item instanceof SmsItem) {
						smsItems.add(item);
					}
					conversationItems.add(item);
					if (item.getDate() > lastItem) {
						lastItem = item.getDate();
					}
				}
				// Both lists are kept newest first. Widgets refresh only when at least one item
				// arrived.
				Collections.sort(conversationItems, new ItemComparator());
				Collections.sort(smsItems, new ItemComparator());
				GalmeVanWidgetProvider.updateWidgets(getContext());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updating conversation items", e);
			events.logError("Conversations Update", e);
		}

	}

	/**
	 * Only "not_initialized" returns early, after logging out. "remote_access" asks the user to
	 * enable access. "invalid_version" resets local data and opens this package's store page
	 * through the "market:" scheme.
	 */
	private void handleError(final JSONObject message) {
		final String error = message.optString("error", null);
		if ("not_initialized".equals(error)) {
			GalmeVanClient.getInstance().logout();
			return;
		}
		if ("remote_access".equals(error)) {
			showEnableRemoteAccess(getContext());
		}
		if ("invalid_version".equals(error)) {
			UI.showLongToast(getContext(), R.string.invalid_version);
			events.logEvent("GCM Invalid Version");
			Utils.reset(getContext());
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getContext().getPackageName()));
			// Started from the application context, so it needs a new task.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(browserIntent);
		}

	}

	/**
	 * Runs only for an OK reply while an activity is in the foreground. Dialogs are built inside
	 * runOnUiThread because this handler may run off the UI thread.
	 */
	private void handleLocation(final JSONObject message) {
		if (GalmeVanClient.isOK(message)) {
			final Activity currentActivity = UI.getCurrentActivity();
			if (currentActivity == null) {
				return;
			}

			Utils.playSonar(currentActivity);

			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					final JSONObject location = message.optJSONObject("location");
					if (location == null) {
						return;
					}

					// Any earlier location dialog is dismissed first, so at most one is tracked in
					// locationAlertDialog.
					if (locationAlertDialog != null) {
						try {
							locationAlertDialog.dismiss();
						} catch (Throwable e) {
							Log.e(TAG, "Dismiss location dialog error", e);
							events.logError("Dismiss Location Dialog Error", e);
						}
					}

					locationAlertDialog = null;

					try {

						final String longitude = location.optString("longitude");
						final String latitude = location.optString("latitude");

						// The coordinates are taken as strings and put into the map page fragment
						// as "latitude,longitude" without parsing.
						final String url = "https://maps.service.example/map.html#" + latitude + "," + longitude;

						locationAlertDialog = UI
								.getAlert(currentActivity, R.string.map, R.string.location_dialog, -1)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int whichButton) {
										Utils.openUrl(currentActivity, url, currentActivity.getString(R.string.map));
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int whichButton) {

									}
								}).show();

					} catch (Exception e) {
						events.logError("Location Error", e);
						Log.e(TAG, "Location error", e);
					}

				}
			});
		}
	}

	/**
	 * The pushed message carries only a key. The full payload is fetched by that key and its
	 * "data" object goes back through handleMessage, so it passes the same checks. Listeners are
	 * then notified for the inner type and again for "retrieve".
	 */
	private void handleRetrieve(final Handler handler, final JSONObject message) {
		final String retrieveKey = message.optString("key", null);
		Log.i(TAG, "retrieving key " + retrieveKey);
		if (retrieveKey != null) {
			final JSONObject retrieveMessage = GalmeVanClient.getInstance().retrieveChannelMessage(retrieveKey);
			if (GalmeVanClient.isOK(retrieveMessage)) {
				try {
					final JSONObject messageJSON = retrieveMessage.getJSONObject("data");
					if (messageJSON != null) {
						handleMessage(handler, messageJSON);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error processing channel message", e);
				}
			}
			else {
				Log.i(TAG, "retrieving key failed:" + retrieveMessage);
			}

		}
	}

	/**
	 * With "sent" false this is an incoming SMS and gets a notification. With "sent" true it
	 * confirms an outgoing SMS, shown as a toast with the host's error text if any. In both cases,
	 * newer conversations are requested afterwards.
	 */
	private void handleSms(final JSONObject message) throws JSONException {
		final String address = message.getString("address");
		if (address != null) {
			final String msg = message.getString("msg");

			final ContactDetails contactDetails = ContactsManagerFactory.getContactsManager(getContext())
					.getContactDetails(getContext(), address);
			final String contactToShow = contactDetails != null ? contactDetails.getName() : address;
			if (!message.optBoolean("sent", false)) {
				Intent intent = new Intent(getContext(), ConversationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("address", address);
				final String newSms = getContext().getString(R.string.app_name) + " - "
						+ String.format(getContext().getString(R.string.new_sms), contactToShow);
				final String text = message.optString("msg");
				final NotificationCompat.Builder builder = Notifications.getNotificationBuilder(getContext(), newSms,
						text, intent);

				// The small contact bitmap serves as the wearable background. The large one is
				// fetched only when the small one exists.
				final Bitmap icon = ContactsManagerFactory.getContactsManager(getContext()).getContactBitmap(
						getContext(), address, false, false, 0);
				if (icon != null) {
					NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
					wearableExtender.setHintHideIcon(false);
					wearableExtender.setBackground(icon);
					builder.extend(wearableExtender);

					Bitmap iconLarge = ContactsManagerFactory.getContactsManager(getContext()).getContactBitmap(
							getContext(), address, true, false, 0);
					if (iconLarge != null) {
						builder.setLargeIcon(iconLarge);
					}
				}

				NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
				bigText.bigText(msg);
				builder.setStyle(bigText);

				builder.setAutoCancel(true);

				Intent callIntent = new Intent(getContext(), GalmeVanService.class);
				callIntent.putExtra("yelo_call", true);
				callIntent.putExtra("yelo_number", address);

				Intent intentNumberCall = new Intent(getContext(), GalmeVanService.class);
				intentNumberCall.putExtra("number_call", true);
				intentNumberCall.putExtra("number", address);

				// Each PendingIntent gets a fresh request code, because FLAG_UPDATE_CURRENT on an
				// equal intent with the same code would overwrite the extras of an earlier
				// notification's actions.
				PendingIntent pIntentNumberCall = PendingIntent.getService(getContext(), Utils.getNewIntentId(),
						intentNumberCall, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent pIntentCall = PendingIntent.getService(getContext(), Utils.getNewIntentId(), callIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				builder.addAction(R.drawable.ic_notification_call, getContext().getString(R.string.call_number),
						pIntentNumberCall);

				builder.addAction(R.drawable.ic_notification_yelo, getContext().getString(R.string.call_phonnix),
						pIntentCall);

				// Post-increment gives each SMS notification its own id above 1000.
				Notifications.showNotification(getContext(), builder.build(), smsNotification++ + 1000, true);

				if (Preferences.getBooleanSharedPreference(getContext(), "play_sms_sound", true)) {
					Sound.playNotification(getContext());
				}
			} else {
				final String error = message.optString("error", null);
				if (error != null && error.length() > 0) {
					UI.showShortToast(getContext(), getContext().getString(R.string.sms_error) + ": " + error);
				} else {
					UI.showShortToast(getContext(), R.string.sms_sent);
				}
			}
		}
		requestConversations(lastItem);
	}

	/**
	 * Stores the host status as the last known status and as GalmeVanClient.STATUS.
	 */
	private void handleStatus(final JSONObject message) {
		offlineMode = false;
		if (message != null) {
			// last known status
			FileUtils.serializeObject(getContext(), message.toString(), "last_host_status");
			// Logs out when remote access goes from on to off. The old STATUS must be read before
			// it is overwritten below, or the change could not be seen.
			if (!message.optBoolean("remote_access", false)) {
				if (GalmeVanClient.STATUS != null
						&& GalmeVanClient.STATUS.optBoolean("remote_access", false)) {
					GalmeVanClient.getInstance().logout();
				}
			}
			GalmeVanClient.STATUS = message;
		}
	}

	private void showEnableRemoteAccess(final Context context) {
		// An open dialog is not stacked again. Each button and cancel clears the field, so a later
		// error can show the dialog again.
		if (remoteAccessAlertDialog != null) {
			return;
		}

		final Activity currentActivity = UI.getCurrentActivity();
		if (currentActivity != null) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					remoteAccessAlertDialog = UI
							.getAlert(currentActivity, R.string.error, R.string.enable_remote_access_dialog, -1)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									remoteAccessAlertDialog = null;
								}
							})
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									remoteAccessAlertDialog = null;

									try {
										final JSONObject message = new JSONObject();
										message.put("request_id", "enable_remote_access");
										message.put("action", "remote_access");
										message.put("enable", true);

										// The enable request is sent on a separate thread so the
										// click handler does not block the UI thread.
										Utils.startThread(new Runnable() {
											@Override
											public void run() {
												GalmeVanClient.getInstance().sendMessage("remote_access", message);
											}
										});
									} catch (Exception e) {
										Log.e(TAG, "Send enable remote access error", e);

									}
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
									remoteAccessAlertDialog = null;
								}
							}).show();
				}
			});
		}
	}

	@Override
	public void clean() {
		super.clean();
		lastItem = 0;
		itemsMap.clear();
		conversationItems.clear();
		smsItems.clear();
	}

	/**
	 * Returns the live vector, not a copy, so callers see later merges and clears.
	 */
	public Vector<ConversationItem> getConversationItems() {
		return conversationItems;
	}

	@Override
	public void handleMessage(final Handler handler, final JSONObject message) {
		Log.i(TAG, "handling client message" + message);
		if (message == null) {
			events.logEvent("GCM Message Client no message");
			return;
		}

		if (Utils.getAccountId(getContext()) == null || Utils.getAccountToken(getContext()) == null) {
			events.logEvent("GCM Client Invalid Account");
			return;
		}
		if (Utils.isClientSessionTimeout(getContext())) {
			events.logEvent("Client Handler Session Timeout");
			GalmeVanClient.getInstance().logout();
			return;
		}

		try {
			Activity currentActivity = UI.getCurrentActivity();
			if (timeoutAlertDialog != null && currentActivity != null) {
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							timeoutAlertDialog.dismiss();
						} catch (Throwable e) {
							Log.e(TAG, "Dismiss timeout dialog error", e);
							events.logError("Dismiss Timeout Dialog Error", e);
						}
						timeoutAlertDialog = null;
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "Dialog dismiss error", e);
		}

		final String type = message.optString("type");

		try {
			events.logEvent("GCM Message Client", "type", type);
			if ("reset".equals(type)) {// reset
				Utils.reset(getContext());
				return;
			}

			if ("notification".equals(type)) {// notification
				handleNotification(message);
				return;
			}

			if (!Preferences.getBooleanSharedPreference(getContext(), "session_login", false)) {
				Log.i(TAG, "session not logged in" + message);
				return;
			}

			final String error = message.optString("error", null);
			// A non-empty error field sends the message to handleError instead of the type
			// dispatch.
			if (error != null && error.length() > 0) {
				Log.e(TAG, "Handling error message: " + message);
				events.logEvent("Error message", "error", error);
				handleError(message);
				return;
			}

			// A non-error message closes the remote-access prompt on the dialog owner's UI thread.
			if (remoteAccessAlertDialog != null) {
				try {
					remoteAccessAlertDialog.getOwnerActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								remoteAccessAlertDialog.dismiss();
							} catch (Throwable e) {
								Log.e(TAG, "Dismiss remote access dialog error", e);
								events.logError("Dismiss Remote Access Dialog Error", e);
							}
							remoteAccessAlertDialog = null;
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "remote access dialog error", e);
				}
			}

			// Starts GalmeVanService for every logged-in, error-free message before dispatch.
			getContext().startService(new Intent(getContext(), GalmeVanService.class));

			if ("retrieve".equals(type)) {
				handleRetrieve(handler, message);
				return;
			}

			if ("sms".equals(type)) {
				handleSms(message);
				return;
			}

			if ("call".equals(type)) {
				handleCall(message);
			} else if ("location".equals(type)) {
				handleLocation(message);
			} else if ("status".equals(type)) {
				handleStatus(message);
			} else if ("conversations".equals(type)) {
				handleConversations(message);
			} else if ("reset".equals(type)) {
				GalmeVanClient.getInstance().logout();
			} else {
				handleSharedType(type, message);
			}
		} catch (Exception e) {
			Log.e(TAG, "error handling message", e);
		} finally {

			lastMessage = System.currentTimeMillis();
			Preferences.setSharedPreference(getContext(), "last_message_time", lastMessage);

			notifyListeners(handler, type, message, "Client Message Listener Error");
		}

	}

	/**
	 * A since of 0 asks the host for the full list, which handleConversations treats as a
	 * snapshot. Returns the send result, or false if building or sending the message threw.
	 */
	public boolean requestConversations(long lastItem) {
		try {
			final JSONObject message = new JSONObject();
			message.put("action", "conversations");
			message.put("request_id", "conversations");
			message.put("since", lastItem);

			return GalmeVanClient.getInstance().sendMessage("inbox", message);
		} catch (Exception e) {
			Log.e(TAG, "Inbox error", e);
		}
		return false;
	}

	/**
	 * Sorts newest first by comparing the second argument's date with the first. With dates 100
	 * and 200, 200.compareTo(100) is positive, so the 200 item comes first.
	 */
	private final class ItemComparator implements Comparator<ConversationItem> {
		@Override
		public int compare(final ConversationItem item, final ConversationItem another) {
			return another.getDate().compareTo(item.getDate());
		}
	}

}
