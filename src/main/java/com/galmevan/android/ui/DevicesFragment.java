/*
 * Shows the account's devices in a list grouped by type, lets the user rename this device, and
 * lets the user log out, block or unblock the other devices. When the view is built, a local
 * loader reads the SQLite cache, and an empty cache falls through to a server load. Each server
 * task (load, logout, block) parses a JSON "devices" array, wipes the yelo_device table, reinserts
 * each parsed item, sorts with DeviceItemComparator and hands the list to the adapter on the UI
 * thread. Swipe-to-refresh, onReload, a change to the "login_time" preference and the finished
 * rename all lead into requestUpdate. Each task checks that the fragment and its activity still
 * exist before touching the UI.
 */
package com.galmevan.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.DeviceItem;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.ui.menu.MenuClickListener;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself as a shared-preference listener in onCreateView and unregisters in
 * onDestroy, so onSharedPreferenceChanged can refresh the list while the fragment is alive.
 */
public class DevicesFragment extends Fragment implements TouchListenerFragment, ReloadListenerFragment, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the positions that have been bound at least once. getDeviceView adds each position
     * only once, and DevicesLoader clears the collection before it rebuilds the list.
     */
    private final Collection<Integer> animationList = new LinkedList<>();
    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Set in onCreateContextMenu from the long-pressed row's tag. onContextItemSelected reads it
     * to know which device the chosen menu entry applies to.
     */
    private DeviceItem currentItem;
    /**
     * Reset to null each time getFragmentView builds a new view.
     */
    private final AtomicReference<View> currentSwipeLayout = new AtomicReference<>();
    /**
     * Installed as the list's touch listener in getFragmentView.
     */
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    private final DevicesAdapter devicesAdapter = new DevicesAdapter();

    /**
     * Created in onCreateView, so it is null until the view exists. The refresh listener and
     * LocalDevicesLoader use it for event and error logging.
     */
    private Events events;

    /**
     * Uses two view types. Type 0 is a single placeholder row, inflated from device_empty, shown
     * when there are no devices. Type 1 is a device row. getItemCount and getItemViewType agree on
     * this split, so an empty or null list still shows exactly one row.
     */
    public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
        /**
         * The whole list is replaced by setDevicesItems rather than edited in place. It starts
         * empty, so the first layout shows the placeholder until a loader supplies items.
         */
        private List<DeviceItem> devicesItems = new ArrayList<>(200);

        /**
         * Binds one device row. It sets the row's tag to the item, which the context menu reads
         * later, fills in the text and icons, and then attaches own-device or other-device
         * behaviour depending on isMyDevice.
         */
        private View getDeviceView(final int position, final DeviceItem item, final ViewHolder holder) {
            final View mainView = holder.mainView;
            mainView.setTag(item);
            // Holders are recycled between the user's own device and other devices. Clearing the
            // listener and closing the action panel first stop a row from keeping the previous
            // item's click behaviour and buttons.
            mainView.setOnClickListener(null);
            mainView.findViewWithTag("menu").setVisibility(View.GONE);

            // Medium date plus short time in the device locale. The Date built below treats
            // lastActivity as milliseconds since the epoch, so a value of 0 shows the epoch start.
            final DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // Registering on every bind lets a long press on this row reach onCreateContextMenu
            // with the row as the view, whose tag was set to the item above.
            registerForContextMenu(mainView);

            final TextView textViewName = (TextView) mainView.findViewById(R.id.deviceName);
            textViewName.setText(item.name);

            TextView textViewType = (TextView) mainView.findViewById(R.id.deviceType);
            textViewType.setText(item.getType());
            // The type text is filled in but hidden. The type is shown instead as the section
            // header set by handleTitleHeader.
            textViewType.setVisibility(View.GONE);

            final TextView itemDetails = (TextView) mainView.findViewById(R.id.deviceDetails);
            // Builds two lines: "brand model", then "Last IP: <ip>, <formatted last activity>".
            itemDetails.setText(item.getBrand() + " " + item.getModel() + "\n" + "Last IP: " + item.getIp() + ", " + df.format(new Date(item.getLastActivity())));

            handleTitleHeader(mainView, position);

            final ImageView imageDevice = (ImageView) mainView.findViewById(R.id.imageDevice);
            final ImageView buttonDeviceBlock = (ImageView) mainView.findViewById(R.id.deviceBlock);
            // The icon shows the action the button will take. An already blocked device shows the
            // unblock icon.
            if (item.getBlocked()) {
                buttonDeviceBlock.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.unblock_list_white));
            } else {
                buttonDeviceBlock.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.block_list_white));
            }
            final ImageView closeButton = (ImageView) mainView.findViewById(R.id.deviceClose);
            // Type matching is exact and case-sensitive. Any value other than "android" or "ios",
            // including an empty type, gets the browser icon.
            if ("android".equals(item.getType())) {
                imageDevice.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.android));
            } else if ("ios".equals(item.getType())) {
                imageDevice.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.apple));
            } else {
                imageDevice.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.browser));
            }

            // Tapping your own device opens a rename dialog. Other devices get the menu toggle and
            // the close and block actions instead.
            if (isMyDevice(item)) {
                mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater li = getActivity().getLayoutInflater();
                        View promptsView = li.inflate(R.layout.text_prompt, list, false);
                        final TextView textView = (TextView) promptsView.findViewById(R.id.textView);
                        textView.setText(R.string.new_client_name);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(promptsView);

                        final EditText editText = (EditText) promptsView.findViewById(R.id.edittext);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setHint("My Android");
                        // The prompt is prefilled with the stored client_name preference, so the
                        // user edits the current name.
                        editText.setText(Preferences.getSharedPreference(getActivity(), "client_name"));

                        builder.setCancelable(true)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The dialog can outlive the fragment's attachment
                                                // to its activity. In that case nothing is saved or
                                                // sent.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                // The new name is written to preferences before
                                                // DeviceUpdate starts. When DeviceUpdate finishes it
                                                // calls onReload, which fetches the list again.
                                                Preferences.setSharedPreference(getActivity(), "client_name", editText.getText().toString());
                                                Utils.startAsyncTask(getContext(), new DeviceUpdate(DevicesFragment.this));
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } else {
                // For other devices a MenuClickListener is built on the row. The close and block
                // buttons each carry the item as their tag.
                mainView.setOnClickListener(new MenuClickListener(mainView));
                // The tag is read back only when Yes is pressed. A recycled button therefore acts
                // on the item it was last bound to, not one captured earlier.
                closeButton.setTag(item);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationUtils.applyFadeInAnimation(v);

                        // UI.getAlert can return null, as the check below shows. In that case the
                        // tap does nothing beyond the fade animation.
                        AlertDialog.Builder alert = UI.getAlert(getActivity(), R.string.device_logout_dlg);
                        if (alert == null) {
                            return;
                        }

                        alert
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.startAsyncTask(getActivity(), new DeviceLogout(DevicesFragment.this, (DeviceItem) closeButton.getTag()));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });

                buttonDeviceBlock.setTag(item);
                buttonDeviceBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationUtils.applyFadeInAnimation(v);

                        // Takes the blocked state from the tagged item. True selects the unblock
                        // message and false the block message, matching the endpoint DeviceBlock
                        // will choose.
                        final boolean flagBlocked = Boolean.TRUE.equals(Boolean.valueOf(((DeviceItem) buttonDeviceBlock.getTag()).getBlocked()));
                        AlertDialog.Builder alert = UI.getAlert(getActivity(), R.string.device_block, flagBlocked ? R.string.device_unblock_alert : R.string.device_block_alert, -1);
                        if (alert == null) {
                            return;
                        }

                        alert
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // DeviceBlock reads the same blocked flag to choose
                                        // between the block and unblock endpoints, so confirming
                                        // toggles the state.
                                        Utils.startAsyncTask(getActivity(), new DeviceBlock(DevicesFragment.this, (DeviceItem) buttonDeviceBlock.getTag()));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                    }
                });

            }
            // Records each bound position once. The contains check keeps rebinding the same
            // position from adding duplicates.
            if (!animationList.contains(position)) {
                animationList.add(position);
            }

            return mainView;
        }

        /**
         * Stores the given list reference as is and asks for a full rebind. Passing null or an
         * empty list makes the adapter fall back to the single placeholder row.
         */
        private void setDevicesItems(final List<DeviceItem> devicesItems) {
            this.devicesItems = devicesItems;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mainView;

            public ViewHolder(View view) {
                super(view);
                mainView = view;
            }
        }

        /**
         * Never returns less than one. For example, 0 items gives 1 (the placeholder) and 5 items
         * gives 5.
         */
        @Override
        public int getItemCount() {
            int count = devicesItems == null ? 0 : devicesItems.size();
            if (count <= 0) {
                count = 1;
            }
            return count;
        }

        /**
         * Type 0 is used only when there are no devices. onCreateViewHolder uses this value to
         * pick the placeholder or the device layout.
         */
        @Override
        public int getItemViewType(int position) {
            if (devicesItems == null || devicesItems.size() == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Shows the header card on the first row of each run of equal types, using a
         * case-insensitive comparison with the previous row. For example, types [android, android,
         * ios] get headers at positions 0 and 2. This depends on the list being sorted by type,
         * which every loader does with DeviceItemComparator before handing it over.
         */
        void handleTitleHeader(View view, int position) {
            if (devicesItems != null && !devicesItems.isEmpty()) {
                final DeviceItem item = devicesItems.get(position);
                final boolean flagShowTitle;
                View titleCard = view.findViewById(R.id.itemTitleCard);
                TextView itemTitle = (TextView) view.findViewById(R.id.itemTitleText);
                if (position > 0) {
                    DeviceItem itemPrevious = devicesItems.get(position - 1);
                    flagShowTitle = !itemPrevious.getType().equalsIgnoreCase(item.getType());
                } else {
                    flagShowTitle = true;
                }
                if (flagShowTitle) {
                    titleCard.setVisibility(View.VISIBLE);
                    itemTitle.setText(item.getType());
                } else {
                    titleCard.setVisibility(View.GONE);
                }
            }
        }

        /**
         * For the placeholder row the list is empty, so the size check skips binding and the empty
         * layout stays as inflated.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            if (devicesItems != null && devicesItems.size() > position) {
                final DeviceItem currentItem = devicesItems.get(position);
                getDeviceView(position, currentItem, holder);
            }
        }

        /**
         * Inflates with the list as parent so layout params resolve, but without attaching. The
         * RecyclerView attaches the view itself.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = getActivity().getLayoutInflater().inflate(R.layout.device_empty, list, false);
                return new DevicesAdapter.ViewHolder(view);
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.device_item, list, false);
                return new DevicesAdapter.ViewHolder(view);
            }
        }

    }

    /**
     * Builds the fragment view in this order: pull-to-refresh, layout manager, adapter, touch and
     * scroll listeners, tablet layout, and finally the cached-device load. The adapter is attached
     * before LocalDevicesLoader runs, so the placeholder shows until the cache is read.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.recycler, container, false);
        list = (RecyclerView) view.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                events.logEvent("Devices Refresh");
                // Without an account token a pull-to-refresh only stops the spinner. No request is
                // made.
                if (!Utils.checkAccountToken(getActivity())) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                requestUpdate();

            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(devicesAdapter);
        list.setOnTouchListener(scrollingDetector);
        // The cast requires the hosting activity to be a GalmeVanMainActivity. Any other host
        // throws a ClassCastException here.
        list.addOnScrollListener(new MainActivityScrollDetector((GalmeVanMainActivity) getActivity()));
        UI.configureTabletView(getActivity(), view.findViewById(R.id.listViewLayout), R.id.listView);
        Utils.startAsyncTask(getActivity(), new LocalDevicesLoader(this));

        currentSwipeLayout.set(null);

        return view;
    }

    /**
     * Compares this device's id with the item's id, calling equals on the local id. An item with a
     * null id is therefore never treated as this device.
     */
    private boolean isMyDevice(final DeviceItem item) {
        return Utils.getDeviceId(getActivity()).equals(item.getDeviceId());
    }

    /**
     * Shared refresh path. With no activity it does nothing. With no network it stops the spinner
     * and shows a snackbar whose Retry action calls this method again. Otherwise it starts a
     * server DevicesLoader.
     */
    private void requestUpdate() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!Utils.isNetworkAvailable(activity)) {
            final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            UI.showSnackLong(
                    rootView,
                    getActivity().getString(R.string.no_internet),
                    getActivity().getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestUpdate();
                        }
                    }
            );
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        Utils.startAsyncTask(getActivity(), new DevicesLoader(this));
    }

    /**
     * Re-registers this client with the server after a rename, with the spinner on while it runs.
     * The JSON result is not inspected; completion alone triggers a reload.
     */
    private static class DeviceUpdate extends AsyncTask<Void, Integer, JSONObject> {
        private final WeakReference<DevicesFragment> devicesFragmentWeakRef;

        DeviceUpdate(final DevicesFragment devicesFragment) {
            this.devicesFragmentWeakRef = new WeakReference<>(devicesFragment);
        }

        public void onPreExecute() {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            if (devicesFragment.getActivity() == null) {
                return;
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the UI thread and passes null as the only argument.
            return GalmeVanClient.getInstance().updateClientRegistration(null);
        }

        public void onPostExecute(final JSONObject json) {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            if (devicesFragment.getActivity() == null) {
                return;
            }
            // onReload goes through requestUpdate, which starts a DevicesLoader. That loader, or
            // the no-network branch, is what finally turns the spinner off.
            devicesFragment.onReload();
        }

    }

    /**
     * Reads the cached devices from SQLite. An empty cache falls through to a server load. A
     * non-empty cache is sorted and handed to the adapter, which the list has had since its view
     * was made, so an empty or failed load shows the empty row.
     */
    private static class LocalDevicesLoader extends AsyncTask<Void, Integer, Void> {
        /**
         * Holds the fragment directly rather than through a weak reference. devices is written in
         * doInBackground and read in onPostExecute; it stays null if the activity is gone or the
         * read throws.
         */
        private DevicesFragment devicesFragment;
        private List<DeviceItem> devices;

        public LocalDevicesLoader(final DevicesFragment devicesFragment) {
            this.devicesFragment = devicesFragment;
        }

        public void onPreExecute() {
            try {
                if (devicesFragment.swipeRefreshLayout != null) {
                    devicesFragment.swipeRefreshLayout.setRefreshing(true);
                }
            } catch (Exception e) {
                devicesFragment.events.logError("Devices run PreExecute Error", e);
                Log.e("DevicesFragment", "Devices run PreExecute Error", e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            final FragmentActivity activity = devicesFragment.getActivity();
            if (activity == null) {
                return null;
            }
            try {
                devices = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().readDevicesFromDatabase();
            } catch (Exception e) {
                devicesFragment.events.logError("LocalDevicesLoader", e);
                Log.e("DevicesFragment", "Local devices loader error", e);
            }
            return null;
        }

        public void onPostExecute(final Void results) {
            final FragmentActivity activity = devicesFragment.getActivity();
            if (activity == null) {
                return;
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(false);
            }
            // A null result, from a failed read or a missing activity, leaves the adapter
            // untouched. Only a successful read decides between the server load and showing the
            // cache.
            if (devices != null) {
                if (devices.isEmpty()) {
                    Utils.startAsyncTask(activity, new DevicesLoader(devicesFragment));
                } else {
                    Collections.sort(devices, new DeviceItemComparator());
                    devicesFragment.devicesAdapter.setDevicesItems(devices);
                    devicesFragment.list.setAdapter(devicesFragment.devicesAdapter);
                }
            }
        }
    }

    /**
     * Fetches the device list from the server using the account token and rebuilds the SQLite
     * cache from the response. devicesItems is filled in the background and handed to the adapter
     * in onPostExecute.
     */
    private static class DevicesLoader extends AsyncTask<Void, Integer, JSONObject> {
        private final WeakReference<DevicesFragment> devicesFragmentWeakRef;
        private ArrayList<DeviceItem> devicesItems;

        DevicesLoader(final DevicesFragment devicesFragment) {
            this.devicesFragmentWeakRef = new WeakReference<>(devicesFragment);
        }

        public void onPreExecute() {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            try {
                if (devicesFragment.swipeRefreshLayout != null) {
                    devicesFragment.swipeRefreshLayout.setRefreshing(true);
                }
            } catch (Exception e) {
                Utils.events.logError("Devices run PreExecute Error", e);
                Log.e("DevicesFragment", "Devices run PreExecute Error", e);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return null;
            }
            final FragmentActivity activity = devicesFragment.getActivity();
            if (activity == null) {
                return null;
            }
            // With no token nothing is requested and null is returned. onPostExecute then skips
            // the adapter update because it checks the token again.
            if (Utils.getAccountToken(activity) == null) {
                return null;
            }

            JSONObject json = null;
            try {
                devicesItems = new ArrayList<>();
                // The token is URL-encoded as UTF-8, so characters such as & or = in it do not
                // break up the query string.
                String url = String.format("%s/api/account/devices?token=%s", "https://api.phonehub.example", URLEncoder.encode(Utils.getAccountToken(activity), "UTF-8"));
                json = GalmeVanClient.getInstance().getJSON(new URL(url));
                if (json != null) {
                    final JSONArray jsArray = json.optJSONArray("devices");
                    // The cache is replaced only when the response has a "devices" array: all rows
                    // are deleted, then each parsed item is inserted. Without the array the old
                    // cache and position list stay as they were.
                    if (jsArray != null) {
                        devicesFragment.animationList.clear();
                        YeloSQLLiteOpenHelper dbHelper = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper();
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("yelo_device", null, null);

                        for (int i = 0; i < jsArray.length(); i++) {
                            // Missing fields take the org.json defaults: "" for strings, 0 for
                            // last_activity, and the given false for host and blocked.
                            final JSONObject jsItem = jsArray.optJSONObject(i);
                            final String name = jsItem.optString("name");
                            final String id = jsItem.optString("id");
                            final String ip = jsItem.optString("ip");
                            final String model = jsItem.optString("model");
                            final String brand = jsItem.optString("brand");
                            final String type = jsItem.optString("type");
                            final boolean host = jsItem.optBoolean("host", false);
                            final boolean blocked = jsItem.optBoolean("blocked", false);
                            final long lastActive = jsItem.optLong("last_activity");
                            final DeviceItem item = new DeviceItem();
                            item.setBrand(brand);
                            item.setDeviceId(id);
                            item.setHost(host);
                            item.setIp(ip);
                            item.setType(type);
                            item.setLastActivity(lastActive);
                            item.setModel(model);
                            item.setName(name);
                            item.setBlocked(blocked);
                            devicesItems.add(item);
                            dbHelper.insertDeviceToDatabase(item);
                        }
                        // Sorted by type, then by last activity, so the adapter's section headers
                        // fall on type boundaries.
                        Collections.sort(devicesItems, new DeviceItemComparator());
                    }
                }
            } catch (Exception e) {
                Utils.events.logError("DevicesLoad", e);
                Log.e("DevicesFragment", "Devices error", e);
            }
            return json;
        }

        /**
         * Runs on the UI thread. It needs a GalmeVanMainActivity with a successful login;
         * otherwise it marks the task cancelled and returns straight away.
         */
        public void onPostExecute(final JSONObject results) {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            final GalmeVanMainActivity activity = (GalmeVanMainActivity) devicesFragment.getActivity();
            if (activity == null) {
                cancel(false);
                return;
            }
            if (!activity.isLoginSuccessful()) {
                cancel(false);
                return;
            }
            // Updates only when a token is present. A response that isOK rejects shows a snackbar
            // whose Retry starts a fresh DevicesLoader, while an accepted response replaces the
            // adapter's list.
            if (Utils.getAccountToken(activity) != null) {
                if (!GalmeVanClient.isOK(results)) {
                    UI.showSnackLong(
                            activity,
                            activity.getString(R.string.unable_to_connect),
                            activity.getString(R.string.retry),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.startAsyncTask(activity, new DevicesLoader(devicesFragment));
                                }
                            }
                    );
                } else {
                    Collections.sort(devicesItems, new DeviceItemComparator());
                    devicesFragment.devicesAdapter.setDevicesItems(devicesItems);
                }
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(false);
            }

        }

    }

    /**
     * Asks the server to reset the chosen device's session. The device list in the reply then
     * replaces both the SQLite cache and the adapter's list. The fragment is held weakly, so a
     * destroyed fragment just stops the task's UI work.
     */
    private static class DeviceLogout extends AsyncTask<Void, Integer, JSONObject> {
        private final DeviceItem item;
        private List<DeviceItem> deviceItems;
        private WeakReference<DevicesFragment> devicesFragmentWeakReference;

        public void onPreExecute() {
            DevicesFragment devicesFragment = devicesFragmentWeakReference.get();
            if (devicesFragment == null) {
                return;
            }
            if (devicesFragment.getActivity() == null) {
                return;
            }
            try {
                if (devicesFragment.swipeRefreshLayout != null) {
                    devicesFragment.swipeRefreshLayout.setRefreshing(true);
                }
            } catch (Exception e) {
                Utils.events.logError("Devices run PreExecute Error", e);
                Log.e("DevicesFragment", "Devices run PreExecute Error", e);
            }
        }

        private DeviceLogout(final DevicesFragment devicesFragment, final DeviceItem item) {
            this.item = item;
            this.devicesFragmentWeakReference = new WeakReference<>(devicesFragment);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            final DevicesFragment devicesFragment = devicesFragmentWeakReference.get();
            if (devicesFragment == null) {
                return null;
            }
            final FragmentActivity activity = devicesFragment.getActivity();
            if (activity == null) {
                return null;
            }

            JSONObject json = null;
            try {
                deviceItems = new ArrayList<>();
                String url = String.format("%s/api/account/device/reset", "https://api.phonehub.example");
                // The account token and the target device's id are URL-encoded into an argument
                // string that is passed with the request, separate from the URL.
                String args = String.format("token=%s&client_id=%s", URLEncoder.encode(Utils.getAccountToken(activity), "UTF-8"), URLEncoder.encode(item.getDeviceId(), "UTF-8"));
                json = GalmeVanClient.getInstance().getJSON(new URL(url), args);
                // A rejected response is returned untouched, and onPostExecute offers a retry. An
                // accepted response without a "devices" array leaves deviceItems as the empty list
                // created above, which onPostExecute passes to the adapter, so the placeholder row
                // appears.
                if (!GalmeVanClient.isOK(json)) {
                    return json;
                }
                final JSONArray jsArray = json.optJSONArray("devices");
                if (jsArray == null) {
                    return json;
                }

                // The whole table is cleared before the response's devices are inserted, so the
                // cache mirrors the server's latest list.
                GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().getWritableDatabase().delete("yelo_device", null, null);
                for (int i = 0; i < jsArray.length(); i++) {
                    final JSONObject jsItem = jsArray.optJSONObject(i);
                    final String name = jsItem.optString("name");
                    final String id = jsItem.optString("id");
                    final String ip = jsItem.optString("ip");
                    final String model = jsItem.optString("model");
                    final String brand = jsItem.optString("brand");
                    final String type = jsItem.optString("type");
                    final long lastActive = jsItem.optLong("last_activity");
                    final boolean blocked = jsItem.optBoolean("blocked", false);
                    final boolean host = jsItem.optBoolean("host", false);
                    final DeviceItem item = new DeviceItem();
                    item.setBrand(brand);
                    item.setDeviceId(id);
                    item.setIp(ip);
                    item.setType(type);
                    item.setHost(host);
                    item.setLastActivity(lastActive);
                    item.setModel(model);
                    item.setName(name);
                    item.setBlocked(blocked);
                    deviceItems.add(item);
                    GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper().insertDeviceToDatabase(item);
                }
                Collections.sort(deviceItems, new DeviceItemComparator());

            } catch (Exception e) {
                Utils.events.logError("DevicesLogout", e);
                Log.e("DevicesFragment", "Devices error", e);
            }
            return json;
        }

        /**
         * On rejection, the Retry action runs the same logout again for the same device item. On
         * success, the newly parsed list is shown.
         */
        public void onPostExecute(final JSONObject results) {
            final DevicesFragment devicesFragment = devicesFragmentWeakReference.get();
            if (devicesFragment == null) {
                return;
            }
            final Activity activity = devicesFragment.getActivity();
            if (activity == null) {
                return;
            }
            if (!GalmeVanClient.isOK(results)) {
                UI.showSnackLong(
                        activity,
                        activity.getString(R.string.unable_to_connect),
                        activity.getString(R.string.retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.startAsyncTask(activity, new DeviceLogout(devicesFragment, item));
                            }
                        }
                );
            } else {
                devicesFragment.devicesAdapter.setDevicesItems(deviceItems);
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Toggles one device's blocked state. The item's current flag picks the endpoint: a device
     * that is not blocked goes to block, a blocked one goes to unblock. The reply's device list
     * then replaces the cache and the adapter's list.
     */
    private static class DeviceBlock extends AsyncTask<Void, Integer, JSONObject> {
        private final DeviceItem item;
        private final WeakReference<DevicesFragment> devicesFragmentWeakRef;
        private List<DeviceItem> deviceItems;

        public void onPreExecute() {
            DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            if (devicesFragment.getActivity() == null) {
                return;
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        private DeviceBlock(final DevicesFragment devicesFragment,
                            final DeviceItem item) {
            this.devicesFragmentWeakRef = new WeakReference<>(devicesFragment);
            this.item = item;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return null;
            }
            final FragmentActivity activity = devicesFragment.getActivity();
            if (activity == null) {
                return null;
            }

            JSONObject json = null;
            try {
                final String args;
                final String url;
                if (!item.getBlocked()) {
                    url = String.format("%s/api/account/device/block", "https://api.phonehub.example");
                } else {
                    url = String.format("%s/api/account/device/unblock", "https://api.phonehub.example");
                }
                args = String.format("token=%s&client_id=%s", URLEncoder.encode(Utils.getAccountToken(activity), "UTF-8"), URLEncoder.encode(item.getDeviceId(), "UTF-8"));
                json = GalmeVanClient.getInstance().getJSON(new URL(url), args);

                // A null reply returns before deviceItems is created.
                if (json == null) {
                    return null;
                }

                deviceItems = new ArrayList<>();
                final JSONArray jsArray = json.optJSONArray("devices");
                if (jsArray == null) {
                    return json;
                }

                YeloSQLLiteOpenHelper dbHelper = GalmeVanApplication.getInstance(activity).getSqlLiteOpenHelper();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("yelo_device", null, null);
                for (int i = 0; i < jsArray.length(); i++) {
                    final JSONObject jsItem = jsArray.optJSONObject(i);
                    final String name = jsItem.optString("name");
                    final String id = jsItem.optString("id");
                    final String ip = jsItem.optString("ip");
                    final String model = jsItem.optString("model");
                    final String brand = jsItem.optString("brand");
                    final String type = jsItem.optString("type");
                    final long lastActive = jsItem.optLong("last_activity");
                    final boolean blocked = jsItem.optBoolean("blocked", false);
                    final boolean host = jsItem.optBoolean("host", false);
                    // This local item shadows the task's item field only inside the loop. The
                    // Retry action in onPostExecute still uses the field.
                    final DeviceItem item = new DeviceItem();
                    item.setBrand(brand);
                    item.setDeviceId(id);
                    item.setHost(host);
                    item.setIp(ip);
                    item.setType(type);
                    item.setLastActivity(lastActive);
                    item.setModel(model);
                    item.setName(name);
                    item.setBlocked(blocked);
                    deviceItems.add(item);
                    dbHelper.insertDeviceToDatabase(item);
                }
                Collections.sort(deviceItems, new DeviceItemComparator());

            } catch (Exception e) {
                Utils.events.logError("DevicesBlock", e);
                Log.e("DevicesFragment", "Devices error", e);
            }
            return json;
        }

        public void onPostExecute(final JSONObject results) {
            final DevicesFragment devicesFragment = devicesFragmentWeakRef.get();
            if (devicesFragment == null) {
                return;
            }
            final Activity activity = devicesFragment.getActivity();
            if (activity == null) {
                return;
            }

            // On rejection, the snackbar's Retry starts a new DeviceBlock with the same item and
            // its pre-toggle blocked flag. On success the adapter shows the parsed list.
            if (!GalmeVanClient.isOK(results)) {
                UI.showSnackLong(
                        activity,
                        activity.getString(R.string.unable_to_connect),
                        activity.getString(R.string.retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.startAsyncTask(activity, new DeviceBlock(devicesFragment, item));
                            }
                        }
                );
            } else {
                devicesFragment.devicesAdapter.setDevicesItems(deviceItems);
            }
            if (devicesFragment.swipeRefreshLayout != null) {
                devicesFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Handles the long-press menu. Group 60, item 1 is the logout entry added in
     * onCreateContextMenu; it logs out currentItem and returns true to consume the click. Any
     * other entry, or an exception, falls through to the default handling.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onContextItemSelected(MenuItem item) {
        try {
            int groupId = item.getGroupId();
            int itemId = item.getItemId();

            if (60 == groupId && itemId == 1) {
                if (currentItem != null) {
                    Utils.startAsyncTask(getActivity(), new DeviceLogout(DevicesFragment.this, currentItem));
                }
                return true;
            }

        } catch (Exception e) {
            Log.e("DevicesFragment", "Error handling context item click", e);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Only rows whose tag is a DeviceItem are handled, and currentItem is set for any such row.
     * This device gets no entries, so only other devices offer the logout action.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (!(view.getTag() instanceof DeviceItem)) {
            return;
        }

        this.currentItem = (DeviceItem) (view.getTag());
        if (!isMyDevice(currentItem)) {
            menu.setHeaderTitle(currentItem.name);
            menu.add(60, 1, 0, R.string.device_logout);
        }
    }

    /**
     * Creates the Events logger and registers for preference changes before building the view,
     * because the refresh listener and the loaders started from getFragmentView rely on both.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        events = new Events(getActivity());
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        return getFragmentView(inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Always returns false after starting a refresh.
     */
    @Override
    public boolean onReload() {
        requestUpdate();
        return false;
    }

    /**
     * A change to "login_time" refreshes the list from the server.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("login_time".equals(key)) {
            requestUpdate();
        }
    }

    /**
     * Orders by type string, compared case-sensitively and lexicographically, then by last
     * activity ascending within a type. For example, ("android", 200) against ("android", 100)
     * returns 1, so the older device comes first, and "android" sorts before "ios".
     */
    private static class DeviceItemComparator implements Comparator<DeviceItem> {
        public int compare(final DeviceItem item1, final DeviceItem item2) {
            if (!item1.getType().equals(item2.getType())) {
                return item1.getType().compareTo(item2.getType());
            } else {
                final long lastActivity1 = item1.getLastActivity();
                final long lastActivity2 = item2.getLastActivity();
                return lastActivity1 < lastActivity2 ? -1 : (lastActivity1 == lastActivity2 ? 0 : 1);
            }
        }
    }
}
