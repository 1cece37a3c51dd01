/*
 * Shows the account's blocked numbers in a RecyclerView and keeps them in step with the server
 * through three background tasks: one loads the whole list, one adds a number and one removes
 * numbers. Each task changes the shared numbers list on the UI thread and then tells
 * NumbersAdapter to redraw. getNumberView fills each row and toggles an item's selection when its
 * image is tapped. checkFab shows the unblock button only while at least one item is selected, so
 * it has to run after selection or the list changes. Numbers come from the contact picker, from a
 * "block" or "unblock" intent extra, or from undo and retry snackbars.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.BlockedNumberItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.JSONUtils;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen listing numbers the account has blocked. It adds them from the contact picker or an
 * intent extra, and removes the selected ones with the unblock button. The list is loaded from,
 * and changed through, GalmeVanClient.
 */
public class BlockedNumbersActivity extends AppCompatActivity {

    /**
     * The adapter's only data, read and written only on the UI thread (onPostExecute and click
     * handlers); each item carries its own selected flag.
     */
    private final List<BlockedNumberItem> numbers = new ArrayList<>();

    private NumbersAdapter numbersAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private static String TAG = "BlockedNumbersActivity";

    /**
     * Starts true so the first checkFab in onCreate sees a change and hides the unblock button
     * when nothing is selected; after that it mirrors the button's visibility.
     */
    private boolean itemsSelected = true;

    /**
     * Scans for any selected item and changes the unblock button only when that answer differs
     * from the last one, so selecting a second item while one is already selected leaves the
     * button alone.
     */
    private void checkFab() {
        boolean currentStatus = itemsSelected;
        boolean status = false;
        for (BlockedNumberItem number : numbers) {
            if (number.isSelected()) {
                status = true;
                break;
            }
        }
        if (status != currentStatus) {
            if (status) {
                UI.makeVisible(findViewById(R.id.unblockFab));
            } else {
                UI.makeGone(findViewById(R.id.unblockFab));
            }
        }
        itemsSelected = status;
    }

    /**
     * Binds one row. A selected item shows the selection image and skips the contact lookup.
     * Otherwise the contacts manager supplies a name and a 50dp bitmap; when the returned name
     * equals the number, no contact name was found, so the number line is hidden and the number
     * itself is shown as the name. Child views are looked up on each bind because ViewHolder keeps
     * only the root.
     */
    private void getNumberView(int position, final BlockedNumberItem number, NumbersAdapter.ViewHolder holder) {
        View mainView = holder.mainView;
        TextView numberPhone = (TextView)mainView.findViewById(R.id.numberText);
        TextView name = (TextView)mainView.findViewById(R.id.nameText);
        numberPhone.setText(number.getNumber());
        // Put an image
        ImageView numberImage = (ImageView) mainView.findViewById(R.id.numberImage);
        if (number.isSelected()) {
            numberImage.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.selected_list));
        }
        else {
            ContactDetails contactDetails = ContactsManagerFactory.getContactsManager(this).getContactDetails(this, number.getNumber());
            // Display the number in case name not found
            if (contactDetails.getName().equals(number.getNumber())) {
                UI.makeGone(numberPhone);
                name.setText(number.getNumber());
            }
            else {
                UI.makeVisible(numberPhone);
                name.setText(contactDetails.getName());
                numberPhone.setText(number.getNumber());
            }
            Bitmap contactBitmap = ContactsManagerFactory.getContactsManager(this).getContactBitmap(this, number.getNumber(), true, false, Image.convertDiptoPix(this, 50f));
            // With no contact photo the generic number image is shown instead.
            if (contactBitmap == null) {
                numberImage.setImageBitmap(Image.getResourceBitmap(getResources(),R.drawable.number_list));
            } else {
                numberImage.setImageBitmap(contactBitmap);
            }
        }
        // A tap flips the item's selection, redraws every row so its image switches between photo
        // and selection mark, and rechecks whether the unblock button should show.
        numberImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                number.setSelected(!number.isSelected());
                numbersAdapter.notifyDataSetChanged();
                checkFab();
            }
        });
    }

    /**
     * Collects selected items in list order, and gives an empty array when none are selected.
     */
    private BlockedNumberItem[] getSelectedNumbers() {
        List<BlockedNumberItem> selectedNumbers = new ArrayList<>();
        for (BlockedNumberItem number : numbers) {
            if (number.isSelected()) {
                selectedNumbers.add(number);
            }
        }
        return selectedNumbers.toArray(new BlockedNumberItem[0]);
    }

    public void blockContact() {
        try {
            // Picks from phone-number rows rather than whole contacts, so the returned URI points
            // at a single number; request code 1 is the one onActivityResult checks for.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1);
        }
        catch (Exception e) {
            Log.e(TAG, "Invite contacts error", e);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A result arriving while the activity is closing is dropped, so no task starts for a
        // screen that is going away.
        if (isFinishing()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == 1) {
                if (data != null) {
                    Log.d(TAG, "requestCode, resultCode, data ok");
                    Uri uri = data.getData();
                    Cursor c = null;
                    try {
                        c = getContentResolver().query(uri, null, null, null, null);
                        if (c != null) {
                            // Only the first row of the picked URI is read, taking its NUMBER
                            // column.
                            c.moveToFirst();
                            Log.d(TAG, "Trying to retrieve the name and the number");
                            String numberText = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (numberText != null) {
                                // The picked number is converted to international form by Utils
                                // before the add task sends it to the server.
                                String realNumber = Utils.getInternationalNumber(this, numberText);
                                Utils.startAsyncTask(this, new AddBlockedNumberTask(this, realNumber));
                            } else {
                                UI.showLongToast(this, R.string.unable_select_number);
                            }
                        } else {
                            UI.showLongToast(this, R.string.unable_select_number);
                        }
                    } catch (Exception e) {
                        // A failure while reading the cursor is only logged; the finally block
                        // still closes the cursor.
                        Log.e(TAG, "onActivityResult: ", e);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                } else {
                    super.onActivityResult(reqCode, resultCode, data);
                }
            }
            else {
                super.onActivityResult(reqCode, resultCode, data);
            }
        } else {
            // Cancelled picks and any other request code fall through to the base handler.
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        // Light status and navigation bar flags are set together only from API 26, the level that
        // added the navigation-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        setContentView(R.layout.activity_blocked_numbers_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Display back button on the action bar
        if (getSupportActionBar() != null) {
            UI.applyActionBar(getSupportActionBar(), true, false, R.drawable.ic_action_back, R.color.transparent);
        }
        setTitle(R.string.blocked_numbers);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockContact();
            }
        });
        // Configure refresh
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Utils.events.logEvent("Numbers Refresh");
                // Without a valid account token no request is made, so the spinner that the pull
                // gesture started is stopped here.
                if (!Utils.checkAccountToken(BlockedNumbersActivity.this)) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                else {
                    Utils.startAsyncTask(BlockedNumbersActivity.this, new LoadBlockedNumbersTask());
                }
            }
        });

        numbersAdapter = new NumbersAdapter();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(numbersAdapter);
        UI.configureTabletView(this, findViewById(R.id.listView), R.id.listView);
        // Loads the list from the server on creation; pull-to-refresh runs the same task again.
        Utils.startAsyncTask(this, new LoadBlockedNumbersTask());

        // Block or unblock a number passed in the intent
        if (getIntent().hasExtra("block")) {
            // When both extras are present "block" wins; its number is sent as given, without the
            // international conversion that the picker path applies.
            Utils.startAsyncTask(this, new AddBlockedNumberTask(this, getIntent().getStringExtra("block")));
        } else if (getIntent().hasExtra("unblock")) {
            // The delete task takes its numbers as execute arguments, so a single item built from
            // the extra is passed.
            Utils.startAsyncTask(this, new DeleteBlockedNumberTask(this), new BlockedNumberItem(getIntent().getStringExtra("unblock")));
        }

        findViewById(R.id.unblockFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every selected item; the button is only visible while at least one is
                // selected.
                Utils.startAsyncTask(BlockedNumbersActivity.this, new DeleteBlockedNumberTask(BlockedNumbersActivity.this), getSelectedNumbers());
            }
        });

        // Runs once the views exist so the unblock button starts hidden while no item is selected.
        checkFab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action-bar back arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inner, not static, class, so it reads the activity's fields directly; on success it replaces
     * the whole list with the server's copy from the "numbers" array.
     */
    private class LoadBlockedNumbersTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        protected JSONObject doInBackground(Void... args) {
            try {
                return GalmeVanClient.getInstance().getBlockedNumbers();
            } catch (Throwable t) {
                Utils.events.logError("Delete Blocked Number", t);
                Log.e(TAG,"Error loading blocked numbers", t);
                return null;
            }
        }

        protected void onPostExecute(JSONObject result) {
            try {
                swipeRefreshLayout.setRefreshing(false);
                if (GalmeVanClient.isOK(result)) {
                    numbers.clear();
                    for (String number : JSONUtils.getStringList(result.getJSONArray("numbers"))) {
                        numbers.add(new BlockedNumberItem(number));
                    }
                    numbersAdapter.notifyDataSetChanged();
                } else if (result == null) {
                    // A null result means the request threw, so a retry snackbar starts a fresh
                    // load. A non-null response that is not OK leaves the list as it was and only
                    // redraws.
                    UI.showSnackLong(BlockedNumbersActivity.this, getString(R.string.unable_to_connect), getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startAsyncTask(BlockedNumbersActivity.this, new LoadBlockedNumbersTask());
                        }
                    });
                    return;
                }
                numbersAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "Error processing blocked numbers list", e);
                Utils.events.logError("Blocked Numbers Error", e);
            }
        }
    }

    /**
     * Static class holding the activity through a weak reference so a running request does not
     * keep a closed activity alive; each phase re-reads the reference and does nothing once the
     * activity is gone or finishing.
     */
    private static class AddBlockedNumberTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<BlockedNumbersActivity> blockedNumbersActivity;

        private final String number;

        public AddBlockedNumberTask(BlockedNumbersActivity blockedNumbersActivity, String number) {
            this.number = number;
            this.blockedNumbersActivity = new WeakReference<>(blockedNumbersActivity);
        }

        @Override
        protected void onPreExecute() {
            BlockedNumbersActivity blockedNumbersActivity = this.blockedNumbersActivity.get();
            if (blockedNumbersActivity != null && !blockedNumbersActivity.isFinishing()) {
                blockedNumbersActivity.swipeRefreshLayout.setRefreshing(true);
            }
        }

        protected JSONObject doInBackground(Void... args) {
            BlockedNumbersActivity blockedNumbersActivity = this.blockedNumbersActivity.get();
            // If the activity has already gone, no request is sent and null comes back, which
            // onPostExecute then ignores for the same reason.
            if (blockedNumbersActivity != null && !blockedNumbersActivity.isFinishing()) {
                try {
                    return GalmeVanClient.getInstance().addBlockedNumber(number);
                } catch (Throwable t) {
                    Utils.events.logError("Add Blocked Number", t);
                    Log.e(TAG, "Error add blocked number " + number, t);
                    return null;
                }
            }
            return null;
        }

        protected void onPostExecute(JSONObject result) {
            final BlockedNumbersActivity blockedNumbersActivity = this.blockedNumbersActivity.get();
            if (blockedNumbersActivity == null || blockedNumbersActivity.isFinishing()) {
                return;
            }
            try {
                blockedNumbersActivity.swipeRefreshLayout.setRefreshing(false);
                if (GalmeVanClient.isOK(result)) {
                    BlockedNumberItem numberItem = new BlockedNumberItem(number);
                    // List.contains uses BlockedNumberItem's equals, so a number already listed is
                    // not added twice, yet the success snackbar still shows.
                    if (!blockedNumbersActivity.numbers.contains(numberItem)) {
                        blockedNumbersActivity.numbers.add(numberItem);
                        blockedNumbersActivity.numbersAdapter.notifyDataSetChanged();
                    }
                    // Undo unblocks the same number through a new delete task.
                    UI.showSnackLong(blockedNumbersActivity.swipeRefreshLayout, blockedNumbersActivity.getString(R.string.number_blocked), "Undo", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startAsyncTask(blockedNumbersActivity, new DeleteBlockedNumberTask(blockedNumbersActivity), new BlockedNumberItem(number));
                        }
                    });
                } else {
                    // Nothing was blocked: retry sends the number again.
                    UI.showSnackLong(blockedNumbersActivity, result == null ? blockedNumbersActivity.getString(R.string.unable_to_connect)
                            : UI.getErrorMessage(blockedNumbersActivity, result), blockedNumbersActivity.getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startAsyncTask(blockedNumbersActivity, new AddBlockedNumberTask(blockedNumbersActivity, number));
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing Add blocked", e);
                Utils.events.logError("Add Blocked Error", e);
            }
        }
    }

    /**
     * Unblocks each number passed to execute, with one server call per number, and removes from
     * the screen only those the server confirmed.
     */
    private static class DeleteBlockedNumberTask extends AsyncTask<BlockedNumberItem, Void, JSONObject> {

        /**
         * Kept so the retry snackbar can resend exactly the same numbers.
         */
        private BlockedNumberItem[] params;

        /**
         * Filled on the background thread and read only in onPostExecute, after the loop has
         * finished.
         */
        private final List<BlockedNumberItem> deletedItems = new ArrayList<>();

        private WeakReference<BlockedNumbersActivity> blockedNumbersActivity;

        public DeleteBlockedNumberTask(BlockedNumbersActivity blockedNumbersActivity) {
            this.blockedNumbersActivity = new WeakReference<>(blockedNumbersActivity);
        }

        @Override
        protected void onPreExecute() {
            BlockedNumbersActivity blockedNumbersActivity = this.blockedNumbersActivity.get();
            if (blockedNumbersActivity != null && !blockedNumbersActivity.isFinishing()) {
                blockedNumbersActivity.swipeRefreshLayout.setRefreshing(true);
            }
        }

        protected JSONObject doInBackground(BlockedNumberItem... args) {
            // With no arguments nothing is sent and null comes back; onPostExecute then treats it
            // as a connection failure, since deletedItems stays empty.
            if (args.length == 0) {
                return null;
            }
            params = args;
            JSONObject result = null;
            // A failure on one number is logged and the loop moves on to the next, so result ends
            // as the last response received; for three numbers where the third call throws, result
            // holds the second number's response.
            for (BlockedNumberItem number : args) {
                try {
                    result = GalmeVanClient.getInstance().deleteBlockedNumber(number.getNumber());
                    if (GalmeVanClient.isOK(result)) {
                        deletedItems.add(number);
                    }
                } catch (Throwable t) {
                    Utils.events.logError("Delete Blocked Number", t);
                    Log.e(TAG, "Error delete blocked number " + number, t);
                }
            }
            return result;
        }

        protected void onPostExecute(JSONObject result) {
            final BlockedNumbersActivity blockedNumbersActivity = this.blockedNumbersActivity.get();
            if (blockedNumbersActivity == null || blockedNumbersActivity.isFinishing()) {
                return;
            }
            try {
                blockedNumbersActivity.swipeRefreshLayout.setRefreshing(false);
                if (!deletedItems.isEmpty()) {
                    // Removes the confirmed items by equals; numbers whose delete failed stay
                    // listed and still selected, so checkFab keeps the unblock button visible.
                    blockedNumbersActivity.numbers.removeAll(deletedItems);
                    View.OnClickListener undoListener = null;
                    // Undo is offered only when exactly one number was unblocked; with two or more
                    // the listener stays null. For example, three selected with two confirmed
                    // gives no undo and leaves the third listed.
                    if (deletedItems.size() == 1) {
                        undoListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String number = deletedItems.get(0).getNumber();
                                Utils.startAsyncTask(blockedNumbersActivity, new AddBlockedNumberTask(blockedNumbersActivity, number));
                            }
                        };
                    }
                    UI.showSnackLong(blockedNumbersActivity.swipeRefreshLayout, blockedNumbersActivity.getString(R.string.number_unblocked), "Undo", undoListener);
                } else {
                    // Nothing was unblocked: the numbers stay, and retry sends them again.
                    UI.showSnackLong(blockedNumbersActivity, result == null ? blockedNumbersActivity.getString(R.string.unable_to_connect)
                            : UI.getErrorMessage(blockedNumbersActivity, result), blockedNumbersActivity.getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.startAsyncTask(blockedNumbersActivity, new DeleteBlockedNumberTask(blockedNumbersActivity), params);
                        }
                    });
                    return;
                }
                // Reached only after some numbers were removed; the redraw and checkFab hide the
                // unblock button once no selected items remain.
                blockedNumbersActivity.numbersAdapter.notifyDataSetChanged();
                blockedNumbersActivity.checkFab();
            } catch (Exception e) {
                Log.e(TAG, "Error processing call log", e);
                Utils.events.logError("Call Log Error", e);
            }
        }
    }

    /**
     * Shows one placeholder row when the list is empty and otherwise one row per number; the view
     * type alone tells the two apart.
     */
    public class NumbersAdapter extends RecyclerView.Adapter<NumbersAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mainView;

            public ViewHolder(View mainView) {
                super(mainView);
                this.mainView = mainView;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one item so the placeholder layout gets drawn.
            return numbers.size() == 0 ? 1 : numbers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type: 0 (placeholder) while the list is empty, 1
            // (number row) otherwise.
            return !numbers.isEmpty() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The size check keeps the placeholder at position 0 from reading the empty list; an
            // exception while binding a row is printed and the row is left partly bound.
            if (numbers.size() > position) {
                if (getItemViewType(position) == 1) {
                    try {
                        getNumberView(position, numbers.get(position), holder);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the empty-list layout; any other type inflates a number row.
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.numbers_empty, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                return new ViewHolder(view);
            }
            else {
                return new ViewHolder(getLayoutInflater().inflate(R.layout.number_blocked_item, parent, false));
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are the position itself, so they shift when items are removed.
            return position;
        }

    }

}
