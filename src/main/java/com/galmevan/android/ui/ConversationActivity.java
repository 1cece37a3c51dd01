/*
 * Shows the SMS messages and call-log entries exchanged with one address in a RecyclerView, newest
 * first. onCreate reads the "address" extra and restores the list cached in the file
 * "conversation_<address>". It then registers the activity as a GCM message listener and starts a
 * ConversationLoader, which sends a "conversation" request asking only for items newer than
 * lastItem. The reply arrives later through onMessage. onMessage turns its JSON entries into
 * SmsItem and CallLogItem objects and hands them to updateConversationItems, which merges, sorts,
 * saves the cache and refreshes the adapter. The "call_log" preference decides through getItems
 * whether call entries are listed, and a preference listener redraws the list whenever it changes.
 */
package com.galmevan.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;
import com.galmevan.android.gcm.GCMClientHandler;
import com.galmevan.android.gcm.GCMHandlerManagerFactory;
import com.galmevan.android.gcm.GCMMessageListener;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.Cache;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.widget.GalmeVanWidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends ReleasableActivity implements GCMMessageListener
{

    /**
     * Full merged list of both item kinds, which the adapter reads through getItems. It is kept
     * sorted newest first after every merge and is written to the file "conversation_" + address.
     */
    private final Vector<ConversationItem> conversationItems = new Vector<ConversationItem>();
    /**
     * One formatter shared by every row: medium date style with short time style, in the default
     * locale.
     */
    private static final DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
                                                                             SimpleDateFormat.SHORT);
    /**
     * Newest item date seen so far, in the milliseconds that new Date(long) expects. It is raised
     * while loading the cache, while merging and while binding rows, and is sent as "since" so the
     * next request asks only for newer items; 0 asks for everything.
     */
    private long lastItem;
    private final ConversationAdapter conversationAdapter = new ConversationAdapter();

    /**
     * Set in onCreate from the "address" extra. It names the cache file, goes into each request
     * and is matched against the address of each incoming message.
     */
    private String address;
    private RecyclerView list;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GCMClientHandler clientHandler;
    /**
     * Item whose row opened the context menu; onCreateContextMenu stores it so
     * onContextItemSelected can act on the same item.
     */
    private ConversationItem currentItem;
    /**
     * Kept so onSaveInstanceState can tell whether the SMS dialog is open and have onCreate reopen
     * it after recreation.
     */
    private AlertDialog smsAlertDialog;
    private Events events;

    /**
     * When the "call_log" key changes, notifyDataSetChanged makes the adapter call getItems again,
     * so call entries appear or disappear without reloading anything.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if ("call_log".equalsIgnoreCase(key))
            {
                //update list of items
                conversationAdapter.notifyDataSetChanged();
            }
        }
    };


    public ConversationActivity()
    {
        super();
    }


    /**
     * Binds a call entry into a recycled holder. The holder may last have shown an SMS, so every
     * shared field is set explicitly: the message text is hidden, the duration is shown and the
     * sliding menu is hidden.
     */
    private View getCallLogView(CallLogItem item, int i, ConversationAdapter.ViewHolder viewHolder)
    {
        View view = viewHolder.mainView;

        // The tag is how onCreateContextMenu later finds the item behind a long-pressed row.
        view.setTag(item);
        registerForContextMenu(view);

        TextView duration = (TextView) view.findViewById(R.id.callDuration);
        duration.setVisibility(View.VISIBLE);
        int d = item.getDuration();
        ImageView imageCall = (ImageView) view.findViewById(R.id.imageCall);
        String address = item.getAddress();

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setVisibility(View.GONE);

        // Outgoing calls show the cached "me" picture; other calls look up the contact picture at
        // size 128. The generic user drawable is used when neither lookup returns a bitmap.
        Bitmap bitmap = null;
        if (CallLog.Calls.OUTGOING_TYPE == item.getCallType())
        {
            bitmap = Cache.getBitmapFromMemCache("me");
        }
        else
        {
            ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);
            bitmap = contactsManager.getContactBitmap(this, address, true, true, 128);
        }

        if (bitmap != null)
        {
            imageCall.setImageBitmap(bitmap);
        }
        else
        {
            imageCall.setImageResource(R.drawable.user);
        }

        ImageView imageCallNew = (ImageView) view.findViewById(R.id.imageCallNew);

        // The new-call marker is hidden when there is no unread count, or when the call is
        // incoming or outgoing. In the remaining case (for example a missed call with unread 1),
        // setUnread resets the count to 0 once the row has been bound.
        if (item.getUnread() <= 0 || item.getCallType() == CallLog.Calls.INCOMING_TYPE ||
            item.getCallType() == CallLog.Calls.OUTGOING_TYPE)
        {
            imageCallNew.setVisibility(View.INVISIBLE);
        }
        else
        {
            int type = item.getCallType();

            setUnread(item, type, 0);
        }

        // Splits the duration value into minutes and a two-digit remainder, so 125 becomes "2:05"
        // and 59 becomes "0:59".
        String dstr = String.format(Locale.US, "%d:%02d", (d / 60), (d % 60));
        duration.setText(dstr);

        TextView callFrom = (TextView) view.findViewById(R.id.callFrom);
        String callName = item.getName();
        // With a known name, the row reads "Name (number)"; a null or empty name shows the bare
        // address.
        if (callName != null && callName.length() > 0)
        {
            callName += " (" + item.getAddress() + ")";
            callFrom.setText(callName);
        }
        else
        {
            callFrom.setText(item.getAddress());
        }

        TextView callDate = (TextView) view.findViewById(R.id.callDate);
        long dt = item.getDate();
        // Binding also raises lastItem, so rows restored from the cache count as already seen by
        // the next request.
        if (lastItem < dt)
        {
            lastItem = dt;
        }
        String dateStr = df.format(new Date(dt));
        callDate.setText(dateStr);

        ImageView imageCallStatus = (ImageView) view.findViewById(R.id.imageCallStatus);

        // The status icon is chosen by three separate checks. A call type other than incoming,
        // missed or outgoing leaves the icon the recycled view already had.
        if (CallLog.Calls.INCOMING_TYPE == item.getCallType())
        {
            imageCallStatus.setImageResource(R.drawable.call_in);
        }

        if (CallLog.Calls.MISSED_TYPE == item.getCallType())
        {
            imageCallStatus.setImageResource(R.drawable.call_missed);
        }

        if (CallLog.Calls.OUTGOING_TYPE == item.getCallType())
        {
            imageCallStatus.setImageResource(R.drawable.call_out);
        }

        View slidingMenu = view.findViewById(R.id.slidingMenuLayout);
        slidingMenu.setVisibility(View.GONE);

        return view;
    }


    /**
     * Only the item's unread count is touched: a positive value becomes 0, and zero or a negative
     * value is left as it is.
     */
    private void setUnread(CallLogItem item, int type, int drawable)
    {
        if (item.getUnread() > 0)
        {
            item.setUnread(0);
        }
    }


    /**
     * The items the adapter shows: all of them, or only the messages while "call_log" is off.
     */
    private Vector<ConversationItem> getItems()
    {
        // The default is true, which returns the live vector itself. With the preference off, each
        // call builds a fresh copy without CallLogItem entries. For example, 3 messages and 2
        // calls give 3 rows.
        if (Preferences.getBooleanSharedPreference(this, "call_log", true))
        {
            return conversationItems;
        }

        Vector<ConversationItem> messages = new Vector<ConversationItem>();
        for (ConversationItem item : conversationItems)
        {
            if (!(item instanceof CallLogItem))
            {
                messages.add(item);
            }
        }
        return messages;
    }


    /**
     * Binds an SMS into a recycled holder, the mirror of getCallLogView. The message text is
     * shown, and the duration is made INVISIBLE rather than GONE, so it still takes its space.
     */
    private View getSmsView(SmsItem item, int i, ConversationAdapter.ViewHolder viewHolder)
    {
        View view = viewHolder.mainView;
        view.setTag(item);

        registerForContextMenu(view);

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setText(item.getMsg());

        TextView duration = (TextView) view.findViewById(R.id.callDuration);
        duration.setVisibility(View.INVISIBLE);

        ImageView imageCall = (ImageView) view.findViewById(R.id.imageCall);
        String address = item.getAddress();

        ImageView imageCallNew = (ImageView) view.findViewById(R.id.imageCallNew);

        // The new-message marker is hidden once the item is marked read or has no unread count.
        if (item.getRead() > 0 || item.getUnread() <= 0)
        {
            imageCallNew.setVisibility(View.INVISIBLE);
        }

        TextView callFrom = (TextView) view.findViewById(R.id.callFrom);
        String callName = item.getName();
        if (callName != null && callName.length() > 0)
        {
            callName += " (" + item.getAddress() + ")";
            callFrom.setText(callName);
        }
        else
        {
            callFrom.setText(item.getAddress());
        }

        TextView callDate = (TextView) view.findViewById(R.id.callDate);
        long dt = item.getDate();
        if (lastItem < dt)
        {
            lastItem = dt;
        }
        String dateStr = df.format(new Date(dt));
        callDate.setText(dateStr);

        ImageView imageCallStatus = (ImageView) view.findViewById(R.id.imageCallStatus);
        Bitmap bitmap = null;

        // Only MESSAGE_TYPE_SENT counts as sent, with the "me" picture and the sent icon. Every
        // other SMS type gets the received icon and the contact's picture.
        if (item.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT)
        {
            imageCallStatus.setImageResource(R.drawable.sms_sent);
            bitmap = Cache.getBitmapFromMemCache("me");
        }
        else
        {
            ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);
            bitmap = contactsManager.getContactBitmap(this, address, true, true, 128);
            imageCallStatus.setImageResource(R.drawable.sms_received);

        }

        if (bitmap != null)
        {
            imageCall.setImageBitmap(bitmap);
        }
        else
        {
            imageCall.setImageResource(R.drawable.user);
        }


        View slidingMenu = view.findViewById(R.id.slidingMenuLayout);
        slidingMenu.setVisibility(View.GONE);

        return view;
    }


    /**
     * Opens the preferences screen directly on MainFragment and hides the header list; the lint
     * suppression covers the two PreferenceActivity extras.
     */
    @SuppressLint("InlinedApi")
    private void openSettings()
    {
        Intent intent = new Intent(this, GalmeVanPreferencesActivity.class);
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        GalmeVanPreferencesActivity.MainFragment.class.getName());
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }


    /**
     * Merges items from a reply into conversationItems. A lastDate of 0 or less first clears the
     * list and lastItem, so the reply replaces everything. A positive lastDate appends without
     * checking for items already present, so an item delivered twice is listed twice.
     */
    private void updateConversationItems(final Collection<ConversationItem> list, long lastDate)
    {
        try
        {
            if (lastDate <= 0)
            {
                //clear the list
                conversationItems.clear();
                lastItem = 0;
            }

            if (list != null && list.size() > 0)
            {
                for (ConversationItem item : list)
                {
                    conversationItems.add(item);

                    if (item.getDate() > lastItem)
                    {
                        lastItem = item.getDate();
                    }
                }

                // Sorting and saving happen only for a non-empty reply. So a full reload that
                // returns nothing empties the screen but leaves the old cache file on disk.
                Collections.sort(conversationItems, new ItemsComparator());
                FileUtils.serializeObject(this, conversationItems, "conversation_" + address);
            }

            // The adapter is notified through runOnUiThread so it is touched only on the UI
            // thread, whatever thread delivered the message.
            runOnUiThread(new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  conversationAdapter.notifyDataSetChanged();
                              }
                          }
            );

        }
        catch (Exception ex)
        {
            Log.e("ConversationActivity", "Error updating conversation items", ex);
            events.logError("Conversations Update", ex);
        }
        finally
        {
            // Runs even after an exception, so the pull-to-refresh spinner never stays on; it is
            // posted to the layout to run on its thread.
            if (swipeRefreshLayout != null)
            {
                swipeRefreshLayout.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                );
            }
        }
    }


    /**
     * Handles the group-40 entries added in onCreateContextMenu: 1 showPhone, 2 callPhonnix, 3
     * callNumber, 4 copy text, 5 SMS dialog and 6 toggle "call_log". Entries 1, 2 and 3 finish the
     * activity once their action has started.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            if (40 == item.getGroupId())
            {
                if (item.getItemId() == 1)
                {
                    if (currentItem != null)
                    {
                        Utils.showPhone(this, currentItem.getAddress());
                        finish();
                    }
                    return true;
                }
                else if (item.getItemId() == 3)
                {
                    if (currentItem != null)
                    {
                        Utils.callNumber(this, currentItem.getAddress());
                        finish();
                    }
                    return true;
                }
                else if (item.getItemId() == 5)
                {
                    if (currentItem != null)
                    {
                        smsAlertDialog = Utils.showSmsDialog(this, currentItem.getAddress());
                    }
                    return true;
                }
                else if (item.getItemId() == 6)
                {
                    // Flips the stored flag; the preference listener then refreshes the list, and
                    // the next context menu shows the opposite label.
                    Preferences.setSharedPreference(this, "call_log",
                                                                      !Preferences.getBooleanSharedPreference(
                                                                              this, "call_log",
                                                                              true));
                    return true;
                }
                else if (item.getItemId() == 2)
                {
                    if (currentItem != null)
                    {
                        Utils.callPhonnix(this, currentItem.getAddress());
                        finish();
                    }

                    return true;
                }
                else if (item.getItemId() == 4)
                {
                    if (currentItem != null)
                    {
                        try
                        {
                            // Below Honeycomb the older text ClipboardManager takes the message
                            // through setText; later versions put it in as plain-text ClipData.
                            // The SmsItem cast relies on entry 4 being added only for SmsItem
                            // rows.
                            int sdk = Build.VERSION.SDK_INT;
                            if (sdk < Build.VERSION_CODES.HONEYCOMB)
                            {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(
                                        CLIPBOARD_SERVICE);
                                SmsItem smsItem = (SmsItem) currentItem;
                                clipboard.setText(smsItem.getMsg());
                            }
                            else
                            {
                                android.content.ClipboardManager clipboard =
                                        (android.content.ClipboardManager) getSystemService(
                                                CLIPBOARD_SERVICE);
                                SmsItem smsItem = (SmsItem) currentItem;
                                ClipData clip =
                                        ClipData.newPlainText(
                                                "sms text",
                                                smsItem.getMsg());

                                clipboard.setPrimaryClip(clip);
                            }
                        }
                        catch (Exception ex)
                        {
                            events.logError("Copy Text error", ex);
                        }
                    }
                }

                // Any group-40 id, including one that matched no branch, counts as handled; other
                // groups and thrown exceptions go to the superclass.
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.e("ConversationActivity", "Error handling context item click", ex);
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Sets this as the current activity, locks phones (but not tablets) to portrait, and wires up
     * events, the GCM handler, the preference listener and the list. Only after that is the intent
     * read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UI.setCurrentActivity(this);

        if (!Utils.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        events = new Events(this);
        clientHandler = (GCMClientHandler) GCMHandlerManagerFactory.getHandlerManager(getApplicationContext())
                .getHandler();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);


        setContentView(R.layout.recycler);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        list = (RecyclerView) findViewById(R.id.listView);

        // Pull-to-refresh keeps the current lastItem, so it fetches only items newer than those
        // already shown.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        events.logEvent("Conversation Refresh");
                        Utils.startAsyncTask(ConversationActivity.this, new ConversationLoader());
                    }
                }
        );

        mLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(conversationAdapter);


        UI.configureTabletView(this, findViewById(R.id.listViewLayout), R.id.listView);

        Intent intent = getIntent();
        String from = intent.getStringExtra("address");

        // A missing or empty address closes the activity at once. A voicemail extra opens the main
        // activity with the same flag and closes this one.
        if (from != null && from.length() > 0)
        {
            boolean voicemail = getIntent().getBooleanExtra("voicemail", false);

            if (voicemail)
            {
                Intent mainActivityIntent = new Intent(this, Utils.getMainActivityClass(this));
                mainActivityIntent.putExtra("voicemail", true);
                startActivity(mainActivityIntent);
                finish();
                return;
            }

            // The cached list is shown before any reply arrives, and lastItem is raised to its
            // newest date so the first request asks only for newer items.
            Vector<ConversationItem> items = (Vector<ConversationItem>) FileUtils.deserializeObject(
                    this, "conversation_" + from);
            if (items != null)
            {
                conversationItems.addAll(items);
            }

            if (items != null && items.size() > 0)
            {
                for (ConversationItem item : items)
                {
                    if (item.getDate() > lastItem)
                    {
                        lastItem = item.getDate();
                    }
                }
            }

            address = from;

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);
                ContactDetails contactDetails = contactsManager.getContactDetails(this, from);

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(contactDetails.getName());
                actionBar.setSubtitle(from);
                actionBar.setDisplayShowTitleEnabled(true);
                Bitmap bitmap = contactsManager.getContactBitmap(this, from, true, true, 128);
                if (bitmap != null)
                {
                    actionBar.setDisplayUseLogoEnabled(true);
                    actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
            }

            // Registered before the loader starts, so the reply to the first request reaches
            // onMessage.
            clientHandler.addMesssageListener(this);

            Utils.startAsyncTask(this, new ConversationLoader());

            // Reopens the SMS dialog when onSaveInstanceState recorded that it was open.
            if (savedInstanceState != null && Boolean.valueOf(savedInstanceState.getBoolean("sms_dialog", false)))
            {
                smsAlertDialog = Utils.showSmsDialog(this, from);
            }
        }
        else
        {
            finish();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only rows tagged with a ConversationItem get the per-item entries; the header shows the
        // contact name, or the raw address when no details are found.
        if (v.getTag() instanceof ConversationItem)
        {
            currentItem = (ConversationItem) v.getTag();
            if (currentItem != null)
            {
                ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);

                ContactDetails contactDetails = contactsManager.getContactDetails(
                        this, currentItem.getAddress());


                if (contactDetails != null)
                {
                    menu.setHeaderTitle(contactDetails.getName());
                }
                else
                {
                    menu.setHeaderTitle(currentItem.getAddress());
                }

                menu.add(40, 3, 0, R.string.call_number);
                menu.add(40, 2, 0, R.string.call_phonnix);
                menu.add(40, 1, 0, R.string.use_number);
                menu.add(40, 5, 0, R.string.send_sms);

                // Copy text is offered only for SMS rows, which is what the cast for id 4 in
                // onContextItemSelected depends on.
                if (currentItem instanceof SmsItem)
                {
                    menu.add(40, 4, 0, R.string.copy_text);
                }
            }
        }

        // The toggle entry is added for every long-pressed view. Its label shows the action it
        // will take: hide_calls while calls are listed, show_call while they are hidden.
        boolean callLog = Preferences.getBooleanSharedPreference(this,
                                                                  "call_log", true);

        int menuId = R.string.show_call;
        if (callLog)
        {
            menuId = R.string.hide_calls;
        }

        menu.add(40, 6, 0, menuId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversation, menu);
        return true;
    }


    /**
     * Removes both listeners added in onCreate, so neither the preference store nor the GCM
     * handler keeps calling a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        GCMHandlerManagerFactory.getHandlerManager(this).getHandler().removeMessageListener(this);
    }

    /**
     * Messages for other addresses are ignored, and the address comparison ignores case. A
     * "conversation" message carries items; any other type for this address starts a new load.
     */
    @Override
    public void onMessage(String from, JSONObject obj) throws JSONException
    {
        String type = obj.optString("type");
        String conversationAddress = obj.optString("address");

        if (address.equalsIgnoreCase(conversationAddress))
        {
            if ("conversation".equalsIgnoreCase(type))
            {
                runOnUiThread(new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      swipeRefreshLayout.setRefreshing(false);
                                  }
                              }
                );

                // With "mark_as_read" on (the default), incoming items are marked read before
                // merging. SMS items get read 1 and unread 0, and calls get unread 0.
                boolean markAsRead = Preferences.getBooleanSharedPreference(this, "mark_as_read", true);

                // A missing "since" gives 0, which makes updateConversationItems replace the whole
                // list rather than append.
                long lastDate = obj.optLong("since");

                JSONArray conversation = obj.optJSONArray("conversation");

                ArrayList<ConversationItem> items = new ArrayList<ConversationItem>();
                if (conversation != null)
                {
                    for (int i = 0; i < conversation.length(); i++)
                    {
                        JSONObject o = conversation.optJSONObject(i);

                        if (o != null)
                        {
                            // The "sms" flag is checked first; entries with neither flag, and
                            // non-object entries, are dropped.
                            if (o.optBoolean("sms"))
                            {
                                SmsItem item = SmsItem.fromJSON(o);
                                if (markAsRead)
                                {
                                    item.setRead(1);
                                    item.setUnread(0);

                                }

                                items.add(item);
                            }
                            else if (o.optBoolean("call"))
                            {
                                CallLogItem item = CallLogItem.fromJSON(o);
                                if (markAsRead)
                                {
                                    item.setUnread(0);
                                }

                                items.add(item);

                            }
                        }
                    }

                    // Merging happens only when the array is present, but the widgets are
                    // refreshed for every "conversation" message.
                    updateConversationItems(items, lastDate);
                }

                GalmeVanWidgetProvider.updateWidgets(getApplicationContext());
            }
            else
            {
                Utils.startAsyncTask(this, new ConversationLoader());
            }
        }
    }


    /**
     * Home closes the activity. Refresh resets lastItem to 0 first, so the loader asks for every
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        if (id == R.id.action_settings)
        {
            openSettings();
            return true;
        }
        else if (id == R.id.action_call)
        {
            Utils.callNumber(this, address);

            return true;
        }
        else if (id == R.id.action_phonnix)
        {
            Utils.callPhonnix(this, address);

            return true;

        }
        else if (id == R.id.action_refresh)
        {
            events.logEvent("Conversation Refresh Menu");
            lastItem = 0;
            Utils.startAsyncTask(this, new ConversationLoader());
            return true;
        }
        else if (id == R.id.action_sms)
        {
            smsAlertDialog = Utils.showSmsDialog(this, address);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Added again on every resume, as in onCreate and after a failed send.
        clientHandler.addMesssageListener(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only an open dialog is recorded; onCreate checks this flag to show the dialog again.
        if (smsAlertDialog != null && smsAlertDialog.isShowing())
        {
            outState.putBoolean("sms_dialog", true);
        }
    }


    /**
     * Clears the unread counts of the handler's inbox items for this address. The "inbox" file is
     * saved and the widgets are updated only when at least one count actually changed.
     */
    public void onStart()
    {
        super.onStart();

        UI.setCurrentActivity(this);

        try
        {
            Collection<ConversationItem> items = clientHandler.getConversationItems();
            boolean changed = false;
            for (ConversationItem item : items)
            {
                if (item.getAddress().equals(address))
                {
                    if (item.getUnread() > 0)
                    {
                        item.setUnread(0);
                        changed = true;
                    }
                }
            }

            if (changed)
            {
                FileUtils.serializeObject(this, clientHandler.getConversationItems(), "inbox");
                GalmeVanWidgetProvider.updateWidgets(this);
            }
        }
        catch (Exception e)
        {
            Log.e("ConversationActivity", "Update Error", e);
        }
    }


    public void onStop()
    {
        super.onStop();
    }

    /**
     * Compares the second item's date to the first's, so sorting is newest first: dates 100 and
     * 200 are ordered 200, 100.
     */
    private final class ItemsComparator implements Comparator<ConversationItem>
    {
        @Override
        public int compare(ConversationItem item, ConversationItem item2)
        {
            return item2.getDate().compareTo(item.getDate());
        }
    }


    /**
     * Sends the request for new items; the items themselves arrive later through onMessage, and
     * the task's result reports only whether the send succeeded.
     */
    private class ConversationLoader extends AsyncTask<Void, Integer, Boolean>
    {

        /**
         * Shows the refresh spinner, posted to the layout so it runs on its thread.
         */
        public void onPreExecute()
        {
            try
            {
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    swipeRefreshLayout.setRefreshing(true);
                                                }
                                            }
                    );
                }
            }
            catch (Exception ex)
            {
                events.logError("PreExecute Error", ex);
                Log.e("ConversationActivity", "PreExecute Error", ex);
            }
        }


        protected Boolean doInBackground(Void... items1)
        {
            try
            {
                JSONObject object = new JSONObject();
                object.put("action", "conversation");
                object.put("address", address);
                // Tells the other side which items are already held; 0 asks for the full
                // conversation.
                object.put("since", lastItem);
                object.put("mark_as_read", Preferences.getBooleanSharedPreference(
                        ConversationActivity.this, "mark_as_read", true));

                GalmeVanClient client = GalmeVanClient.getInstance();
                // The send result becomes the task result; any exception while building or sending
                // gives false.
                return client.sendMessage("inbox", object);
            }
            catch (Exception ex)
            {
                Log.e("ConversationActivity", "Inbox error", ex);
                return false;
            }
        }


        public void onPostExecute(Boolean success)
        {
            // On a failed send the listener is added again and the refresh indicator is cleared;
            // this keeps the activity registered for later messages.
            if (!success)
            {
                if (swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
                clientHandler.addMesssageListener(ConversationActivity.this);
            }
        }
    }


    /**
     * When getItems is empty, the adapter reports one row of view type 0, which inflates the
     * call_log_empty placeholder. Otherwise each item is one row of type 1 using call_log_item.
     */
    public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder>
    {


        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public final View mainView;

            public ViewHolder(View view)
            {
                super(view);
                this.mainView = view;
            }
        }

        @Override
        public ConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            if (viewType == 0)
            {
                View view = getLayoutInflater().inflate(R.layout.call_log_empty, list, false);
               return new ViewHolder(view);
            }
            else
            {
                View view = getLayoutInflater().inflate(R.layout.call_log_item, list, false);
                return new ViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(ConversationAdapter.ViewHolder viewHolder, int i)
        {
            // Skips binding the placeholder row, since position 0 has no item when the list is
            // empty.
            if (getItems().size() > 0)
            {
                getLogView(i, getItems().get(i), viewHolder);
            }
        }

        @Override
        public int getItemCount()
        {
            int size = getItems() == null ? 0 : getItems().size();

            return (size > 0) ? size : 1;
        }


        public int getItemViewType(int position)
        {
            if (getItems() == null || getItems().size() == 0)
            {
                return 0;
            }

            return 1;
        }


        /**
         * Dispatches by item type. onBindViewHolder ignores the returned view, so only what the
         * bind methods set on the holder takes effect; an item of another type leaves the holder
         * unchanged.
         */
        public View getLogView(int i, ConversationItem item, ViewHolder viewHolder)
        {
            if (item instanceof CallLogItem)
            {
                return getCallLogView((CallLogItem) item, i, viewHolder);
            }
            else if (item instanceof SmsItem)
            {
                return getSmsView((SmsItem) item, i, viewHolder);
            }
            else
            {
                return LayoutInflater.from(ConversationActivity.this).inflate(
                        R.layout.call_log_item, list, false);
            }
        }

    }

}
