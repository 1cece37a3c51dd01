/*
 * Shows the call history in a RecyclerView. It fills the list first from the local SQLite cache
 * and then from the remote call API, merges runs of unanswered calls into aggregate rows, and
 * draws day headers; it also supports search, paging, multi-select and deletion. Background
 * AsyncTasks hold the fragment only through a WeakReference and do database or network work off
 * the main thread; in onPostExecute they write into the shared conversationsItems list, call
 * aggregateItems and notify the adapter. lastItem holds the newest date seen, so later server
 * loads fetch only newer calls, and setting it to zero makes the next load a full reload that
 * clears the list. getItems decides whether the adapter shows search results or the full list, and
 * binding the last row requests the next older page.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;
import com.galmevan.android.data.VoiceItem;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.phone.call.AggregatedCallsLogEntry;
import com.galmevan.android.phone.call.CallLogListener;
import com.galmevan.android.phone.call.CallLogManagerFactory;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.ui.menu.FloatingActionBarListener;
import com.galmevan.android.ui.menu.MenuClickListener;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.BitmapWorkerTask;
import com.galmevan.android.utils.CallUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogFragment extends Fragment implements BackPressListenerFragment, CallLogListener, ReloadListenerFragment,
        SharedPreferences.OnSharedPreferenceChangeListener, FloatingActionBarListener {

    /**
     * Time-of-day formatter in the device's medium style; each row shows only its time, and the
     * calendar date appears in the day header drawn by handleDateHeader.
     */
    private final static DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Positions of rows that getLogView has filled at least once, each stored once; cleared when a
     * new view is created and when a server load finishes.
     */
    private final Collection<Integer> animationList = new ArrayList<>();
    private final CallLogAdapter callLogAdapter = new CallLogAdapter();
    private final AtomicReference<View> currentSwipeLayout = new AtomicReference<>();
    /**
     * Newest item date seen so far, raised by row binding and by every load. Server loads ask for
     * calls after this value, and zero marks a full reload that clears the list first.
     */
    private long lastItem = 0;
    private View callLogView = null;
    private Events events;
    private RecyclerView list;
    private String filter;
    /**
     * Search results from the database for the current filter; getItems shows them in place of the
     * full list only while the filter is non-empty and this list has entries.
     */
    private final List<ConversationItem> filterItems = new LinkedList<>();
    /**
     * The full list in display order, newest first after a server load, with runs of unanswered
     * calls folded into aggregate rows by aggregateItems. Tasks change it in onPostExecute on the
     * main thread.
     */
    private final List<ConversationItem> conversationsItems = new LinkedList<>();
    /**
     * Only cleared, together with the list, when a server load turns out to be a full reload.
     */
    private final Map<String, ConversationItem> conversations = new LinkedHashMap<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while at least one row is selected; it changes what Back, the floating menu button and
     * a tap on a contact picture do.
     */
    private boolean selectModeOn;
    /**
     * The running search, kept so a new query can cancel it and only the latest one publishes
     * results.
     */
    private FilterCallLogsTask filterTask;
    private LinearLayoutManager mLayoutManager;
    /**
     * The row item whose context menu is open; set in onCreateContextMenu and read when a menu
     * entry is picked.
     */
    private ConversationItem currentEntry;
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    /**
     * Set by the paging task when the server returns a short page; once true, reaching the bottom
     * stops asking for older calls until a new view resets it.
     */
    private boolean reachedEndOfCalls = false;
    /**
     * The paging task last started, checked so a second one is not started while it is still
     * running.
     */
    private LoadMoreYeloCallsTask loadMoreTask;

    /**
     * Walks the list from startFrom, comparing each row with the row kept before it and folding
     * matches together. Work is done on a copy whose removals and replacements shift indexes, then
     * copied back. Example: [missed X, missed X, incoming Y] from 0 becomes [aggregate of the two
     * missed X calls, incoming Y]. An out-of-range startFrom, including any value on an empty
     * list, leaves the list untouched. Every item must be a CallLogItem or the cast fails.
     */
    private void aggregateItems(int startFrom) {
        final int size = conversationsItems.size();
        if (startFrom < 0 || startFrom >= size) {
            return;
        }
        // Edits go to a copy, so the shared list keeps its old contents until the whole pass is
        // done.
        final List<ConversationItem> itemsCopy = new ArrayList<>(conversationsItems);
        CallLogItem currentItem = (CallLogItem) itemsCopy.get(startFrom);
        for (int i = startFrom + 1; i < itemsCopy.size(); i++) {
            final CallLogItem nextItem = (CallLogItem) itemsCopy.get(i);
            // unanswered calls of the same type from the same number get merged
            if (currentItem.getAddress().equals(nextItem.getAddress())
                    && (currentItem.getDuration() == 0) && (nextItem.getDuration() == 0)
                    && (currentItem.getCallType() == nextItem.getCallType())) {
                if (nextItem instanceof AggregatedCallsLogEntry) {
                    // The next row is already an aggregate: the current row is removed and added
                    // into it, and the aggregate becomes the row that later neighbours are
                    // compared with.
                    itemsCopy.remove(itemsCopy.indexOf(currentItem));
                    ((AggregatedCallsLogEntry) nextItem).addCall(currentItem);
                    currentItem = nextItem;
                } else if (currentItem instanceof AggregatedCallsLogEntry) {
                    ((AggregatedCallsLogEntry) currentItem).addCall(nextItem);
                    // The current row is an aggregate: the next row is added into it and leaves
                    // the list, so the aggregate keeps its position.
                    itemsCopy.remove(nextItem);
                } else {
                    // Neither row is an aggregate: the current row is replaced in place by a new
                    // aggregate built from it, and the next row is removed and added into that
                    // aggregate. After the decrement below, the loop looks at whatever now follows
                    // the aggregate, so a third match joins the same group.
                    final int indexOfCurrent = itemsCopy.indexOf(currentItem);
                    final AggregatedCallsLogEntry aggregatedCallsLogEntry = new AggregatedCallsLogEntry(currentItem);
                    itemsCopy.remove(indexOfCurrent);
                    itemsCopy.add(indexOfCurrent, aggregatedCallsLogEntry);
                    itemsCopy.remove(nextItem);
                    aggregatedCallsLogEntry.addCall(nextItem);
                    currentItem = aggregatedCallsLogEntry;
                }
                // re pick up the current item
                i--;
            } else {
                // No match: comparison moves on, so only consecutive rows are merged; a matching
                // call further down, after an unrelated row, stays separate.
                currentItem = nextItem;
            }
        }
        // The shared list is refilled in place, so anything holding a reference to it sees the new
        // contents.
        conversationsItems.clear();
        conversationsItems.addAll(itemsCopy);
    }

    /**
     * Returns true if any CallLogItem in the list currently shown is selected; used to decide
     * whether select mode ends after an unselect.
     */
    private boolean checkSelected() {
        for (ConversationItem item : getItems()) {
            if ((item instanceof CallLogItem) && (((CallLogItem) item).isSelected())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for confirmation, then hands the single item to DeleteCallTask. When UI.getAlert
     * returns null, no dialog is shown and nothing is deleted.
     */
    private void deleteCall(final CallLogItem item) {
        final Activity activity = getActivity();
        AlertDialog.Builder alert = UI.getAlert(activity, R.string.delete, R.string.delete_item, -1);
        if (alert != null) {
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The task removes the item on the server first, then from the
                            // database, and finally from the list.
                            Utils.startAsyncTask(getActivity(), new DeleteCallTask(CallLogFragment.this), item);

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Collects every selected CallLogItem from the shown list and clears their selection flags;
     * after confirmation it deletes them as one DeleteCallTask batch. With nothing selected it
     * returns without a dialog.
     */
    private void deleteSelectedCalls() {
        final List<ConversationItem> selectedItems = new ArrayList<>();
        for (ConversationItem item : Collections.synchronizedList(getItems())) {
            if (item instanceof CallLogItem) {
                final CallLogItem callLogItem = (CallLogItem) item;
                if (callLogItem.isSelected()) {
                    selectedItems.add(callLogItem);
                    // Flags are cleared while collecting, so the rows end up unselected whether
                    // the dialog is confirmed or cancelled; the items stay in the captured list
                    // for the task.
                    callLogItem.setSelected(false);
                }
            }
        }
        if (selectedItems.isEmpty()) {
            return;
        }
        final Activity activity = getActivity();
        AlertDialog.Builder alert = UI.getAlert(activity, R.string.delete, R.string.delete_item, -1);
        if (alert != null) {
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // All selected items go to a single task run, so the server receives one
                    // comma-separated id list.
                    Utils.startAsyncTask(getActivity(), new DeleteCallTask(CallLogFragment.this), selectedItems.toArray(new CallLogItem[0]));

                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();
        }
    }

    /**
     * Fills a recycled call_log_item row for one call: labels, icons, click handlers for calling,
     * texting, deleting, playing and sharing, selection handling, the date header and the contact
     * picture. Returns null and changes nothing if the holder has no view or the view lacks
     * callLayout. The listeners set here capture position, so they refer to the row's place at
     * bind time.
     */
    private View getCallLogView(final int position, final CallLogItem call, final CallLogAdapter.ViewHolder mainViewHolder) {
        final View mainView = mainViewHolder.mainView;
        if (mainView == null) {
            return null;
        }
        // A layout without callLayout, such as the empty placeholder, is left alone.
        if (mainView.findViewById(R.id.callLayout) == null) {
            return null;
        }
        mainView.setTag(call);
        // The tagged action menu is hidden on every bind because rows are recycled; a row reused
        // for another call must not open with the previous call's menu showing.
        final View menu = mainView.findViewWithTag("menu");
        menu.setVisibility(View.GONE);
        final TextView tvCallDuration = (TextView) mainView.findViewById(R.id.callDuration);
        final int duration = call.getDuration();
        final ImageView ivCall = (ImageView) mainView.findViewById(R.id.imageCall);
        if (duration <= 0) {
            tvCallDuration.setVisibility(View.GONE);
        } else {
            tvCallDuration.setVisibility(View.VISIBLE);
        }
        final TextView tvCallMsg = (TextView) mainView.findViewById(R.id.message);
        tvCallMsg.setVisibility(View.GONE);
        final String from = call.getAddress();
        final ImageView ivCallNew = (ImageView) mainView.findViewById(R.id.imageCallNew);
        // The new-call marker shows only for unread calls that are neither incoming nor outgoing,
        // such as missed or blocked calls.
        if (call.getUnread() != 0 && call.getCallType() != CallLog.Calls.INCOMING_TYPE && call.getCallType() != CallLog.Calls.OUTGOING_TYPE) {
            if (call.getCallType() == CallLog.Calls.MISSED_TYPE) {
                if (call.getId() != null) {
                    // For a missed call with an id, the call-log manager is asked to load that one
                    // row through an _ID selection string, e.g. "_id = 42".
                    CallLogManagerFactory.getCallLogManager().loadCallLog(getActivity(), CallLog.Calls._ID + " = " + call.getId(), null,
                            true, 1);
                }
            }
            ivCallNew.setVisibility(View.VISIBLE);
        } else {
            ivCallNew.setVisibility(View.GONE);
        }
        tvCallDuration.setText(Utils.getDurationText(call.getDuration()));
        mainView.setOnClickListener(new MenuClickListener(mainView));
        final TextView callFromNumberTV = (TextView) mainView.findViewById(R.id.callFromNumber);
        final TextView callFromTV = (TextView) mainView.findViewById(R.id.callFrom);
        // The formatted number is shown straight away; LoadCallContactDetails then runs in the
        // background with both name fields and the call.
        callFromTV.setText(Utils.getPrettyNumber(getContext(), from));
        Utils.startAsyncTask(getActivity(), new LoadCallContactDetails(getActivity(), callFromTV, callFromNumberTV, call), new Void[0]);
        final TextView callDate = (TextView) mainView.findViewById(R.id.callDate);
        final long date = call.getDate();
        // Binding also raises lastItem, so rows shown on screen move the starting point of the
        // next incremental server load.
        if (lastItem < date) {
            lastItem = date;
        }
        callDate.setText(df.format(new Date(date)));
        final ImageView ivCallBack = (ImageView) mainView.findViewById(R.id.imageCallBack);
        // Internal calls get a different call-back icon and are redialled through
        // Utils.callPhonnix instead of Utils.callNumber.
        if (call.isInternal()) {
            ivCallBack.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.yelo_list));
        } else {
            ivCallBack.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.ic_answer));
        }
        ivCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call.isInternal()) {
                    Utils.callPhonnix(getActivity(), call.getAddress());
                } else {
                    // do the native call
                    Utils.callNumber(getActivity(), call.getAddress());
                }
            }
        });
        // The type badge takes its text and colour from the call type; blocked calls reuse the
        // missed colour.
        final CardView callType = (CardView) mainView.findViewById(R.id.callType);
        final TextView callTypeTV = (TextView) mainView.findViewById(R.id.callTypeText);
        if (CallLog.Calls.INCOMING_TYPE == call.getCallType()) {
            callTypeTV.setText(R.string.incoming);
            callType.setCardBackgroundColor(getResources().getColor(R.color.icon_incoming));
        }
        if (CallLog.Calls.MISSED_TYPE == call.getCallType()) {
            callTypeTV.setText(R.string.missed);
            callType.setCardBackgroundColor(getResources().getColor(R.color.icon_missed));
        }
        if (CallLog.Calls.OUTGOING_TYPE == call.getCallType()) {
            callTypeTV.setText(R.string.outgoing);
            callType.setCardBackgroundColor(getResources().getColor(R.color.icon_outgoing));
        }
        if (CallLog.Calls.BLOCKED_TYPE == call.getCallType()) {
            callTypeTV.setText(R.string.blocked);
            callType.setCardBackgroundColor(getResources().getColor(R.color.icon_missed));
        }
        // The same name is set on the image and passed to the contact activity, so the
        // shared-element transition can match them on API 21 and above.
        final String transitionName = "call_" + call.getYeloId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivCall.setTransitionName(transitionName);
        }
        mainView.findViewById(R.id.callPhonnix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                Utils.callPhonnix(getActivity(), call.getAddress());
                // Rebinding this position runs the bind again, which hides the action menu once
                // the action is launched.
                callLogAdapter.notifyItemChanged(position);
            }
        });
        mainView.findViewById(R.id.callNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                Utils.callNumber(getActivity(), call.getAddress());
                callLogAdapter.notifyItemChanged(position);
            }
        });
        // Texting is offered only for numbers that Utils.isMobileNumber accepts; otherwise the
        // button is hidden, so a recycled row does not keep it.
        if (Utils.isMobileNumber(from)) {
            mainView.findViewById(R.id.smsNumber).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.smsNumber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    Utils.composeSms(getActivity(), call.getAddress());
                    callLogAdapter.notifyItemChanged(position);
                }
            });
        } else {
            mainView.findViewById(R.id.smsNumber).setVisibility(View.GONE);
        }

        mainView.findViewById(R.id.deleteCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                deleteCall(call);
            }
        });

        // Play and share appear only for calls that carry a recording reference; otherwise both
        // are hidden.
        if (call.getRecording() != null) {
            final ImageView ivCallPlay = (ImageView) mainView.findViewById(R.id.playCall);
            ivCallPlay.setOnClickListener(new PlaybackClickListener(call, ivCall, true));
            ivCallPlay.setVisibility(View.VISIBLE);
            final ImageView ivCallShare = (ImageView) mainView.findViewById(R.id.shareCall);

            ivCallShare.setVisibility(View.VISIBLE);
            ivCallShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);
                    events.logEvent("Share Call Recording");
                    final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("audio/mp3");
                    // The recording reference itself is sent as the text extra, while the MIME
                    // type is set to audio/mp3.
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, call.getRecording());
                    startActivity(Intent.createChooser(sendIntent, "Share with..."));
                }
            });
        } else {
            mainView.findViewById(R.id.playCall).setVisibility(View.GONE);
            mainView.findViewById(R.id.shareCall).setVisibility(View.GONE);
        }
        final View contactImageLayout = mainView.findViewById(R.id.imageContainer);
        contactImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode a tap on the picture toggles selection of the item currently
                // tagged on the row; otherwise it opens the contact's call history with a
                // shared-element animation.
                if (selectModeOn) {
                    final CallLogItem item = (CallLogItem) mainView.getTag();
                    if (item == null) {
                        return;
                    }
                    item.setSelected(!item.isSelected());
                    updateSelectedView(mainView);
                } else {
                    final Intent intent = new Intent(getActivity(), ContactCallLogActivity.class);
                    intent.putExtra("address", call.getAddress());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.putExtra("contact_transition", transitionName);
                    }
                    AnimationUtils.openActivityFromView(getActivity(), v, transitionName, intent);
                }
            }
        });
        contactImageLayout.setLongClickable(true);
        contactImageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The tag is read at click time instead of using the captured call, so a recycled
                // row toggles the item it now shows. Returning true consumes the long press.
                final CallLogItem item = (CallLogItem) mainView.getTag();
                if (item == null) {
                    return false;
                }
                item.setSelected(!item.isSelected());
                updateSelectedView(mainView);
                return true;
            }
        });

        ivCall.setVisibility(View.VISIBLE);
        ivCall.setTag(call);
        TextView creditsTV = (TextView) mainView.findViewById(R.id.callCredits);
        if (call.getCredits() > 0) {
            // Credits use US grouping and one decimal, e.g. 1234.56 becomes "1,234.6"; zero or
            // negative credits hide the whole credits block.
            creditsTV.setText(String.format(Locale.US, "%1$,.1f", call.getCredits()));
            creditsTV.setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.callCreditsLayout).setVisibility(View.VISIBLE);
        } else {
            mainView.findViewById(R.id.callCreditsLayout).setVisibility(View.GONE);
        }
        // The header is decided against the list the adapter is showing, which is the filtered
        // list during a search.
        handleDateHeader(mainView, getItems(), position);
        setContactImage(ivCall, from);
        updateSelectedView(mainView);
        // Registered on each bind; onCreateContextMenu reads the item from the row's tag.
        registerForContextMenu(mainView);
        return mainView;
    }

    private YeloCallLogsTask getCallLogsTask(boolean before, long lastItem) {
        return new YeloCallLogsTask(this, before, lastItem);
    }

    /**
     * Inflates the recycler layout and resets list state: both lists are emptied, the filter is
     * cleared, lastItem is set to zero and the end-of-calls flag is cleared. It then wires
     * pull-to-refresh, the layout manager, the adapter and the scroll listeners, and starts
     * LoadSQLCalls so cached calls appear before any server answer. The host activity must be of
     * the main-activity type that the scroll detector casts it to.
     */
    private View getFragmentView(final LayoutInflater inflater, final ViewGroup container) {
        this.conversationsItems.clear();
        this.filterItems.clear();
        this.filter = null;
        this.lastItem = 0;
        reachedEndOfCalls = false;
        final View view = inflater.inflate(R.layout.recycler, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        list = (RecyclerView) view.findViewById(R.id.listView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                events.logEvent("Call Log Refresh");
                // Without an account token the spinner is stopped and nothing loads; with one, any
                // search is dropped and an incremental server load starts from lastItem.
                if (!Utils.checkAccountToken(getActivity())) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    resetFilter();
                    Utils.startAsyncTask(getActivity(), getCallLogsTask(false, lastItem));
                }
            }
        });
        mLayoutManager = new NpaLinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(callLogAdapter);
        list.setOnTouchListener(scrollingDetector);
        list.addOnScrollListener(new MainActivityScrollDetector((GalmeVanMainActivity) getActivity()));
        final View listViewLayout = view.findViewById(R.id.listViewLayout);
        UI.configureTabletView(getActivity(), listViewLayout, R.id.listView);
        // load the locally stored calls first
        Utils.startAsyncTask(getActivity(), new LoadSQLCalls(this));
        currentSwipeLayout.set(null);
        return view;
    }

    /**
     * Search results are shown only when a non-empty filter is set and the search found something;
     * a search with no hits, or no filter, falls back to the full list. Example: filter "ann" with
     * 3 hits shows 3 rows, while filter "zzz" with 0 hits shows every call.
     */
    private List<ConversationItem> getItems() {
        if (this.filter != null && this.filter.length() > 0 && this.filterItems.size() > 0) {
            return this.filterItems;
        }
        return this.conversationsItems;
    }

    /**
     * Fills a row for an SMS item: message text, sender, time, a sent or received icon, and call
     * and text buttons. Unlike call rows, it loads the contact picture synchronously here and has
     * no selection or delete handling.
     */
    private View getSmsView(final int position, final SmsItem sms, CallLogAdapter.ViewHolder mainViewHolder) {
        final View mainView = mainViewHolder.mainView;
        mainView.setTag(sms);

        final TextView tvCallMsg = (TextView) mainView.findViewById(R.id.message);
        tvCallMsg.setVisibility(View.VISIBLE);
        tvCallMsg.setText(sms.getMsg());

        final TextView tvCallDuration = (TextView) mainView.findViewById(R.id.callDuration);
        tvCallDuration.setVisibility(View.INVISIBLE);
        final ImageView ivCall = (ImageView) mainView.findViewById(R.id.imageCall);
        final String from = sms.getAddress();
        final ImageView ivCallNew = (ImageView) mainView.findViewById(R.id.imageCallNew);
        // The new marker is hidden once the message is read or its unread count is zero or less.
        if (sms.getRead() > 0 || sms.getUnread() <= 0) {
            ivCallNew.setVisibility(View.GONE);
        }
        mainView.setOnClickListener(new MenuClickListener(mainView));

        final TextView callFromTV = (TextView) mainView.findViewById(R.id.callFrom);
        String name = sms.getName();

        // A name equal to the address is not shown twice; with a distinct name the sender is drawn
        // on two lines, name above number.
        if (name != null && name.length() > 0 && !name.equals(from)) {
            callFromTV.setText(name + "\n" + sms.getAddress());
        } else {
            callFromTV.setText(sms.getAddress());
        }
        final TextView callDate = (TextView) mainView.findViewById(R.id.callDate);
        final long date = sms.getDate();
        if (lastItem < date) {
            lastItem = date;
        }
        callDate.setText(df.format(new Date(date)));
        final ImageView ivSmsStatus = (ImageView) mainView.findViewById(R.id.imageCallStatus);
        if (sms.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
            ivSmsStatus.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.sms_sent));
        } else {
            ivSmsStatus.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.sms_received));
        }

        mainView.findViewById(R.id.callPhonnix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                Utils.callPhonnix(getActivity(), sms.getAddress());

            }
        });

        mainView.findViewById(R.id.smsNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                Utils.composeSms(getActivity(), sms.getAddress());
            }
        });

        mainView.findViewById(R.id.callNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationUtils.applyFadeInAnimation(v);
                Utils.callNumber(getActivity(), sms.getAddress());
            }
        });

        final Bitmap bitmap = ContactsManagerFactory.getContactsManager(getContext()).getContactBitmap(getActivity(), from, true, true, 128);
        if (bitmap != null) {
            ivCall.setImageBitmap(bitmap);
        }
        registerForContextMenu(mainView);
        return mainView;

    }

    /**
     * Shows the date header on an item unless the previous item falls on the same day.
     */
    public static void handleDateHeader(final View mainView, final List<? extends ConversationItem> list, final int position) {
        // An empty or null list leaves the header untouched; otherwise position must be a valid
        // index into list.
        if (list == null || list.isEmpty()) {
            return;
        }
        final ConversationItem item = list.get(position);
        final View headerViewGroup = mainView.findViewById(R.id.itemTitleCard);
        final TextView headerView = (TextView) mainView.findViewById(R.id.itemTitleText);
        boolean show = true;
        if (position > 0) {
            final ConversationItem lastItem = list.get(position - 1);
            // check if last item date is the same, meaning we do not need this header
            final Calendar lastItemDate = Calendar.getInstance();
            // Both dates are read in the device's default time zone, so days split at local
            // midnight: items at 23:50 and at 00:10 the next day each get a header.
            lastItemDate.setTimeInMillis(lastItem.getDate());
            final Calendar itemDate = Calendar.getInstance();
            itemDate.setTimeInMillis(item.getDate());
            // Year and day of the year are compared, so two items a year apart get their own headers.
            if (lastItemDate.get(Calendar.YEAR) == itemDate.get(Calendar.YEAR)
                    && lastItemDate.get(Calendar.DAY_OF_YEAR) == itemDate.get(Calendar.DAY_OF_YEAR)) {
                show = false;
            }
        }
        if (show) {
            // The header uses the default date style, while the row itself shows only the time
            // through df.
            final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            headerViewGroup.setVisibility(View.VISIBLE);
            headerView.setText(dateFormat.format(item.getDate()));
        } else {
            headerViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * True while a filter is set and the last search produced rows; it suppresses paging and makes
     * Back clear the search.
     */
    private boolean isFilterEnabled() {
        return this.filterItems.size() > 0 && this.filter != null;
    }

    /**
     * Shows the cached contact picture if there is one and hides the initials. Otherwise it shows
     * the background resource that Image.getContactBackground picks for the address, puts the
     * initials on top and starts BitmapWorkerTask to fetch a 128-pixel picture into the same view.
     */
    private void setContactImage(final ImageView ivIcon, final String address) {
        // always do a read only from cache here
        final Bitmap bitmap = ContactsManagerFactory.getContactsManager(getActivity()).getContactBitmapFromCache(address, true, false, 128);
        // The initials view is looked up by tag in the image's parent; layouts without it just
        // skip the initials.
        final TextView initialsTV = (TextView) ((View) ivIcon.getParent()).findViewWithTag("initials");
        if (bitmap != null) {
            ivIcon.setImageBitmap(bitmap);
            if (initialsTV != null) {
                initialsTV.setVisibility(View.GONE);
            }
        } else {
            ivIcon.setImageBitmap(Image.getBitmapFromXmlResource(getActivity(), Image.getContactBackground(address), true));
            // show initials
            if (initialsTV != null) {
                initialsTV.setText(UI.getInitials(getActivity(), address));
                initialsTV.setVisibility(View.VISIBLE);
            }
            final BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), ivIcon, address, false);
            task.setWidth(128);
            Utils.startAsyncTask(getActivity(), task);
        }
    }

    /**
     * Draws the selection state of the row's tagged CallLogItem and keeps select mode in step. The
     * first selection turns the floating button into a delete button and sets selectModeOn;
     * unselecting the last one restores the button and leaves select mode.
     */
    private void updateSelectedView(final View mainView) {
        final CallLogItem item = (CallLogItem) mainView.getTag();
        if (item == null) {
            return;
        }
        GalmeVanMainActivity activity = (GalmeVanMainActivity) getActivity();
        // Animations run only when this fragment is the one on screen; otherwise the row switches
        // state directly, without waiting for an animation end.
        final boolean currentFragment = (activity != null) && (activity.getCurrentFragment() instanceof CallLogFragment);
        if (item.isSelected()) {
            if (currentFragment) {
                final View view = mainView.findViewById(R.id.contactImageLayout);
                // The check mark appears only after the 500 ms fade of the picture ends, so the
                // two do not overlap.
                final Animation fadeAnimation = AnimationUtils.applyFadeOutAndZoomOutAnimation(view, 500, true);
                fadeAnimation.setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        final ImageView ivSelect = (ImageView) mainView.findViewById(R.id.imageSelected);
                        ivSelect.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.selected_list));
                        ivSelect.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mainView.findViewById(R.id.contactImageLayout).setVisibility(View.GONE);
                final ImageView ivSelect = (ImageView) mainView.findViewById(R.id.imageSelected);
                ivSelect.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.selected_list));
                ivSelect.setVisibility(View.VISIBLE);

            }
            // The menu is switched only on the first selection, not again for each further row.
            if (!selectModeOn) {
                UI.updateMenu(getActivity(), R.color.fab_delete, R.drawable.ic_action_action_delete);
            }
            selectModeOn = true;

        } else {
            mainView.findViewById(R.id.imageSelected).setVisibility(View.GONE);
            if (currentFragment) {
                final View view = mainView.findViewById(R.id.contactImageLayout);
                AnimationUtils.applyFadeInAndZoomAnimation(view, 500, false);
            }
            // checkSelected scans the shown list, so select mode ends only when no row there is
            // still selected.
            if (selectModeOn && !checkSelected()) {
                UI.resetMenu(getActivity());
                selectModeOn = false;
            }
        }
    }

    /**
     * Starts a database search for the query, lower-cased and trimmed; a null or empty query
     * clears the search instead. A query of only spaces passes the empty check and is searched as
     * an empty string.
     */
    public void applyFilter(String query) {
        if (query == null || query.isEmpty()) {
            resetFilter();
            return;

        }
        this.filter = query.toLowerCase().trim();
        // A search still running for an older query is cancelled, so its results are never
        // published.
        if (filterTask != null) {
            filterTask.cancel(true);
        }
        filterTask = new FilterCallLogsTask(this);
        Utils.startAsyncTask(getActivity(), filterTask, new Void[0]);
    }

    /**
     * Back first leaves select mode, then clears an active search; only when neither applies does
     * it return false, so the activity handles Back.
     */
    @Override
    public boolean onBackPressed() {
        if (selectModeOn) {
            resetSelected();
            selectModeOn = false;
            UI.resetMenu(getActivity());
            return true;
        } else {
            if (isFilterEnabled()) {
                this.filterItems.clear();
                this.filter = null;
                callLogAdapter.notifyDataSetChanged();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Called by the call-log manager this fragment registered with; fetches calls newer than
     * lastItem without clearing the list.
     */
    @Override
    public void onCallLogChanged() {
        Utils.startAsyncTask(getActivity(), getCallLogsTask(false, this.lastItem));
    }

    /**
     * Acts on currentEntry, which was stored when the menu opened. Handles ids 1 (copy number), 7
     * (copy voicemail text), 3 and 4 (call through Utils.callNumber or Utils.callPhonnix), 5 (flip
     * the call_log preference), 2 (full reload) and 6 (delete with confirmation). Any group-0 item
     * is reported as handled; other groups return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (item.getGroupId() == 0) {
            if (item.getItemId() == 1) {
                if (currentEntry != null) {
                    final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText("Assistant Number", currentEntry.getAddress());
                    clipboard.setPrimaryClip(clip);
                    UI.showLongToast(getActivity(), R.string.number_copied_to_clipboard);
                }
            } else if (item.getItemId() == 7) {
                if ((currentEntry != null) && (currentEntry instanceof VoicemailItem)) {
                    final VoicemailItem voiceItem = (VoicemailItem) currentEntry;
                    final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText("Assistant Voicemail", voiceItem.getText());
                    clipboard.setPrimaryClip(clip);
                    UI.showLongToast(getActivity(), R.string.text_copied_to_clipboard);
                }
            } else if (item.getItemId() == 3) {
                if (currentEntry != null) {
                    Utils.callNumber(activity, currentEntry.getAddress());
                }
            } else if (item.getItemId() == 4) {
                if (currentEntry != null) {
                    Utils.callPhonnix(activity, currentEntry.getAddress());
                }
            } else if (item.getItemId() == 5) {
                // invert the current setting
                final boolean value = Preferences.getBooleanSharedPreference(getActivity(), "call_log", true);
                // The default is true, so with nothing stored the first use stores false.
                Preferences.setSharedPreference(getActivity(), "call_log", !value);
            } else if (item.getItemId() == 2) {
                // refresh stuff
                lastItem = 0;
                // Zeroing lastItem first turns this into a full reload that clears and rebuilds
                // the list.
                Utils.startAsyncTask(getActivity(), getCallLogsTask(false, this.lastItem));
            } else if (item.getItemId() == 6) {
                final CallLogItem callItem = (CallLogItem) currentEntry;
                if (callItem != null) {
                    deleteCall(callItem);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the context menu for a row whose tag is a ConversationItem and remembers that item in
     * currentEntry. Copy-text is added only for voicemail items with text.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getTag() instanceof ConversationItem) {
            currentEntry = (ConversationItem) v.getTag();
            if (currentEntry != null) {
                menu.setHeaderTitle(currentEntry.getName());
                menu.add(0, 1, 0, R.string.copy_number);
                if ((currentEntry instanceof VoicemailItem) && (!Utils.isEmpty(((VoicemailItem) currentEntry).getText()))) {
                    menu.add(0, 7, 0, R.string.copy_text);
                }
                menu.add(0, 2, 0, R.string.refresh);
                menu.add(0, 6, 0, R.string.delete);
            }
        }
    }

    /**
     * Rebuilds the view on every creation: it releases the old view's drawables, leaves select
     * mode, subscribes to call-log changes, resets list state through getFragmentView and listens
     * for preference changes. The preference listener is removed again in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        events = new Events(getActivity());
        // Drawables of a view left from an earlier onCreateView are released before a new one is
        // inflated.
        if (callLogView != null) {
            UI.nullViewDrawablesRecursive(callLogView);
        }
        selectModeOn = false;
        this.animationList.clear();
        // Call-log changes reported by the manager arrive in onCallLogChanged.
        CallLogManagerFactory.getCallLogManager().addCallLogListener(this);
        callLogView = getFragmentView(inflater, container);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        return callLogView;
    }

    /**
     * Releases the view's drawables and drops the reference; the preference listener registered in
     * onCreateView is removed here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (callLogView != null) {
            UI.nullViewDrawablesRecursive(callLogView);
            callLogView = null;
        }
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * In select mode the floating button is reset and the selected rows are deleted after
     * confirmation; otherwise it returns false and the press is not consumed here.
     */
    @Override
    public boolean onMenuPressed(View v) {
        if (selectModeOn) {
            UI.resetMenu(getActivity());
            deleteSelectedCalls();
            return true;
        }
        return false;
    }

    /**
     * Forces a full reload by zeroing lastItem before starting the server task. Returns false.
     */
    @Override
    public boolean onReload() {
        lastItem = 0;
        Utils.startAsyncTask(getActivity(), getCallLogsTask(false, this.lastItem));
        return false;
    }

    /**
     * A non-zero missed-call count stored in preferences triggers an incremental load on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Preferences.getLongSharedPreference(getActivity(), "missed_calls_count", 0) > 0L) {
            Utils.startAsyncTask(getActivity(), getCallLogsTask(false, this.lastItem));
        }
    }

    /**
     * A change of login_time forces a full reload through onReload, so a new login replaces the
     * list.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("login_time".equals(key)) {
            onReload();
        }
    }

    /**
     * Drops the filter string but keeps filterItems; with the filter null, getItems returns the
     * full list. The adapter is refreshed only if a filter was set.
     */
    public void resetFilter() {
        final String oldFilter = this.filter;
        this.filter = null;
        if (oldFilter != null) {
            callLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears every selection in the shown list, leaves select mode and refreshes the rows. It also
     * zeroes the stored missed-call count and asks the activity to refresh its badges. It does not
     * reset the floating button; onBackPressed does that.
     */
    public void resetSelected() {
        final List<ConversationItem> items = getItems();
        if (items == null) {
            return;
        }
        selectModeOn = false;
        for (ConversationItem item : items) {
            if (item instanceof CallLogItem) {
                ((CallLogItem) item).setSelected(false);
            }
        }
        callLogAdapter.notifyDataSetChanged();
        Preferences.setSharedPreference(getActivity(), "missed_calls_count", 0L);
        final GalmeVanMainActivity activity = (GalmeVanMainActivity) getActivity();
        if (activity != null) {
            activity.updateBadges();
        }
    }

    /**
     * Serves rows from getItems(). With no items it reports one row of view type 0, which inflates
     * call_log_empty; otherwise each item is a type 1 row inflated from call_log_item and filled
     * by getLogView.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

        // a single placeholder row is shown when there are no items
        @Override
        public int getItemCount() {
            // No items still gives one row, the placeholder; three items give three rows.
            final int size = (CallLogFragment.this.getItems() == null) ? 0 : CallLogFragment.this.getItems().size();
            return size > 0 ? size : 1;
        }

        @Override
        public long getItemId(int position) {
            if (CallLogFragment.this.getItems() == null || CallLogFragment.this.getItems().isEmpty()) {
                return 0L;
            }
            return CallLogFragment.this.getItems().get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 means the placeholder; every real item is type 1.
            return (CallLogFragment.this.getItems() == null || CallLogFragment.this.getItems().size() == 0) ? 0 : 1;
        }

        /**
         * Dispatches to the call or SMS filler by item class; any other item type produces no
         * view. Exceptions while filling are logged and sent to events, and an item_error view is
         * inflated and returned instead.
         */
        public View getLogView(int position, ConversationItem convItem, ViewHolder holder) {
            View logView = null;
            try {
                if (convItem instanceof CallLogItem) {
                    logView = getCallLogView(position, (CallLogItem) convItem, holder);
                } else if (convItem instanceof SmsItem) {
                    logView = getSmsView(position, (SmsItem) convItem, holder);
                }
            } catch (Exception e) {
                Log.e("CallLogFragment", "Error loading item", e);
                events.logError("item log item error", e);
                logView = getActivity().getLayoutInflater().inflate(R.layout.item_error, list, false);
            }
            // Each position is recorded once, however often it is rebound.
            if (!animationList.contains(position)) {
                animationList.add(position);
            }
            return logView;
        }

        public boolean hasItems() {
            return CallLogFragment.this.getItems() != null && CallLogFragment.this.getItems().size() > 0;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The size check skips the placeholder row, which keeps its empty layout unfilled.
            if (CallLogFragment.this.getItems() != null && CallLogFragment.this.getItems().size() > position) {
                final ConversationItem convItem = CallLogFragment.this.getItems().get(position);
                getLogView(position, convItem, holder);
                if (!reachedEndOfCalls && !isFilterEnabled()) {
                    // if we are at an end and have not reach all the calls
                    if (position == getItemCount() - 1) {
                        // Paging starts when the last real row is bound, but only outside a
                        // search, before the end was reached, with at least one call loaded and no
                        // paging task running.
                        if (conversationsItems.size() > 0
                                && (loadMoreTask == null || loadMoreTask.getStatus() != AsyncTask.Status.RUNNING)) {
                            loadMoreTask = new LoadMoreYeloCallsTask(CallLogFragment.this);
                            Utils.startAsyncTask(getActivity(), loadMoreTask);
                        }
                    }
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            if (viewType == 0) {
                // The empty layout serves the single placeholder row; type 1 inflates the call row
                // layout that getCallLogView expects.
                final View callLogView = getActivity().getLayoutInflater().inflate(R.layout.call_log_empty, list, false);
                return new ViewHolder(callLogView);
            }
            final View callLogView = getActivity().getLayoutInflater().inflate(R.layout.call_log_item, list, false);
            return new ViewHolder(callLogView);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View v) {
                super(v);
                mainView = v;
            }
        }
    }

    /**
     * Loads the next page of older calls below the last row. It reads from the local database
     * first and asks the server only when that yields nothing; server results are also stored
     * locally. New rows are appended and merged with the previous last row, and a server page
     * shorter than 50 sets reachedEndOfCalls.
     */
    private static class LoadMoreYeloCallsTask extends AsyncTask<Void, Void, List<CallLogItem>> {
        private WeakReference<CallLogFragment> callLogFragment;

        LoadMoreYeloCallsTask(CallLogFragment callLogFragment) {
            this.callLogFragment = new WeakReference<>(callLogFragment);
        }

        @Override
        protected void onPreExecute() {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            // make sure its not null
            if (callLogFragment == null) {
                return;
            }
            final Activity activity = callLogFragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callLogFragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected List<CallLogItem> doInBackground(Void[] objects) {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            if (callLogFragment == null) {
                return null;
            }
            final FragmentActivity activity = callLogFragment.getActivity();
            // Needs a live activity, an account token, a network and at least one row to page
            // from; otherwise it returns null and onPostExecute only stops the spinner.
            if (activity == null || Utils.getAccountToken(activity) == null || !Utils.isNetworkAvailable(activity)
                    || callLogFragment.conversationsItems.size() <= 0) {
                return null;
            }
            // LOAD MORE
            // get the last item from the list
            final int lastIndex = callLogFragment.conversationsItems.size() - 1;
            // The last row sets the cut-off for the next page; it must be a CallLogItem.
            final CallLogItem lastCallLogItem = (CallLogItem) callLogFragment.conversationsItems.get(lastIndex);
            final long lastLoad;
            // For an aggregate, the cut-off comes from getLeastRecent instead of the row's own
            // date.
            if (lastCallLogItem instanceof AggregatedCallsLogEntry) {
                lastLoad = ((AggregatedCallsLogEntry) lastCallLogItem).getLeastRecent();
            } else {
                lastLoad = lastCallLogItem.getDate();
            }
            // Local rows older than the cut-off come first; the server is asked only when none are
            // stored.
            List<CallLogItem> callLogItems = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper()
                    .readCallsFromDatabaseBefore(lastLoad, 50);
            boolean reachedEndOfCalls = false;
            boolean insertIntoSql = false;
            if (callLogItems.isEmpty()) {
                // nothing stored locally, go through the network on this
                try {
                    // Any server answer that is not OK aborts paging with null; exceptions while
                    // reading are logged and fall through with whatever was parsed so far.
                    final JSONObject jsonObject = GalmeVanClient.getInstance().getCallsBefore(lastLoad, 50);
                    if (!GalmeVanClient.isOK(jsonObject)) {
                        return null;
                    }
                    insertIntoSql = true;
                    final JSONArray calls = jsonObject.getJSONArray("calls");
                    if (calls != null && calls.length() > 0) {
                        for (int i = 0; i < calls.length(); i++) {
                            final JSONObject call = calls.getJSONObject(i);
                            final CallLogItem callLogItem = new CallLogItem();
                            callLogItem.setYeloId(call.getString("id"));
                            callLogItem.setCredits(call.optDouble("credits", 0D));
                            callLogItem.setSid(call.getString("call_id"));
                            String recording = call.optString("recording", null);
                            if (recording != null) {
                                // A recording reference without the .mp3 suffix gets it appended,
                                // e.g. "rec123" becomes "rec123.mp3"; a missing one stays null.
                                if (!recording.endsWith(".mp3")) {
                                    recording += ".mp3";
                                }
                            }
                            callLogItem.setRecording(recording);
                            callLogItem.setDuration(call.optInt("duration", 0));
                            callLogItem.setAddress(call.optString("number", null));
                            String name = call.optString("name", null);
                            // With no name from the server, the name comes from the device
                            // contacts for the number, if one is found.
                            if (name == null || name.isEmpty()) {
                                final ContactDetails contactDetails = ContactsManagerFactory
                                        .getContactsManager(activity).getContactDetails(activity, callLogItem.getAddress());
                                if (contactDetails != null) {
                                    name = contactDetails.getName();
                                }
                            }
                            callLogItem.setName(name);
                            callLogItem.setDate(call.optLong("date", 0L));
                            callLogItem.setInternal(call.optBoolean("internal", false));
                            // Server calls are stored as read, so none of them shows the new-call
                            // marker.
                            callLogItem.setUnread(0);
                            callLogItem.setCallType(CallUtils.getType(call.optString("type")));
                            // Drops duplicates within the page, using CallLogItem equality.
                            if (!callLogItems.contains(callLogItem)) {
                                callLogItems.add(callLogItem);
                            }
                        }
                    }
                    // A full page of 50 may have more behind it; any shorter page, e.g. 37 or 0
                    // calls, ends paging.
                    if (calls != null && (calls.length() == 0 || calls.length() != 50)) {
                        reachedEndOfCalls = true;
                    }
                    // The flag is written from the background thread and read on the main thread
                    // when the last row is bound.
                    callLogFragment.reachedEndOfCalls = reachedEndOfCalls;
                    Log.i("CallLogFragment", "more calls loaded");
                } catch (Throwable ex) {
                    callLogFragment.events.logError("LoadMoreYeloCalls", ex);
                    Log.e("CallLogFragment", "Error loading calls", ex);
                }
            }
            try {
                if (callLogItems.isEmpty()) {
                    return null;
                }
                Log.i("CallLogFragment", "Processing results");
                YeloSQLLiteOpenHelper helper = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper();
                synchronized (callLogFragment) {
                    for (CallLogItem callLogItem : callLogItems) {
                        // Only server results are written to the database; rows read from it are
                        // not stored again.
                        if (insertIntoSql) {
                            helper.insertCallToDatabase(callLogItem);
                        }
                    }
                }
                Log.i("CallLogFragment", "Call Logs done");
                return callLogItems;
            } catch (Throwable ex) {
                callLogFragment.events.logError("LoadMoreYeloCallsInsert", ex);
                Log.e("CallLogFragment", "Error processing log items", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<CallLogItem> callLogItems) {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            if (callLogFragment == null) {
                return;
            }
            final Activity activity = callLogFragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                if (callLogFragment.list != null && callLogItems != null && !callLogItems.isEmpty()) {
                    synchronized (this) {
                        final int lastIndex = callLogFragment.conversationsItems.size() - 1;
                        callLogFragment.conversationsItems.addAll(callLogItems);
                        // Merges only from the old last index onward, so already-aggregated rows
                        // above it stay as they are and the new page can still fold into the
                        // previous last row.
                        callLogFragment.aggregateItems(lastIndex);

                        callLogFragment.callLogAdapter.notifyDataSetChanged();

                    }
                }
            } catch (Exception e) {
                Log.e("CallLogFragment", "Error processing more item log", e);
                callLogFragment.events.logError("More Call Log Error", e);
            } finally {
                // Once the fragment and activity are alive, the spinner is stopped on every path,
                // including failures.
                callLogFragment.swipeRefreshLayout.setRefreshing(false);

            }
        }
    }

    /**
     * Fetches calls newer than lastItem from the server and merges them into the list. With
     * lastItem at zero the load is a full reload: local rows are replaced, and the list is cleared
     * before the new calls go in. Login state and the account token are checked both before
     * starting and in the background, and a failed request offers a retry snackbar.
     */
    private static class YeloCallLogsTask extends AsyncTask<Void, Void, List<ConversationItem>> {
        private final WeakReference<CallLogFragment> callLogFragment;
        private final boolean before;
        private final long time;
        /**
         * Set in the background step once the server answers OK, and read in onPostExecute to
         * decide whether the list is cleared.
         */
        private boolean fullReload;

        public YeloCallLogsTask(CallLogFragment callLogFragment, boolean before, long time) {
            this.callLogFragment = new WeakReference<>(callLogFragment);
            this.before = before;
            this.time = time;
        }

        @Override
        protected void onPreExecute() {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            if (callLogFragment == null) {
                return;
            }
            // Cancelling in onPreExecute keeps AsyncTask from delivering a result to
            // onPostExecute, so the list and spinner stay as they are.
            final GalmeVanMainActivity activity = (GalmeVanMainActivity) callLogFragment.getActivity();
            if (activity == null) {
                cancel(false);
                return;
            }
            // block during login
            if (!activity.isLoginSuccessful()) {
                // do not run during login
                cancel(false);
                return;
            }
            // do not do anything without an account token
            if (Utils.getAccountToken(activity) == null) {
                cancel(false);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callLogFragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected List<ConversationItem> doInBackground(Void[] objects) {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            if (callLogFragment == null) {
                return null;
            }
            final FragmentActivity activity = callLogFragment.getActivity();
            if (activity == null) {
                return null;
            }
            if (Utils.getAccountToken(activity) == null) {
                // do not run during login
                return null;
            }
            if (!((GalmeVanMainActivity) activity).isLoginSuccessful()) {
                // block operation as login is in progress
                return null;
            }
            final GalmeVanApplication application = GalmeVanApplication.getInstance(activity);
            final SQLiteOpenHelper sqliteOpenHelper;
            // lastItem of zero means a full reload, so cached rows are dropped once the server answers.
            final boolean reloadAll = callLogFragment.lastItem <= 0;
            sqliteOpenHelper = application.getSqlLiteOpenHelper();
            final List<ConversationItem> items = new LinkedList<>();
            try {
                // The request starts from lastItem as it is when this line runs, not from the time
                // passed to the constructor.
                final JSONObject jsonObject = GalmeVanClient.getInstance().getCallsSince(callLogFragment.lastItem, 500);
                if (GalmeVanClient.isOK(jsonObject)) {
                    // delete all calls after this as we will refresh them now
                    sqliteOpenHelper.getWritableDatabase().delete("yelo_call", "created > " + callLogFragment.lastItem,
                            null);
                    // full reload, start from scratch
                    fullReload = reloadAll;
                    // Parsing matches the paging task: the .mp3 suffix is added, a missing name is
                    // looked up in contacts, and calls are marked read.
                    final JSONArray calls = jsonObject.getJSONArray("calls");
                    if (calls != null) {
                        if (calls.length() > 0) {
                            for (int i = 0; i < calls.length(); i++) {
                                final JSONObject call = calls.getJSONObject(i);
                                final CallLogItem callLogItem = new CallLogItem();
                                callLogItem.setYeloId(call.getString("id"));
                                callLogItem.setCredits(call.optDouble("credits", 0D));
                                callLogItem.setSid(call.optString("call_id"));
                                String recording = call.optString("recording", null);
                                if (recording != null) {
                                    if (!recording.endsWith(".mp3")) {
                                        recording += ".mp3";
                                    }
                                }
                                callLogItem.setRecording(recording);
                                callLogItem.setDuration(call.optInt("duration", 0));
                                callLogItem.setAddress(call.optString("number", null));
                                String name = call.optString("name", null);
                                if (name == null || name.isEmpty()) {
                                    final ContactDetails contactDetails = ContactsManagerFactory
                                            .getContactsManager(activity).getContactDetails(application, callLogItem.getAddress());
                                    if (contactDetails != null) {
                                        name = contactDetails.getName();
                                    }
                                }
                                callLogItem.setName(name);
                                callLogItem.setDate(call.optLong("date", 0L));
                                callLogItem.setInternal(call.optBoolean("internal", false));
                                callLogItem.setUnread(0);
                                callLogItem.setCallType(CallUtils.getType(call.optString("type")));
                                items.add(callLogItem);
                            }
                        }
                    }
                } else {
                    // A non-OK answer returns null, which onPostExecute turns into an
                    // unable-to-connect snackbar with retry.
                    return null;
                }
                Log.i("CallLogFragment", "calls loaded from yelo");
            } catch (Throwable ex) {
                Log.e("CallLogFragment", "Error loading calls from yelo", ex);
            }
            // Also reached after a failure during parsing, so the list can hold only the calls
            // parsed before it; an empty list after an OK answer still counts and, on a full
            // reload, empties the screen.
            return items;
        }

        @Override
        protected void onPostExecute(List<ConversationItem> items) {
            final CallLogFragment callLogFragment = this.callLogFragment.get();
            if (callLogFragment == null) {
                return;
            }
            final Activity activity = callLogFragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                GalmeVanMainActivity mainActivity = (GalmeVanMainActivity) activity;
                // block during login in progress
                if (!mainActivity.isLoginSuccessful()) {
                    // do not run this during login
                    return;
                }
                // Null means the server did not answer OK; the snackbar's retry starts a fresh
                // task with the same arguments, which reads lastItem again when it runs.
                if (items == null) {
                    UI.showSnackLong(activity, activity.getString(R.string.unable_to_connect), activity.getString(R.string.retry),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.startAsyncTask(activity, new YeloCallLogsTask(callLogFragment, before, time));
                                }
                            });
                    return;
                }
                callLogFragment.animationList.clear();
                if (callLogFragment.list != null) {
                    synchronized (callLogFragment) {
                        // Only a full reload clears the list; an incremental load adds to it.
                        if (fullReload) {
                            callLogFragment.conversationsItems.clear();
                            callLogFragment.conversations.clear();
                        }
                        GalmeVanApplication application = (GalmeVanApplication) activity.getApplication();
                        YeloSQLLiteOpenHelper helper = application.getSqlLiteOpenHelper();
                        for (ConversationItem item : items) {
                            if (item instanceof CallLogItem) {
                                // insert into database
                                helper.insertCallToDatabase((CallLogItem) item);
                            }
                            // Each call is stored in the database, and it is added to the list
                            // only if an equal item is not there yet.
                            if (!callLogFragment.conversationsItems.contains(item)) {
                                callLogFragment.conversationsItems.add(item);
                            }
                            // lastItem keeps the maximum date: with lastItem at 1000 and calls
                            // dated 1500 and 1200, it ends at 1500.
                            if (item.getDate() > callLogFragment.lastItem) {
                                callLogFragment.lastItem = item.getDate();
                            }
                        }
                        // Sorting newest first before aggregating from the top matters because
                        // only neighbouring rows are merged.
                        Collections.sort(callLogFragment.conversationsItems, new ItemsComparator());
                        callLogFragment.aggregateItems(0);
                    }
                    // The calls_demo preference is set to true the first time the list has rows
                    // and is never reset here.
                    if (callLogFragment.callLogAdapter.hasItems()
                            && !Preferences
                            .getBooleanSharedPreference(activity, "calls_demo", false)) {
                        Preferences.setSharedPreference(activity, "calls_demo", true);
                    }
                    callLogFragment.callLogAdapter.notifyDataSetChanged();
                    // The missed-call count is zeroed only when this fragment is on screen;
                    // otherwise the stored count is left as it is.
                    if (mainActivity.isCurrentFragment(callLogFragment)) {
                        Preferences.setSharedPreference(activity, "missed_calls_count", 0L);
                    }
                }
            } catch (Exception e) {
                Log.e("CallLogFragment", "Error processing item log", e);
                callLogFragment.events.logError("Call Log Error", e);
            } finally {
                if (callLogFragment.swipeRefreshLayout != null) {
                    callLogFragment.swipeRefreshLayout.setRefreshing(false);
                }
            }
            // Reached only when the try block finishes without an early return; an offline device
            // then also gets a no-internet snackbar with retry.
            if (!Utils.isNetworkAvailable(callLogFragment.getActivity())) {
                UI.showSnackLong(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                        activity.getString(R.string.no_internet), activity.getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.startAsyncTask(activity, new YeloCallLogsTask(callLogFragment, before, time));
                            }
                        });
            }
        }
    }

    /**
     * Runs a database search for the filter captured at construction and publishes the results
     * into filterItems. An empty result shows a not-found snackbar, and the list falls back to all
     * calls.
     */
    private static class FilterCallLogsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<CallLogFragment> fragment;
        private final String filter;
        private List<CallLogItem> results;

        public FilterCallLogsTask(CallLogFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            // The filter is copied now, so a later applyFilter call does not change what this task
            // searches for.
            this.filter = fragment.filter;
        }

        @Override
        protected void onPreExecute() {
            final CallLogFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void[] objects) {
            final CallLogFragment fragment = this.fragment.get();
            if (fragment == null) {
                return null;
            }
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }
            try {
                Log.i("CallLogFragment", "query calls for " + filter);
                // A failing query is logged and leaves results null, which is handled like no
                // hits.
                results = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().queryCallsFromDatabase(filter);
                Log.i("CallLogFragment", "Filter Call Logs done");
            } catch (Throwable ex) {
                fragment.events.logError("FilterCallLogsTask", ex);
                Log.e("CallLogFragment", "Error Filter Call", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void item) {
            final CallLogFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (isCancelled()) {
                return;// only run the last task
            }
            // filterItems is replaced as a whole, never merged with earlier results.
            fragment.filterItems.clear();
            if (results != null) {
                fragment.filterItems.addAll(results);
            }
            try {
                if (fragment.filterItems.isEmpty()) {
                    String message = String.format(activity.getString(R.string.search_not_found), filter);
                    UI.showSnackLong(fragment.getActivity(), message, null, null);
                }
                // The spinner is stopped and the adapter refreshed only while the list view
                // exists.
                if (fragment.list != null) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                    fragment.callLogAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e("CallLogFragment", "Error filter item log", e);
                fragment.events.logError("Filter Call Log Error", e);
            }
        }
    }

    /**
     * Opens PlaybackActivity for the item with the play flag; positive credits on a call are
     * passed along as a formatted comment line.
     */
    private class PlaybackClickListener implements View.OnClickListener {
        private final VoiceItem item;
        private final boolean play;
        private final ImageView imageView;

        public PlaybackClickListener(VoiceItem item, ImageView imageView, boolean play) {
            this.item = item;
            this.play = play;
            this.imageView = imageView;
        }

        @Override
        public void onClick(View v) {
            AnimationUtils.applyFadeInAnimation(v);
            final Intent intent = new Intent(getActivity(), PlaybackActivity.class);
            intent.putExtra("item", item);
            intent.putExtra("play", play);

            if (item instanceof CallLogItem) {
                double credits = ((CallLogItem) item).getCredits();
                if (credits > 0) {
                    intent.putExtra("comments", String.format(Locale.US, getString(R.string.call_credits), credits));
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Deletes calls on the server, then from the local database, and finally removes the rows from
     * the list. Aggregate rows expand into all their calls for both deletions. The task returns
     * the top-level items that were deleted; an empty result means nothing was removed and shows
     * an unable-to-connect snackbar.
     */
    private static class DeleteCallTask extends AsyncTask<CallLogItem, Void, List<CallLogItem>> {
        private final WeakReference<CallLogFragment> fragment;

        public DeleteCallTask(CallLogFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        /**
         * Returns the host activity of the fragment this task refers to; used from the background
         * step.
         */
        public Activity getActivity() {
            return fragment.get().getActivity();
        }

        @Override
        protected void onPreExecute() {
            final CallLogFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected List<CallLogItem> doInBackground(CallLogItem... objects) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            final List<CallLogItem> deletedItems = new ArrayList<>();
            final CallLogItem[] callLogItems = objects;
            final YeloSQLLiteOpenHelper helper = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper();
            // comma separated list of ids
            final StringBuilder ids = new StringBuilder();

            // Builds one id string for the request with a comma after every id: a plain call "a"
            // and an aggregate of "b" and "c" give "a,b,c,".
            for (CallLogItem itemsToDelete : callLogItems) {
                if (itemsToDelete instanceof AggregatedCallsLogEntry) {
                    AggregatedCallsLogEntry aggregatedCallsLogEntry = (AggregatedCallsLogEntry) itemsToDelete;
                    for (CallLogItem call : aggregatedCallsLogEntry.getCalls()) {
                        ids.append(call.getYeloId()).append(",");
                    }
                } else {
                    ids.append(itemsToDelete.getYeloId()).append(",");
                }
            }
            try {
                // delete on the server first, then locally
                JSONObject response = GalmeVanClient.getInstance().deleteCall(ids.toString());
                // Local rows are removed only after the server reports OK; any other answer leaves
                // everything in place and returns an empty list.
                if (GalmeVanClient.isOK(response)) {
                    for (CallLogItem itemsToDelete : callLogItems) {
                        // An aggregate's hidden calls are deleted locally too, as on the server.
                        for (CallLogItem call : itemsToDelete instanceof AggregatedCallsLogEntry
                                ? ((AggregatedCallsLogEntry) itemsToDelete).getCalls() : Collections.singletonList(itemsToDelete)) {
                            helper.deleteCallFromDatabase(call);
                        }
                        // The row object itself is returned, aggregate or not, so onPostExecute
                        // removes exactly those list entries.
                        deletedItems.add(itemsToDelete);
                    }
                }
            } catch (Throwable ex) {
                Utils.events.logError("DeleteCallTask", ex);
            }
            return deletedItems;
        }

        @Override
        protected void onPostExecute(List<CallLogItem> callLogItems) {
            final CallLogFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                // No deleted rows, whether from a refused request or an exception, shows the
                // connection snackbar.
                if (callLogItems.size() <= 0) {
                    UI.showSnackLong(activity, activity.getString(R.string.unable_to_connect), null, null);
                    fragment.swipeRefreshLayout.setRefreshing(false);
                } else {
                    // Removal uses list equality; items no longer in the full list are skipped.
                    for (CallLogItem callLogItem : callLogItems) {
                        if (fragment.conversationsItems.indexOf(callLogItem) >= 0) {
                            fragment.conversationsItems.remove(callLogItem);
                        }
                    }
                    fragment.callLogAdapter.notifyDataSetChanged();
                    if (fragment.list != null) {
                        fragment.swipeRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (Exception e) {
                Log.e("CallLogFragment", "Error processing item log", e);
                Utils.events.logError("Call Log Error", e);
            }
        }
    }

    /**
     * Sorts the items by date, newest first
     */
    private static final class ItemsComparator implements Comparator<ConversationItem> {
        @Override
        public int compare(final ConversationItem item, final ConversationItem other) {
            // Comparing other against item gives descending order: for dates 100 and 200, the
            // comparison is 200 against 100, which is positive, so the 200 item comes first.
            return other.getDate().compareTo(item.getDate());
        }
    }

    /**
     * Fills the list from the local database when the view is built, so stored calls show before
     * the server answers. An empty cache starts the server task instead; a missing account token
     * or a read failure leaves the list as it was.
     */
    private static class LoadSQLCalls extends AsyncTask<Void, Void, List<VoiceItem>> {
        private final WeakReference<CallLogFragment> callLogFragment;

        @Override
        protected void onPreExecute() {
            final CallLogFragment fragment = this.callLogFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            fragment.swipeRefreshLayout.setRefreshing(true);

        }

        private LoadSQLCalls(CallLogFragment callLogFragment) {
            this.callLogFragment = new WeakReference<>(callLogFragment);
        }

        @Override
        protected List<VoiceItem> doInBackground(Void[] objects) {
            final CallLogFragment fragment = this.callLogFragment.get();
            if (fragment == null) {
                return null;
            }
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null || Utils.getAccountToken(activity) == null) {
                return null;
            }
            final List<VoiceItem> itemsToCache = new ArrayList<>();
            try {
                // The date bound is zero, so no stored call is excluded by date; 50 is the same
                // value the paging task uses.
                List<CallLogItem> list = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().readCallsFromDatabaseSince(0L, 50);
                if (list != null) {
                    itemsToCache.addAll(list);
                }
            } catch (Exception e) {
                fragment.events.logError("LoadSQLCalls", e);
                return null;
            }
            return itemsToCache;
        }

        @Override
        protected void onPostExecute(List<VoiceItem> combined) {
            final CallLogFragment fragment = this.callLogFragment.get();
            if (fragment == null) {
                return;
            }
            try {
                try {
                    final Activity activity = fragment.getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (combined == null) {
                        return;
                    }
                    // Nothing is stored locally, so the server task runs instead; with lastItem
                    // still at its reset value of zero, it is a full reload.
                    if (combined.isEmpty()) {
                        Utils.startAsyncTask(activity, new YeloCallLogsTask(fragment, true, System.currentTimeMillis()));
                        return;
                    }
                    synchronized (fragment) {

                        for (VoiceItem item : combined) {
                            if (!fragment.conversationsItems.contains(item)) {
                                fragment.conversationsItems.add(item);
                            }
                            if (item.getDate() > fragment.lastItem) {
                                fragment.lastItem = item.getDate();
                            }
                        }
                        // Rows are merged in the order the database returned them, without the
                        // sort the server task applies.
                        fragment.aggregateItems(0);
                        fragment.callLogAdapter.notifyDataSetChanged();
                        if (fragment.callLogView == null) {
                            // only if its not loaded load from the server
                            Utils.startAsyncTask(activity, fragment.getCallLogsTask(true, System.currentTimeMillis()));
                        }
                    }

                } catch (Exception e) {
                    fragment.events.logError("SQL Calls POst Execute", e);
                }
            } finally {
                // Runs on every path above, including the early returns, so the spinner started in
                // onPreExecute stops.
                fragment.swipeRefreshLayout.setRefreshing(false);

            }
        }
    }
}
