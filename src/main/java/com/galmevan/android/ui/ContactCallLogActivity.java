/*
 * Shows the history of one phone number, taken from the intent extra "address": its calls and
 * voicemails from the local database, call statistics fetched from the server, a header image and
 * a floating action menu. onCreate reads the newest 50 calls on the main thread to seed items and
 * lastItem, then starts YeloCallLogsTask, which appends calls from lastItem on, merges in
 * voicemails and sorts the list newest first. When the adapter binds the last row,
 * LoadMoreYeloCallsTask pages in older calls 50 at a time until a short page sets
 * reachedEndOfCalls. Every background task holds the activity through a WeakReference and changes
 * items only in onPostExecute, on the main thread. The activity listens to CallLogManager from
 * onCreate to onDestroy and reloads whenever the call log changes.
 */
package com.galmevan.android.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ContactStats;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;
import com.galmevan.android.data.VoiceItem;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.phone.call.CallLogListener;
import com.galmevan.android.phone.call.CallLogManager;
import com.galmevan.android.phone.call.CallLogManagerFactory;
import com.galmevan.android.ui.menu.FloatingActionButtonMenu;
import com.galmevan.android.ui.menu.MenuClickListener;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.voicemail.VoicemailManagerFactory;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ContactCallLogActivity extends ReleasableActivity implements CallLogListener {
  /**
   * One shared formatter for every row date: medium date style, short time style, in the locale
   * that is the default when the class loads.
   */
  private static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

  /**
   * Starts false. LoadMoreYeloCallsTask sets it true once a page returns fewer than 50 calls, and
   * onBindViewHolder then stops asking for more pages.
   */
  private boolean reachedEndOfCalls;
  /**
   * The most recently started page task. onBindViewHolder checks its status so that at most one
   * page load runs at a time.
   */
  private LoadMoreYeloCallsTask loadMoreTask;

  private final CallLogAdapter callLogAdapter = new CallLogAdapter();
  private RecyclerView list;
  private LinearLayoutManager mLayoutManager;
  private final AtomicReference<View> currentSwipeLayout = new AtomicReference<View>();

  /**
   * Newest item date seen so far. It comes from the first read in onCreate and is raised whenever
   * a call or SMS row is bound. YeloCallLogsTask uses it as the starting point of its read; zero
   * makes that task clear the list before it fills it.
   */
  private long lastItem = 0;
  /**
   * Header bitmap. After onCreate it holds either the full-size contact photo or the generic
   * background image, and call rows hand it to their contact image view.
   */
  private Bitmap contactBitmap;

  private ImageView imageView;


  private Events events;

  private final CallLogManager callLogManager = CallLogManagerFactory.getCallLogManager();

  /**
   * Rows shown by the adapter, kept newest first by ItemsComparator after each merge. Because it
   * is a LinkedList, get(position) walks the list for every call.
   */
  private final List<VoiceItem> items = new LinkedList<VoiceItem>();

  /**
   * Looked up with the flag false, and only once, in onCreate. Null selects the add-contact icon,
   * and handleAddShowContact decides from this field whether to insert or view a contact.
   */
  private ContactDetails contactDetails;

  private FloatingActionButton fab;

  /**
   * -1 means that no row is selected. Row actions and a finished reload reset both to -1, and
   * onBackPressed uses currentPos to clear a selection before it would finish.
   */
  private int currentPos = -1, lastPos = -1;

  /**
   * Filled by ContactStatsTask with "count newline duration", "---" when the count is zero, or
   * "--" when the stats request fails.
   */
  private TextView yeloCallsText, callsText, voicemailsText;

  /**
   * Phone number for this screen. It keys every database query, the server stats request, the
   * contact lookups and the dial, SMS and block actions.
   */
  private String address;

  private FloatingActionButtonMenu floatingActionButtonMenu;

  /**
   * Set at the end of onCreate. Rows are bound after onCreate returns, and getCallLogView uses
   * this flag to decide whether to show the SMS button.
   */
  private boolean isMobile;


  /**
   * Sets up the window, the toolbar, the action buttons and the header from the contact lookup,
   * seeds items synchronously, and then starts the call log and stats tasks. The seed read must
   * come before YeloCallLogsTask is started, because that task takes its starting date from
   * lastItem.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this screen as the current activity. onStart sets it again and onStop clears it.
    UI.setCurrentActivity(this);

    // Phones are locked to portrait; only devices that Utils.isTablet reports as tablets may
    // rotate.
    if (!Utils.isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    final Window window = getWindow();
    // Lets the layout extend under the system bars so the header image reaches the top edge. The
    // second flag makes the window draw the bar backgrounds itself.
    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    events = new Events(this);
    events.logEvent("Show Contact");

    // Starts with no row selected, even if the activity is being recreated.
    lastPos = -1;
    currentPos = -1;

    // From here until onDestroy, call log changes trigger onCallLogChanged, which starts a new
    // YeloCallLogsTask.
    callLogManager.addCallLogListener(this);

    setContentView(R.layout.contact_calls);

    yeloCallsText = (TextView) findViewById(R.id.yeloCallsText);
    callsText = (TextView) findViewById(R.id.callsText);
    voicemailsText = (TextView) findViewById(R.id.voicemailsText);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

    if (getSupportActionBar() != null) {
      // Shows a back arrow on a transparent toolbar, so the collapsing header shows through it.
      UI.applyActionBar(getSupportActionBar(), true, false, R.drawable.ic_action_back, R.color.transparent);
    }

    address = getIntent().getStringExtra("address");

    // Reads up to 50 calls starting from date 0 on the main thread and keeps the largest date. For
    // example, calls dated 1000, 3000 and 2000 leave lastItem at 3000, so the later task reads
    // from 3000 on instead of reloading everything. If the read throws, items stays empty and
    // lastItem stays 0.
    lastItem = 0l;
    try {
      final List<CallLogItem> yeloItems = GalmeVanApplication.getInstance(getApplication()).getSqlLiteOpenHelper().readCallsFromDatabaseSince(address, 0l, 50);
      for (final CallLogItem item : yeloItems) {
        items.add(item);
        if (item.getDate() > lastItem) {
          lastItem = item.getDate();
        }
      }
    } catch (final Exception e) {
      // A failed read is only logged. The screen still opens and YeloCallLogsTask tries again with
      // lastItem 0.
      events.logError("ContactCreateSQL", e);
      Log.e("ContactCallLog", "Error loading calls form contact " + address, e);
    }

    fab = (FloatingActionButton) findViewById(R.id.fab);

    fab.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        handleAddShowContact();
      }
    });

    // Looked up with the flag false, unlike the two-argument lookups further down. The fab icon
    // reflects whether a contact was found here.
    contactDetails = ContactsManagerFactory.getContactsManager(ContactCallLogActivity.this).getContactDetails(ContactCallLogActivity.this, address, false);
    if (contactDetails == null) {
      fab.setImageResource(R.drawable.ic_action_add_contact);
    } else {
      fab.setImageResource(R.drawable.ic_action_contact);
    }

    // Opens the blocked-numbers screen with this number in the "block" extra, animated from the
    // tapped button. The menu is hidden first so it is closed when the user comes back.
    findViewById(R.id.blockActionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Phone");
        floatingActionButtonMenu.hideFloatingButtonActionMenu();
        final Intent intent = new Intent(ContactCallLogActivity.this, BlockedNumbersActivity.class);
        intent.putExtra("block", address);
        AnimationUtils.openActivityFromView(ContactCallLogActivity.this, view, intent);
      }
    });

    // Hands the number to UI.openPhone and then hides the menu.
    findViewById(R.id.phoneActionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Phone");
        UI.openPhone(ContactCallLogActivity.this, address);
        floatingActionButtonMenu.hideFloatingButtonActionMenu();
      }
    });

    // Places the call through Utils.callPhonnix; the button below uses Utils.callNumber for the
    // same number.
    findViewById(R.id.callUserActionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Call User");
        Utils.callPhonnix(ContactCallLogActivity.this, address);
        floatingActionButtonMenu.hideFloatingButtonActionMenu();
      }
    });

    findViewById(R.id.callNumberActionButton).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Call Number");
        Utils.callNumber(ContactCallLogActivity.this, address);
        floatingActionButtonMenu.hideFloatingButtonActionMenu();
      }
    });

    // The menu takes the four action buttons in this order and uses the fab, set as its toggle
    // view, to open and close them.
    floatingActionButtonMenu = new FloatingActionButtonMenu(ContactCallLogActivity.this, "contact", findViewById(R.id.callNumberActionButton), findViewById(R.id.callUserActionButton), findViewById(R.id.phoneActionButton), findViewById(R.id.blockActionButton));
    floatingActionButtonMenu.setToggleViews(fab);

    final ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);

    // A small bitmap of 200 dp in pixels for the round header image. A null result means the
    // contact has no photo, which selects the placeholder branch below.
    contactBitmap = contactsManager.getContactBitmap(getApplicationContext(), address, true, false, Utils.convertDpToPixel(getApplicationContext(), 200));

    imageView = (ImageView) findViewById(R.id.image);
    final TextView contactInitials = (TextView) findViewById(R.id.contactInitials);
    final ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
    // Tapping the blurred background copies the raw number to the clipboard and confirms with a
    // long toast.
    backgroundImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("Assistant Number", address);
        clipboard.setPrimaryClip(clip);
        UI.showLongToast(ContactCallLogActivity.this, R.string.number_copied_to_clipboard);
      }
    });

    // With a photo, API 16 and later reload it at full size (flags false, false, size 0), blur it
    // with radius 5 for the background and hide the initials. Below API 16 the background and
    // initials stay as the layout defines them.
    if (contactBitmap != null) {
      imageView.setImageBitmap(contactBitmap);

      if (Build.VERSION.SDK_INT >= 16) {
        contactBitmap = contactsManager.getContactBitmap(getApplicationContext(), address, false, false, 0);
        backgroundImage.setImageBitmap(Image.Blur.fastblur(this, contactBitmap, 5));
        contactInitials.setVisibility(View.GONE);
      }
    } else {
      // Without a photo, the round image is built from an XML resource that Image chooses from the
      // address. A generic background is blurred, and the initials from UI.getInitials are shown
      // on top.
      imageView.setImageBitmap(Image.getBitmapFromXmlResource(this, Image.getContactBackground(address), true));
      contactBitmap = Image.getBackGroundImage(this);
      backgroundImage.setImageBitmap(Image.Blur.fastblur(this, contactBitmap, 5));
      contactInitials.setVisibility(View.VISIBLE);
      contactInitials.setText(UI.getInitials(this, address));
    }

    imageView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        // Looks the contact up again at click time and opens the contacts app only when the lookup
        // has an id; otherwise the tap does nothing.
        final ContactDetails myContactDetails = ContactsManagerFactory.getContactsManager(getApplicationContext()).getContactDetails(getApplicationContext(), address);
        if (myContactDetails != null && myContactDetails.getId() != null) {
          final Intent i = new Intent(Intent.ACTION_VIEW);
          final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(myContactDetails.getId()));
          i.setData(uri);
          startActivity(i);
        }
      }
    });

    // Transition names exist from Lollipop on. Using the caller's "contact_transition" value lets
    // the header image animate from the view that opened this screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String contactTransitionId = getIntent().getStringExtra("contact_transition");
      if (contactTransitionId != null) {
        imageView.setTransitionName(getIntent().getStringExtra("contact_transition"));
      }
    }

    // This local lookup hides the field of the same name. It only sets the title: the
    // pretty-printed number when there is no contact id, otherwise the contact name.
    final ContactDetails contactDetails = contactsManager.getContactDetails(this, address);

    final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    if (Utils.isEmpty(contactDetails.getId())) {
      collapsingToolbar.setTitle(Utils.getPrettyNumber(this, address));
    } else {
      collapsingToolbar.setTitle(contactDetails.getName());
    }

    list = (RecyclerView) findViewById(R.id.listView);

    // Lets UI adjust the list for tablet layouts before the layout manager and adapter are
    // attached.
    UI.configureTabletView(this, list, R.id.listView);

    mLayoutManager = new LinearLayoutManager(this);
    list.setLayoutManager(mLayoutManager);
    list.setAdapter(callLogAdapter);
    // Fades the floating menu button out while scrolling down and back in while scrolling up.
    list.addOnScrollListener(new ContactCallsRecyclerScrollDetector());


    // Both tasks run in parallel. The first adds calls from lastItem on plus voicemails; the
    // second fills the three statistics texts from the server.
    Utils.startAsyncTask(this, new YeloCallLogsTask(ContactCallLogActivity.this));
    Utils.startAsyncTask(this, new ContactStatsTask(ContactCallLogActivity.this));

    // Decides whether call rows offer the SMS button.
    isMobile = Utils.isMobileNumber(address);
  }

  /**
   * Unregisters the listener so the manager stops starting tasks for a destroyed activity.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    callLogManager.removeCallLogListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    UI.setCurrentActivity(this);
  }

  /**
   * Clears the current activity while the screen is not visible; onStart sets it again.
   */
  @Override
  public void onStop() {
    super.onStop();
    UI.setCurrentActivity(null);
  }

  /**
   * The toolbar home arrow closes the screen; every other item goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Replays the fade-in and rotation of the floating menu button each time the screen resumes,
   * with a duration argument of 1000.
   */
  @Override
  public void onResume() {
    super.onResume();
    AnimationUtils.applyFadeInAndRotateAnimation(findViewById(R.id.floatingMenuButton), 1000);
  }

  /**
   * Back works in stages: first it closes an open action menu, then it clears a row selection and
   * redraws the list, and only after that it finishes the activity.
   */
  @Override
  public void onBackPressed() {
    if (floatingActionButtonMenu.isFloatingActionButtonMenuVisible()) {
      floatingActionButtonMenu.hideFloatingButtonActionMenu();
    } else if (currentPos >= 0) {
      lastPos = currentPos;
      currentPos = -1;
      callLogAdapter.notifyDataSetChanged();
    } else {
      finish();
    }
  }

  /**
   * Each change starts a fresh YeloCallLogsTask. Since lastItem is normally above zero by now, the
   * task appends only calls from lastItem on and re-merges voicemails instead of clearing the
   * list.
   */
  @Override
  public void onCallLogChanged() {
    Utils.startAsyncTask(ContactCallLogActivity.this, new YeloCallLogsTask(ContactCallLogActivity.this));
  }

  /**
   * Binds items into three row types: the empty placeholder, call rows and voicemail rows. It
   * reads the activity's list directly, so changes to items are shown only after
   * notifyDataSetChanged.
   */
  public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

    /**
     * Only holds the inflated row. Every bind looks its child views up again with findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
      public final View mainView;

      public ViewHolder(final View view) {
        super(view);
        mainView = view;
      }
    }

    /**
     * Never reports fewer than one row, so an empty list still shows the placeholder. For example,
     * 0 items gives 1 row and 3 items give 3 rows.
     */
    @Override
    public int getItemCount() {
      final int itemCount = getItems() == null ? 0 : getItems().size();
      return Math.max(itemCount, 1);
    }

    /**
     * Returns the id of the item at that position.
     */
    @Override
    public long getItemId(final int position) {
      return getItems().get(position).getId();
    }

    /**
     * Fills a real row and, when the last position is bound, starts loading the next page of older
     * calls.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
      // The size check skips the placeholder row, whose layout needs no data.
      if (getItems() != null && getItems().size() > position) {
        final VoiceItem item = getItems().get(position);

        // Any item that is not a CallLogItem is cast to VoicemailItem; items only ever receives
        // those two kinds from the tasks in this class.
        if (item instanceof CallLogItem) {
          getLogView(position, item, holder);
        } else {
          getVoicemailView(position, (VoicemailItem) item, holder);
        }

        // Paging trigger. With 50 items, binding position 49 starts LoadMoreYeloCallsTask, unless
        // the end was already reached or a page task is still running.
        if (!reachedEndOfCalls && position == getItemCount() - 1) {
          if (items.size() > 0
              && (loadMoreTask == null || loadMoreTask.getStatus() != AsyncTask.Status.RUNNING)) {
            loadMoreTask = new LoadMoreYeloCallsTask(ContactCallLogActivity.this);
            Utils.startAsyncTask(ContactCallLogActivity.this, loadMoreTask);
          }
        }
      }
    }

    /**
     * The types must agree with onCreateViewHolder: 0 for the placeholder when the list is empty,
     * 1 for a CallLogItem, and 2 for anything else, which gets the voicemail layout.
     */
    @Override
    public int getItemViewType(final int position) {
      if (getItems() == null || getItems().size() == 0) {
        return 0;
      }

      if (items.get(position) instanceof CallLogItem) {
        return 1;
      }

      return 2;
    }

    /**
     * Inflates against the list without attaching, so the layout parameters of the row layout are
     * kept and the RecyclerView adds the view itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
      if (type == 0) {
        final View view = getLayoutInflater().inflate(R.layout.call_log_empty, list, false);
        return new ViewHolder(view);
      }

      if (type == 1) {
        final View view = getLayoutInflater().inflate(R.layout.call_log_item, list, false);
        return new ViewHolder(view);
      }

      final View view = getLayoutInflater().inflate(R.layout.voicemail_item, list, false);
      return new ViewHolder(view);
    }


    /**
     * Sends calls to getCallLogView and SMS items to getSmsView. If a builder throws, the error is
     * logged and an error layout is inflated and returned instead.
     */
    public View getLogView(final int position, final ConversationItem item, final ViewHolder holder) {
      View pageView = null;

      try {
        if (item instanceof CallLogItem) {
          pageView = getCallLogView(position, (CallLogItem) item, holder);
        } else if (item instanceof SmsItem) {
          pageView = getSmsView(position, (SmsItem) item, holder);
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error loading item", e);
        events.logError("item log item error", e);
        pageView = getLayoutInflater().inflate(R.layout.item_error, list, false);
      }

      return pageView;
    }
  }

  /**
   * Fills a recycled row for a text message: it shows the message body, keeps the duration's space
   * but hides it, and wires call, SMS and number actions to the message's own address.
   */
  private View getSmsView(final int position, final SmsItem sms, final CallLogAdapter.ViewHolder holder) {
    final View result = holder.mainView;
    result.setTag(sms);
    // The item is stored as the view's tag just before the view is registered for a context menu.
    registerForContextMenu(result);


    final TextView messageText = (TextView) result.findViewById(R.id.message);
    messageText.setVisibility(View.VISIBLE);
    messageText.setText(sms.getMsg());

    final TextView callDuration = (TextView) result.findViewById(R.id.callDuration);
    callDuration.setVisibility(View.INVISIBLE);

    final ImageView imageCall = (ImageView) result.findViewById(R.id.imageCall);
    final String address = sms.getAddress();

    final ImageView newCall = (ImageView) result.findViewById(R.id.imageCallNew);
    // The new-message marker is hidden when the message is marked read or has no unread count.
    // This method never makes the marker visible itself.
    if (sms.getRead() > 0 || sms.getUnread() <= 0) {
      newCall.setVisibility(View.GONE);
    }

    final TextView callFrom = (TextView) result.findViewById(R.id.callFrom);
    final String name = sms.getName();
    // Shows "name newline number" only when a name exists and differs from the address; otherwise
    // it shows the number alone.
    if (name != null && name.length() > 0 && !name.equals(address)) {
      callFrom.setText(name + "\n" + sms.getAddress());
    } else {
      callFrom.setText(sms.getAddress());
    }

    final TextView callDate = (TextView) result.findViewById(R.id.callDate);
    final long date = sms.getDate();
    // Raising lastItem here means a later refresh starts after the newest row that has actually
    // been bound.
    if (lastItem < date) {
      lastItem = date;
    }

    callDate.setText(df.format(new Date(date)));

    final ImageView imageCallstatus = (ImageView) result.findViewById(R.id.imageCallStatus);
    // Only the sent type gets the sent icon; every other SMS type is shown as received.
    if (sms.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
      imageCallstatus.setImageResource(R.drawable.sms_sent);
    } else {
      imageCallstatus.setImageResource(R.drawable.sms_received);
    }

    final View callPhonnix = result.findViewById(R.id.callPhonnix);
    callPhonnix.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.callPhonnix(ContactCallLogActivity.this, sms.getAddress());
      }
    });

    final View smsNumber = result.findViewById(R.id.smsNumber);
    smsNumber.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.composeSms(ContactCallLogActivity.this, sms.getAddress());
      }
    });

    final View callNumber = result.findViewById(R.id.callNumber);
    callNumber.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.callNumber(ContactCallLogActivity.this, sms.getAddress());
      }
    });

    // The small round contact bitmap (flags true, true, size 128) is set only when one exists, so
    // a recycled row can keep the image it already had.
    final Bitmap contactBitmap = ContactsManagerFactory.getContactsManager(this).getContactBitmap(getApplicationContext(), address, true, true, 128);

    if (contactBitmap != null) {
      imageCall.setImageBitmap(contactBitmap);
    }

    return result;
  }

  /**
   * Single access point for the adapter and the date header helper. It returns the live list
   * itself, not a copy.
   */
  private List<VoiceItem> getItems() {
    return items;
  }

  /**
   * Fills a recycled call row: its status marker, duration, contact text, date, callback icon,
   * type badge, action buttons, recording controls, credits and date header.
   */
  private View getCallLogView(final int position, final CallLogItem call, final CallLogAdapter.ViewHolder holder) {
    final View result = holder.mainView;
    result.setTag(call);
    registerForContextMenu(result);

    final TextView callDuration = (TextView) result.findViewById(R.id.callDuration);
    final int duration = call.getDuration();
    final ImageView imageCall = (ImageView) result.findViewById(R.id.imageCall);

    // Calls with zero or negative duration hide the duration text. It is still filled below, so it
    // is correct when a recycled row shows it again.
    if (duration <= 0) {
      callDuration.setVisibility(View.GONE);
    } else {
      callDuration.setVisibility(View.VISIBLE);
    }

    // For calls the contact image view is hidden; the contact shows through the name text filled
    // by LoadCallContactDetails.
    imageCall.setVisibility(View.GONE);

    final TextView messageText = (TextView) result.findViewById(R.id.message);
    messageText.setVisibility(View.GONE);

    final ImageView newCall = (ImageView) result.findViewById(R.id.imageCallNew);
    // Incoming and outgoing calls, and calls with no unread count, never show the marker. Other
    // types that are still unread do show it.
    if (call.getUnread() == 0 || call.getCallType() == CallLog.Calls.INCOMING_TYPE || call.getCallType() == CallLog.Calls.OUTGOING_TYPE) {
      newCall.setVisibility(View.GONE);
    } else {
      // For an unread missed call with an id, asks the call log manager to load just that entry,
      // using a selection built from the id: id 42 gives "_id = 42".
      if (call.getCallType() == CallLog.Calls.MISSED_TYPE && call.getId() != null) {
        callLogManager.loadCallLog(getApplicationContext(), CallLog.Calls._ID + " = " + call.getId(), null, true, 1);
      }
      newCall.setVisibility(View.VISIBLE);
    }

    callDuration.setText(Utils.getDurationText(call.getDuration()));

    final TextView callFrom = (TextView) result.findViewById(R.id.callFrom);
    final TextView callFromNumber = (TextView) result.findViewById(R.id.callFromNumber);

    // Name and number are filled by a task started on every bind, so the texts show their recycled
    // values until that task finishes.
    Utils.startAsyncTask(this, new LoadCallContactDetails(ContactCallLogActivity.this, callFrom, callFromNumber, call));

    final TextView callDate = (TextView) result.findViewById(R.id.callDate);
    final long date = call.getDate();
    if (lastItem < date) {
      lastItem = date;
    }

    callDate.setText(df.format(new Date(date)));

    final ImageView imageCallback = (ImageView) result.findViewById(R.id.imageCallBack);

    // The icon and the click agree: internal calls show one icon and call back through
    // Utils.callPhonnix, all other calls show the answer icon and use Utils.callNumber.
    if (call.isInternal()) {
      imageCallback.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.yelo_list));
    } else {
      imageCallback.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.ic_answer));
    }

    // The listener is set again on every bind, so it always refers to the call currently bound to
    // this row.
    imageCallback.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (call.isInternal()) {
          Utils.callPhonnix(ContactCallLogActivity.this, call.getAddress());
        } else {
          Utils.callNumber(ContactCallLogActivity.this, call.getAddress());
        }
      }
    });

    final CardView callTypeCard = (CardView) result.findViewById(R.id.callType);

    final TextView callTypeText = (TextView) result.findViewById(R.id.callTypeText);

    // The four type checks are separate ifs and each sets both text and colour. A type outside
    // these four leaves the badge as the recycled view already had it.
    if (CallLog.Calls.INCOMING_TYPE == call.getCallType()) {
      callTypeText.setText(R.string.incoming);
      callTypeCard.setCardBackgroundColor(getResources().getColor(R.color.icon_incoming));
    }

    if (CallLog.Calls.MISSED_TYPE == call.getCallType()) {
      callTypeText.setText(R.string.missed);
      callTypeCard.setCardBackgroundColor(getResources().getColor(R.color.icon_missed));
    }

    if (CallLog.Calls.OUTGOING_TYPE == call.getCallType()) {
      callTypeText.setText(R.string.outgoing);
      callTypeCard.setCardBackgroundColor(getResources().getColor(R.color.icon_outgoing));
    }

    // Blocked calls reuse the missed-call colour with their own label.
    if (CallLog.Calls.BLOCKED_TYPE == call.getCallType()) {
      callTypeText.setText(R.string.blocked);
      callTypeCard.setCardBackgroundColor(getResources().getColor(R.color.icon_missed));
    }

    // Gives the hidden contact image view the header bitmap when one exists.
    if (contactBitmap != null) {
      imageCall.setImageBitmap(contactBitmap);
    }

    // Each row action resets the selection to -1 and redraws the list, so no row stays selected
    // after the action.
    result.findViewById(R.id.callPhonnix).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Call Yelo");
        AnimationUtils.applyFadeInAnimation(view);
        Utils.callPhonnix(ContactCallLogActivity.this, call.getAddress());
        lastPos = -1;
        currentPos = -1;
        callLogAdapter.notifyDataSetChanged();
      }
    });

    result.findViewById(R.id.callNumber).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        events.logEvent("Contact Call Number");
        AnimationUtils.applyFadeInAnimation(view);
        Utils.callNumber(ContactCallLogActivity.this, call.getAddress());
        lastPos = -1;
        currentPos = -1;
        callLogAdapter.notifyDataSetChanged();
      }
    });

    // Only mobile numbers, as judged by Utils.isMobileNumber in onCreate, get a visible and wired
    // SMS button; otherwise the button is hidden.
    if (isMobile) {
      result.findViewById(R.id.smsNumber).setVisibility(View.VISIBLE);
      result.findViewById(R.id.smsNumber).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          events.logEvent("Contact SMS");
          AnimationUtils.applyFadeInAnimation(view);
          Utils.composeSms(ContactCallLogActivity.this, call.getAddress());
          lastPos = -1;
          currentPos = -1;
          callLogAdapter.notifyDataSetChanged();
        }
      });
    } else {
      result.findViewById(R.id.smsNumber).setVisibility(View.GONE);
    }


    // The selection is reset at once, while deleteCall only opens a confirmation dialog. The row
    // is removed later, in DeleteCallTask.onPostExecute, and only if the server delete succeeds.
    result.findViewById(R.id.deleteCall).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        deleteCall(call);
        lastPos = -1;
        currentPos = -1;
        callLogAdapter.notifyDataSetChanged();
      }
    });

    // With a recording, play opens PlaybackActivity with playback on, and share sends the
    // recording value as EXTRA_TEXT in an audio/mp3 chooser. Without one, both buttons are hidden.
    if (null != call.getRecording()) {
      final ImageView playCall = (ImageView) result.findViewById(R.id.playCall);
      playCall.setOnClickListener(new PlaybackClickListener(call, true));
      playCall.setVisibility(View.VISIBLE);

      final ImageView shareCall = ((ImageView) result.findViewById(R.id.shareCall));
      shareCall.setVisibility(View.VISIBLE);

      shareCall.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(final View view) {
          AnimationUtils.applyFadeInAnimation(view);
          events.logEvent("Share Call Recording");

          final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
          sharingIntent.setType("audio/mp3");
          sharingIntent.putExtra(Intent.EXTRA_TEXT, call.getRecording());
          startActivity(Intent.createChooser(sharingIntent, "Share with..."));
        }
      });
    } else {
      result.findViewById(R.id.playCall).setVisibility(View.GONE);
      result.findViewById(R.id.shareCall).setVisibility(View.GONE);
    }

    // Credits use the US locale with grouping and one decimal place; for example, 1234.56 is shown
    // as "1,234.6". Zero or negative credits hide the whole credits block.
    if (call.getCredits() > 0) {
      ((TextView) result.findViewById(R.id.callCredits)).setText(String.format(Locale.US, "%1$,.1f", call.getCredits()));
      result.findViewById(R.id.callCreditsLayout).setVisibility(View.VISIBLE);
    } else {
      result.findViewById(R.id.callCreditsLayout).setVisibility(View.GONE);
    }

    // The date header is decided by a static helper of CallLogFragment from the whole list and
    // this position, which is why the list must be sorted before it is shown.
    CallLogFragment.handleDateHeader(result, getItems(), position);

    // Tapping the row itself goes to a MenuClickListener built for this row view.
    result.setOnClickListener(new MenuClickListener(result));

    return result;
  }

  /**
   * Reads calls from lastItem on, together with all voicemails for the number, off the main
   * thread, then merges them into items on the main thread.
   */
  private static class YeloCallLogsTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<ContactCallLogActivity> contactCallLogActivity;
    /**
     * Snapshot of lastItem, taken when the background work starts. A value of zero makes
     * onPostExecute clear the list before adding.
     */
    private long since;
    private List<CallLogItem> yeloItems;
    private List<VoicemailItem> voicemails;

    public YeloCallLogsTask(final ContactCallLogActivity activity) {
      this.contactCallLogActivity = new WeakReference<>(activity);
    }

    @Override
    protected Void doInBackground(final Void... params) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return null;
      }

      // lastItem is read here, off the main thread, while binds on the main thread may still raise
      // it.
      since = activity.lastItem;
      try {
        // Reads up to 1000 calls newer than lastItem. Voicemails come from a separate table, and
        // those not held yet are merged in before sorting.
        yeloItems = GalmeVanApplication.getInstance(activity.getApplication()).getSqlLiteOpenHelper().readCallsFromDatabaseSince(activity.address, since, 1000);

        voicemails = GalmeVanApplication.getInstance(activity.getApplication()).getSqlLiteOpenHelper().readVoicemailsFromDatabase(activity.address);
        Log.i("ContactCallLog", "Call Logs done");
      } catch (final Throwable e) {
        activity.events.logError("ContactsYeloCallLogsTask", e);
        Log.e("ContactCallLog", "Error processing log items", e);
      }

      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      // A collected or finishing activity gets no updates, because its views may already be gone.
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }

      try {
        // Positions change after the merge, so any selection is cleared.
        activity.currentPos = -1;
        activity.lastPos = -1;

        // Clears only on a full load, that is when nothing had a date yet. For example, with
        // lastItem 3000, the rows from onCreate stay and the new calls are appended.
        if (since <= 0l) {
          activity.items.clear();
        }
        if (yeloItems != null) {
          activity.items.addAll(yeloItems);
        }
        // Voicemails already in items are removed from the fresh list before it is appended, based
        // on VoicemailItem equality, so repeated refreshes do not show a voicemail twice.
        if (voicemails != null) {
          voicemails.removeAll(activity.items);
          activity.items.addAll(voicemails);
        }

        // Sorts newest first with ItemsComparator. LoadMoreYeloCallsTask relies on this order: it
        // takes the last call as the oldest date it already has.
        Collections.sort(activity.items, new ItemsComparator());

        // Guards the redraw in case the list view was never set up.
        if (activity.list != null) {
          activity.callLogAdapter.notifyDataSetChanged();
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error processing item log", e);
        activity.events.logError("Contact Calls Error", e);
      }
    }
  }

  /**
   * Loads the next page of up to 50 calls older than the oldest call shown. It does nothing without
   * a network connection or when the list is empty.
   */
  private static class LoadMoreYeloCallsTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<ContactCallLogActivity> contactCallLogActivity;
    /**
     * Date cursor set in onPreExecute. It stays null when the list is empty, and then no query is
     * made and nothing changes.
     */
    private Long lastMsgDate;
    private List<CallLogItem> yeloItems;

    public LoadMoreYeloCallsTask(final ContactCallLogActivity activity) {
      this.contactCallLogActivity = new WeakReference<>(activity);
    }

    /**
     * Runs on the main thread, so reading items here cannot overlap the merges that onPostExecute
     * does on the same thread.
     */
    @Override
    protected void onPreExecute() {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null || activity.items.isEmpty()) {
        return;
      }

      // Because the list is sorted newest first, the last call holds the oldest call date loaded
      // so far. That date is the cursor for the next page; without a call, the last row's is.
      lastMsgDate = activity.items.get(activity.items.size() - 1).getDate();
      for (int i = activity.items.size() - 1; i >= 0; i--) {
        if (activity.items.get(i) instanceof CallLogItem) {
          lastMsgDate = activity.items.get(i).getDate();
          break;
        }
      }
    }

    /**
     * Reads up to 50 calls older than the cursor from the local database, but only when a network
     * connection is available.
     */
    @Override
    protected Void doInBackground(final Void... params) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return null;
      }

      // Without a network nothing is read and reachedEndOfCalls is left unchanged, so binding the
      // last row again later retries the page.
      if (!Utils.isNetworkAvailable(activity.getApplicationContext())) {
        return null;
      }

      if (lastMsgDate != null) {
        try {
          yeloItems = GalmeVanApplication.getInstance(activity.getApplication()).getSqlLiteOpenHelper().readCallsFromDatabaseBefore(activity.address, lastMsgDate, 50);
        } catch (final Exception e) {
          activity.events.logError("ContactsLoadMoreYeloCallsTask", e);
          Log.e("ContactCallLog", "LoadMoreYeloCallsTask Contacts", e);
        }
      }

      return null;
    }

    /**
     * Appends the page, updates the end flag and redraws the list.
     */
    @Override
    protected void onPostExecute(final Void result) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }


      try {
        if (yeloItems != null) {
          // Only a full page of exactly 50 calls keeps paging on. For example, 50 calls leave the
          // flag false, while 37 or 0 calls set it true.
          activity.reachedEndOfCalls = true;
          if (!yeloItems.isEmpty() && yeloItems.size() == 50) {
            activity.reachedEndOfCalls = false;
          }
          activity.items.addAll(yeloItems);
          // Voicemails older than the page may already be held, so the list is sorted again.
          Collections.sort(activity.items, new ItemsComparator());
        }

        if (activity.list != null) {
          activity.callLogAdapter.notifyDataSetChanged();
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error processing more item log", e);
        activity.events.logError("More Call Log Error", e);
      }
    }
  }


  /**
   * Fills a recycled voicemail row: its read marker, transcription, play, call, delete and share
   * actions, duration, sender and date. It then hides the image container and applies the date
   * header.
   */
  public View getVoicemailView(final int position, final VoicemailItem voicemail, final CallLogAdapter.ViewHolder holder) {
    final View result = holder.mainView;
    result.setTag(voicemail);
    registerForContextMenu(result);

    final TextView voicemailText = (TextView) result.findViewById(R.id.voicemailText);
    final TextView voicemailDuration = (TextView) result.findViewById(R.id.voicemailDuration);
    final int duration = voicemail.getDuration();
    final ImageView voicemailNew = (ImageView) result.findViewById(R.id.imageVoicemailNew);

    // Unlike the SMS marker, both states are set here, so recycled rows show the correct marker.
    if (voicemail.getRead()) {
      voicemailNew.setVisibility(View.GONE);
    } else {
      voicemailNew.setVisibility(View.VISIBLE);
    }

    // The transcription block appears only for non-empty text; null or "" hides it.
    if (voicemail.getText() != null && voicemail.getText().length() > 0) {
      result.findViewById(R.id.transcriptionLayout).setVisibility(View.VISIBLE);
      voicemailText.setText(voicemail.getText());
    } else {
      result.findViewById(R.id.transcriptionLayout).setVisibility(View.GONE);
    }

    final ImageView imageVoicemail = ((ImageView) result.findViewById(R.id.imageVoicemailContact));
    final ImageView voicemailPlay = (ImageView) result.findViewById(R.id.voicemailPlay);
    final ImageView voicemailCall = ((ImageView) result.findViewById(R.id.voicemailCall));
    final ImageView voicemailPhonnix = ((ImageView) result.findViewById(R.id.voicemailPhonnix));

    // The play button opens playback with the play flag true; the voicemail icon opens the same
    // screen with the flag false.
    voicemailPlay.setOnClickListener(new PlaybackClickListener(voicemail, true));
    result.findViewById(R.id.voicemailIcon).setOnClickListener(new PlaybackClickListener(voicemail, false));

    voicemailPhonnix.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.vibrate(ContactCallLogActivity.this, 150);
        Utils.callPhonnix(ContactCallLogActivity.this, voicemail.getFrom());
      }
    });
    voicemailCall.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.vibrate(ContactCallLogActivity.this, 150);
        Utils.callNumber(ContactCallLogActivity.this, voicemail.getFrom());
      }
    });

    result.findViewById(R.id.voicemailDelete).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.vibrate(ContactCallLogActivity.this, 150);
        // Voicemail deletion starts at once, with no confirmation dialog, and the task is started
        // with the application context.
        Utils.startAsyncTask(getApplicationContext(), new DeleteVoiceamailTask(ContactCallLogActivity.this, voicemail));
      }
    });

    result.findViewById(R.id.voicemailShare).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        AnimationUtils.applyFadeInAnimation(view);
        Utils.vibrate(ContactCallLogActivity.this, 150);
        events.logEvent("Share Voicemail");

        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("audio/mp3");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, voicemail.getRecording());
        startActivity(Intent.createChooser(sharingIntent, "Share with..."));
      }
    });

    // Duration in whole seconds with an "s" suffix; for example, 42 becomes "42s".
    voicemailDuration.setText(String.format("%ds", duration));

    final TextView voicemailFrom = (TextView) result.findViewById(R.id.voicemailFrom);
    final TextView voicemailFromNumber = (TextView) result.findViewById(R.id.voicemailFromNumber);

    // The raw sender is shown at once; LoadCallContactDetails may replace it when it finishes.
    voicemailFrom.setText(voicemail.getFrom());

    Utils.startAsyncTask(this, new LoadCallContactDetails(ContactCallLogActivity.this, voicemailFrom, voicemailFromNumber, voicemail));

    ((TextView) result.findViewById(R.id.voicemailDate)).setText(df.format(new Date(voicemail.getDate())));

    imageVoicemail.setTag(voicemail);

    // Voicemail rows always hide the image container.
    result.findViewById(R.id.imageContainer).setVisibility(View.GONE);

    CallLogFragment.handleDateHeader(result, getItems(), position);

    result.setOnClickListener(new MenuClickListener(result));

    return result;
  }

  /**
   * Asks for confirmation before DeleteCallTask runs. When UI.getAlert returns null, nothing is
   * shown and nothing is deleted.
   */
  private void deleteCall(final VoiceItem call) {
    final AlertDialog.Builder alert = UI.getAlert(this, R.string.delete, R.string.delete_item, -1);
    if (alert != null) {
      alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
          Utils.startAsyncTask(ContactCallLogActivity.this, new DeleteCallTask(ContactCallLogActivity.this, call));
        }
      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int whichButton) {
          // Do not do anything.
        }
      }).show();
    }
  }

  /**
   * Orders items newest first by comparing item2's date to item1's. For example, dates 5000 and
   * 3000 put 5000 first. The dates must not be null, because compareTo is called on them.
   */
  private static final class ItemsComparator implements Comparator<VoiceItem> {
    @Override
    public int compare(final VoiceItem item1, final VoiceItem item2) {
      return item2.getDate().compareTo(item1.getDate());
    }
  }

  /**
   * Without a contact id from onCreate, opens the contacts app to insert a new contact prefilled
   * with this number; otherwise opens the existing contact. Both launches are animated from the
   * fab.
   */
  private void handleAddShowContact() {
    if (contactDetails == null || Utils.isEmpty(contactDetails.getId())) {
      final Intent intent = new Intent(Intent.ACTION_INSERT);
      intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
      intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
      AnimationUtils.openActivityFromView(ContactCallLogActivity.this, fab, intent);
    } else {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactDetails.getId()));
      AnimationUtils.openActivityFromView(ContactCallLogActivity.this, fab, intent);
    }
  }

  /**
   * Fades the floating menu button only when the scroll direction changes. For example, three
   * scroll steps down cause one fade-out.
   */
  private class ContactCallsRecyclerScrollDetector extends RecyclerView.OnScrollListener {
    private final Integer UP = 1;
    private final Integer DOWN = 0;
    /**
     * -1 matches neither direction, so the very first scroll, up or down, always animates.
     */
    private int direction = -1;

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
      super.onScrolled(recyclerView, dx, dy);

      try {
        // setFillAfter keeps the button in its faded state after the animation ends instead of
        // snapping back.
        if (dy > 0 && direction != DOWN) {
          direction = DOWN;
          AnimationUtils.applyFadeOutAnimation(findViewById(R.id.floatingMenuButton)).setFillAfter(true);
        } else if (dy < 0 && direction != UP) {
          direction = UP;
          AnimationUtils.applyFadeInAnimation(findViewById(R.id.floatingMenuButton)).setFillAfter(true);
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "onScrolled error", e);
        events.logError("onScrolled", e);
      }
    }
  }

  /**
   * Deletes a call on the server first and then from the local database, and removes the row only
   * on success. A failed request offers a retry.
   */
  private static class DeleteCallTask extends AsyncTask<Void, Void, JSONObject> {

    private final VoiceItem call;
    private WeakReference<ContactCallLogActivity> contactCallLogActivity;

    public DeleteCallTask(final ContactCallLogActivity activity, final VoiceItem call) {
      this.call = call;
      this.contactCallLogActivity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return;
      }

      activity.events.logEvent("Contact Delete Call");
    }

    /**
     * Returns the server response, or null when the request throws. The local delete needs the
     * item to be a CallLogItem; deleteCall only passes call rows.
     */
    @Override
    protected JSONObject doInBackground(final Void... params) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return null;
      }

      try {
        final JSONObject response = GalmeVanClient.getInstance().deleteCall(call.getYeloId());
        // The local row is removed only when the server reports success, so the two stores stay in
        // step when the request fails.
        if (GalmeVanClient.isOK(response)) {
          GalmeVanApplication.getInstance(activity.getApplication()).getSqlLiteOpenHelper().deleteCallFromDatabase((CallLogItem) call);
        }

        return response;
      } catch (final Throwable e) {
        activity.events.logError("ContactsCallDeleteCallTask", e);
        Log.e("ContactCallLog", "Error delete item " + call.getYeloId(), e);
        return null;
      }
    }

    /**
     * Three outcomes: success removes the item and redraws the list; a null response shows a retry
     * snackbar that starts a new task for the same item; any other response only redraws the list.
     */
    @Override
    protected void onPostExecute(final JSONObject result) {
      final ContactCallLogActivity contactCallLogActivity = this.contactCallLogActivity.get();
      if (contactCallLogActivity == null || contactCallLogActivity.isFinishing()) {
        return;
      }

      try {
        if (GalmeVanClient.isOK(result)) {
          contactCallLogActivity.items.remove(call);
        } else if (result == null) {
          UI.showSnackLong(contactCallLogActivity, contactCallLogActivity.getString(R.string.unable_to_connect), contactCallLogActivity.getString(R.string.retry), new OnClickListener() {
            @Override
            public void onClick(final View view) {
              Utils.startAsyncTask(contactCallLogActivity, new DeleteCallTask(contactCallLogActivity, call));
            }
          });

          // Returns before the redraw, because nothing changed in items.
          return;
        }

        if (contactCallLogActivity.list != null) {
          contactCallLogActivity.callLogAdapter.notifyDataSetChanged();
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error processing item log", e);
        contactCallLogActivity.events.logError("Call Log Error", e);
      }
    }
  }

  /**
   * Same flow as DeleteCallTask, for voicemails: VoicemailManager deletes first, then the local
   * database, and a thrown error becomes null, which offers a retry.
   */
  private static class DeleteVoiceamailTask extends AsyncTask<Void, Void, Boolean> {

    private final VoiceItem item;
    private WeakReference<ContactCallLogActivity> contactCallLogActivity;

    public DeleteVoiceamailTask(final ContactCallLogActivity activity, final VoiceItem item) {
      this.item = item;
      this.contactCallLogActivity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return;
      }

      activity.events.logEvent("Contact Delete Call");
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return null;
      }

      try {
        // The local row is removed only when the manager reports true.
        final boolean response = VoicemailManagerFactory.getVoicemailManager(activity).deleteVoicemail((VoicemailItem) item);
        if (response) {
          GalmeVanApplication.getInstance(activity.getApplication()).getSqlLiteOpenHelper().deleteVoicemailFromDatabase((VoicemailItem) item);
        }

        return response;
      } catch (final Throwable e) {
        activity.events.logError("ContactsCallDeleteCallTask", e);
        Log.e("ContactCallLog", "Error delete voicemail item " + item.getYeloId(), e);
        return null;
      }
    }

    /**
     * TRUE removes the item and redraws the list; null shows a retry snackbar; FALSE only redraws
     * the list and leaves the item in place.
     */
    @Override
    protected void onPostExecute(final Boolean result) {
      final ContactCallLogActivity contactCallLogActivity = this.contactCallLogActivity.get();
      if (contactCallLogActivity == null || contactCallLogActivity.isFinishing()) {
        return;
      }

      try {
        if (Boolean.TRUE.equals(result)) {
          contactCallLogActivity.items.remove(item);
        } else if (result == null) {
          UI.showSnackLong(contactCallLogActivity, contactCallLogActivity.getString(R.string.unable_to_connect), contactCallLogActivity.getString(R.string.retry), new OnClickListener() {
            @Override
            public void onClick(final View view) {
              Utils.startAsyncTask(contactCallLogActivity, new DeleteVoiceamailTask(contactCallLogActivity, item));
            }
          });

          return;
        }


        if (contactCallLogActivity.list != null) {
          contactCallLogActivity.callLogAdapter.notifyDataSetChanged();
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error deleting voicemail item log", e);
        contactCallLogActivity.events.logError("Voicemail Log Error", e);
      }
    }

  }

  /**
   * Fetches per-number statistics from the server and writes three summary texts: calls counted by
   * the "Yelo" getters, ordinary calls, and voicemails.
   */
  private static class ContactStatsTask extends AsyncTask<Void, Void, ContactStats> {

    private WeakReference<ContactCallLogActivity> contactCallLogActivity;

    public ContactStatsTask(final ContactCallLogActivity activity) {
      this.contactCallLogActivity = new WeakReference<>(activity);
    }

    /**
     * Formats seconds as hours, minutes and seconds, skipping zero hours and zero minutes but
     * always ending with seconds. For example, 3725 gives "1h 2m 5s", 3600 gives "1h 0s" and 59
     * gives "59s".
     */
    String getDuration(final int dur) {
      final StringBuilder result = new StringBuilder();

      final int hours = dur / 3600;
      if (hours > 0) {
        result.append(hours).append("h ");
      }

      final int minutes = (dur % 3600) / 60;
      if (minutes > 0) {
        result.append(minutes).append("m ");
      }

      return result.append(dur % 60).append("s").toString();
    }

    @Override
    protected ContactStats doInBackground(final Void... params) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null) {
        return null;
      }

      try {
        return GalmeVanClient.getInstance().getStats(activity.address);
      } catch (final Throwable e) {
        activity.events.logError("ContactStatsTask", e);
        Log.e("ContactCallLog", "Error processing ContactStatsTask", e);
        return null;
      }
    }

    /**
     * Builds each text as "count newline duration". "---" means a zero count, and "--" in all
     * three fields means the request failed or returned nothing.
     */
    @Override
    protected void onPostExecute(final ContactStats result) {
      final ContactCallLogActivity activity = contactCallLogActivity.get();
      if (activity == null || activity.isFinishing()) {
        return;
      }

      try {
        if (result != null) {
          String yeloCallTxt;
          // The count includes missed calls, while the duration adds only incoming and outgoing
          // time. A positive count with no talk time shows "---" as its duration.
          final int yeloCalls = result.getYeloIncomingCalls() + result.getYeloOutgoingCalls() + result.getYeloMissedCalls();
          final int yeloCallsDuration = result.getYeloIncomingDuration() + result.getYeloOutgoingDuration();
          if (yeloCalls <= 0) {
            yeloCallTxt = "---";
          } else {
            if (yeloCallsDuration > 0) {
              yeloCallTxt = yeloCalls + "\n" + getDuration(yeloCallsDuration);
            } else {
              yeloCallTxt = yeloCalls + "\n" + "---";
            }
          }

          String callTxt;
          // Unlike the first block, a positive count always shows a duration, so three missed
          // calls give "3" over "0s".
          final int calls = result.getIncomingCalls() + result.getOutgoingCalls() + result.getMissedCalls();
          final int callsDuration = result.getIncomingDuration() + result.getOutgoingDuration();
          if (calls <= 0) {
            callTxt = "---";
          } else if (calls > 0) {
            callTxt = calls + "\n" + getDuration(callsDuration);
          } else {
            callTxt = calls + "\n" + "---";
          }

          String voicemailsTxt;
          final int voicemails = result.getVoicemails();
          // The voicemail count is shown with the total voicemail duration formatted by
          // getDuration.
          if (result.getVoicemails() > 0) {
            voicemailsTxt = voicemails + "\n" + getDuration(result.getVoicemailsDuration());
          } else {
            voicemailsTxt = "---";
          }

          activity.yeloCallsText.setText(yeloCallTxt);
          activity.voicemailsText.setText(voicemailsTxt);
          activity.callsText.setText(callTxt);
        } else {
          activity.yeloCallsText.setText("--");
          activity.voicemailsText.setText("--");
          activity.callsText.setText("--");
        }
      } catch (final Exception e) {
        Log.e("ContactCallLog", "Error processing contacts stats", e);
        activity.events.logError("Contact Stats Error", e);
      }
    }
  }

  /**
   * Opens PlaybackActivity for a call recording or a voicemail, with the transition starting from
   * the header image.
   */
  private class PlaybackClickListener implements View.OnClickListener {
    private final VoiceItem item;

    /**
     * Passed as the "play" extra: true from the play buttons, false from the voicemail icon.
     */
    private final boolean play;

    public PlaybackClickListener(final VoiceItem item, final boolean play) {
      this.item = item;
      this.play = play;
    }

    @Override
    public void onClick(final View view) {
      events.logEvent("Contact Play");
      AnimationUtils.applyFadeInAnimation(view);

      final Intent intent = new Intent(ContactCallLogActivity.this, PlaybackActivity.class);
      intent.putExtra("item", item);
      intent.putExtra("play", play);
      // Only calls with positive credits add a "comments" extra, formatted with the call_credits
      // string in the US locale.
      if (item instanceof CallLogItem) {
        final double credits = ((CallLogItem) item).getCredits();
        if (credits > 0) {
          intent.putExtra("comments", String.format(Locale.US, getString(R.string.call_credits), credits));
        }
      }

      // The shared transition always starts from the header image named "userImage", not from the
      // view that was tapped.
      AnimationUtils.openActivityFromView(ContactCallLogActivity.this, imageView, "userImage", intent);
    }

  }

}
