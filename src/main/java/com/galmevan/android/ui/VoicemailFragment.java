/*
 * Shows the user's voicemails in a RecyclerView and lets them play, call back, share, delete and
 * select them. An inner adapter holds the list. Background tasks talk to the voicemail manager and
 * then replace the adapter's items on the UI thread: one loads voicemails, one deletes them and
 * one marks all as read. Long clicks put the fragment into a select mode, kept in selectModeOn, in
 * which the floating button deletes the selected rows and the back key clears them. Database
 * callbacks patch the list in place, and they are registered in onCreateView and removed in
 * onDestroyView.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.sql.GalmeVanVoicemailSQLiteListener;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.menu.FloatingActionBarListener;
import com.galmevan.android.ui.menu.MenuClickListener;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.BitmapWorkerTask;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;
import com.galmevan.android.voicemail.VoicemailManager;
import com.galmevan.android.voicemail.VoicemailManagerFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the reload, back-press and floating-button hooks the host calls, plus the preference
 * and voicemail-database listeners; casts in the view setup and tasks require the host activity to
 * be a GalmeVanMainActivity.
 */
@SuppressWarnings("UnusedDeclaration")
public class VoicemailFragment extends Fragment implements ReloadListenerFragment, SharedPreferences.OnSharedPreferenceChangeListener, BackPressListenerFragment, GalmeVanVoicemailSQLiteListener, FloatingActionBarListener {
    /**
     * Formats only the time of day, in medium style, for each row's date text; it is used while
     * binding rows on the UI thread.
     */
    private static final DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * The adapter keeps its own list, and setItems copies into it, so the list returned by
     * getItems stays the same object across reloads.
     */
    private final VoicemailAdapter voicemailAdapter = new VoicemailAdapter();
    private final AtomicReference<View> currentSwipeLayout = new AtomicReference<>();
    /**
     * Holds each adapter position bound at least once, with no duplicates; it is cleared in
     * onCreateView and after a load that found new voicemails.
     */
    private final List<Integer> animationList = new ArrayList<>();
    /**
     * Touch listener on the list; it is reset each time a new view is created.
     */
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private View voicemailsView;
    private RecyclerView list;
    private int itemsPerRow;
    /**
     * Created in onCreateView before the first load starts, because the tasks log errors and
     * events through it.
     */
    private Events events;
    /**
     * Cancelled and replaced each time onCreateView runs, so the fragment holds one timer per
     * view.
     */
    private Timer timer = null;
    /**
     * True while rows are being selected; it decides whether an image click toggles selection,
     * whether the floating button deletes and whether back clears the selection.
     */
    private boolean selectModeOn = false;
    /**
     * Set, with currentVoicemail, when a row's context menu opens and read when one of its items
     * is chosen.
     */
    private View currentListItem;
    private VoicemailItem currentVoicemail;

    /**
     * Collects every selected voicemail, asks for confirmation and, on yes, deletes them all in
     * one DeleteVoicemailTask.
     */
    private void deleteSelectedVoicemails() {
        final List<VoicemailItem> voicemailItemsToDelete = new ArrayList<>();
        for (VoicemailItem voicemailItem : Collections.synchronizedList(voicemailAdapter.getItems())) {
            if (voicemailItem.isSelected()) {
                voicemailItemsToDelete.add(voicemailItem);
                // Flags are cleared as items are collected, so the selection is gone whichever
                // dialog button is pressed; the delete task later reloads the list.
                voicemailItem.setSelected(false);
            }
        }

        // With nothing selected no dialog appears and nothing else changes here.
        if (voicemailItemsToDelete.isEmpty())
            return;

        UI.getAlert(getActivity(), R.string.voicemail, R.string.delete_item, R.drawable.voicemails_list_white)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed array becomes the varargs that
                        // DeleteVoicemailTask.doInBackground passes on to the manager.
                        Utils.startAsyncTask(getActivity(), new DeleteVoicemailTask(VoicemailFragment.this), voicemailItemsToDelete.toArray(new VoicemailItem[0]));

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves select mode, and resetSelected redraws the rows so
                        // their checkmarks go away.
                        selectModeOn = false;
                        resetSelected();
                    }
                })
                .show();

    }

    /**
     * Deletes one voicemail after the same confirmation dialog; cancel simply closes it.
     */
    private void deleteVoicemail(final VoicemailItem item) {
        UI.getAlert(getActivity(), R.string.voicemail, R.string.delete_item, R.drawable.voicemails_list_white)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.startAsyncTask(getActivity(), new DeleteVoicemailTask(VoicemailFragment.this), new VoicemailItem[]{item});
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Inflates the list layout, wires pull-to-refresh, the layout manager and the scroll
     * listeners, and fills the adapter at once from the manager's stored voicemails.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup container) {
        View fragmentView = inflater.inflate(R.layout.recycler, container, false);

        itemsPerRow = 1;

        //Sanity check
        if (itemsPerRow <= 0)
            itemsPerRow = 1;

        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout);
        list = (RecyclerView) fragmentView.findViewById(R.id.listView);

        // A pull starts the spinner itself, so refreshVoicemails has to stop it on each early
        // exit.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVoicemails();
            }
        });

        list.setOnTouchListener(scrollingDetector);


        mLayoutManager = new NpaLinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setOnTouchListener(scrollingDetector);
        // The cast fails with ClassCastException if the fragment is hosted by any other activity.
        list.addOnScrollListener(new MainActivityScrollDetector((GalmeVanMainActivity) getActivity()));

        // Starts a network load only when no earlier view is still held and the network is up;
        // otherwise the list shows only the stored voicemails set below.
        if (voicemailsView == null && Utils.isNetworkAvailable(getActivity())) {
            new LoadVoicemailTask(this).execute();
        }

        UI.configureTabletView(getActivity(), fragmentView.findViewById(R.id.listViewLayout), R.id.listView);

        // Gives the list its stored content right away, so it is not blank while a load runs.
        voicemailAdapter.setItems(VoicemailManagerFactory.getVoicemailManager(getActivity()).getVoicemails());

        // Every row starts collapsed in a new view.
        for (VoicemailItem voicemailItem : voicemailAdapter.getItems()) {
            voicemailItem.setExpanded(false);
        }

        currentSwipeLayout.set(null);
        list.setAdapter(voicemailAdapter);

        return fragmentView;
    }

    /**
     * Handles a pull or retry: it checks the account token and the network, then starts an
     * incremental LoadVoicemailTask.
     */
    private void refreshVoicemails() {
        if (getActivity() == null)
            return;

        // When Utils.checkAccountToken returns false no load starts, and the spinner the pull
        // started is stopped.
        if (!Utils.checkAccountToken(getActivity())) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (!Utils.isNetworkAvailable(getActivity())) {
            // The snackbar's retry action runs this method again, repeating all the checks.
            UI.showSnackLong(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getActivity().getString(R.string.no_internet), getActivity().getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshVoicemails();
                }
            });

            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        events.logEvent("Voicemail Refresh");

        // Without the refresh flag the task asks only for voicemails after the first row's date.
        Utils.startAsyncTask(getActivity(), new LoadVoicemailTask(this));
    }

    /**
     * Shows the cached 128-pixel contact bitmap if there is one. Otherwise it shows a background
     * drawable chosen for the number, with the caller's initials on top, and starts a
     * BitmapWorkerTask for the same number and width.
     */
    private void setContactImage(ImageView imageView, String from) {
        Bitmap bitmap = ContactsManagerFactory.getContactsManager(getActivity()).getContactBitmapFromCache(from, true, false, 128);
        // The initials view is found by the tag "initials" in the image's parent; when it is
        // absent, the initials steps are skipped.
        TextView textViewInitials = (TextView) ((View) imageView.getParent()).findViewWithTag("initials");

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

            if (textViewInitials != null)
                textViewInitials.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(Image.getBitmapFromXmlResource(getActivity(), Image.getContactBackground(from), true));

            if (textViewInitials != null) {
                textViewInitials.setText(UI.getInitials(getActivity(), from));
                textViewInitials.setVisibility(View.VISIBLE);
            }

            BitmapWorkerTask task = new BitmapWorkerTask(getActivity(), imageView, from, false);
            task.setWidth(128);

            Utils.startAsyncTask(getActivity(), task);
        }
    }

    /**
     * Makes a row's look match its item's selected flag; it runs on every bind and after every
     * toggle.
     */
    private void updateSelectedView(final View view) {
        final VoicemailItem voicemailItem = (VoicemailItem) view.getTag();

        if (voicemailItem == null)
            return;

        // Deselected: the checkmark is hidden, the contact image fades back in and the new badge
        // returns for an unread voicemail.
        if (!voicemailItem.isSelected()) {
            view.findViewById(R.id.imageSelected).setVisibility(View.GONE);
            AnimationUtils.applyFadeInAndZoomAnimation(view.findViewById(R.id.contactImageLayout), 250, false);

            // When the last selected item is cleared, the menu is restored and select mode ends.
            // Binding an unselected row while nothing is selected also does this.
            if (selectModeOn && !checkSelected()) {
                UI.resetMenu(getActivity());
                selectModeOn = false;
            }

            if (!voicemailItem.getRead())
                view.findViewById(R.id.imageVoicemailNew).setVisibility(View.VISIBLE);
        } else {
            // The checkmark is set in the animation's end callback, so it appears only after the
            // contact image has faded out.
            AnimationUtils.applyFadeOutAndZoomOutAnimation(view.findViewById(R.id.contactImageLayout), 250, true).setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageView buttonView = (ImageView) view.findViewById(R.id.imageSelected);
                    buttonView.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.selected_list));
                    buttonView.setVisibility(View.VISIBLE);
                }
            });

            // The menu turns into the delete button only on the change into select mode, not for
            // each further selection.
            if (!selectModeOn) {
                UI.updateMenu(getActivity(), R.color.fab_delete, R.drawable.ic_action_action_delete);
            }

            view.findViewById(R.id.imageVoicemailNew).setVisibility(View.GONE);
            selectModeOn = true;
        }
    }

    /**
     * Returns true as soon as one item is selected; an empty list gives false.
     */
    boolean checkSelected() {
        for (VoicemailItem voicemailItem : voicemailAdapter.getItems()) {
            if (voicemailItem.isSelected())
                return true;
        }

        return false;
    }

    /**
     * Starts loading voicemails; returns false when the fragment is not attached.
     */
    public boolean checkVoicemails() {
        if (getActivity() == null)
            return false;

        // Without the refresh flag, so only voicemails newer than the first row are requested.
        Utils.startAsyncTask(getActivity(), new LoadVoicemailTask(this));

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // In select mode the back key clears the selection and restores the menu, and true tells
        // the caller the press was consumed.
        if (selectModeOn) {
            resetSelected();
            selectModeOn = false;

            UI.resetMenu(getActivity());

            return true;
        }

        return false;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            if (10 == item.getGroupId()) {
                if (item.getItemId() == 2) {
                    if (currentVoicemail != null) {
                        deleteVoicemail(currentVoicemail);
                    }
                } else if (item.getItemId() == 1) {
                    if (currentVoicemail != null) {
                        Utils.showPhone(getActivity(), currentVoicemail.getFrom());
                    }
                } else if (item.getItemId() == 3) {
                    if (currentListItem != null) {
                        // Plays the voicemail of the row remembered when the context menu opened.
                        new PlaybackClickListener(currentVoicemail, null, true).onClick(currentListItem);
                    }
                } else if (item.getItemId() == 5) {
                    if (currentVoicemail != null) {
                        Utils.callNumber(getActivity(), currentVoicemail.getFrom());
                    }
                } else if (item.getItemId() == 4) {
                    if (currentVoicemail != null) {
                        Utils.callPhonnix(getActivity(), currentVoicemail.getFrom());
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error handling context item click", e);
        }

        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getTag() instanceof VoicemailItem) {
            currentListItem = v;
            currentVoicemail = (VoicemailItem) v.getTag();
            ContactDetails contactDetails = ContactsManagerFactory.getContactsManager(getActivity()).getContactDetails(getActivity(), currentVoicemail.getFrom());

            // The header shows the contact's name when the number matches a contact, and the raw
            // number when it does not.
            if (contactDetails != null)
                menu.setHeaderTitle(contactDetails.getName());
            else
                menu.setHeaderTitle(currentVoicemail.getFrom());

            // All items use order 0, so they appear in the order they are added.
            menu.add(10, 3, 0, R.string.play_voicemail);
            menu.add(10, 5, 0, R.string.call_number);
            menu.add(10, 4, 0, R.string.call_phonnix);
            menu.add(10, 1, 0, R.string.use_number);
            menu.add(10, 2, 0, R.string.delete_voicemail);
        }
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.add(getString(R.string.mark_all_as_read))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Utils.startAsyncTask(getActivity(), new ReadAllVoicemailTask(VoicemailFragment.this));

                            return true;
                        }
                    });
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "onCreateOptionsMenu: ", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        events = new Events(getActivity());

        // Clears the drawables of a view still held from earlier before a new one replaces it.
        if (voicemailsView != null)
            UI.nullViewDrawablesRecursive(voicemailsView);

        // A new view never starts in select mode, and it has no recorded animated positions.
        selectModeOn = false;
        scrollingDetector.reset();

        animationList.clear();

        voicemailsView = getFragmentView(inflater, container);

        if (timer != null)
            timer.cancel();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        // Database changes now reach voicemailAdded, voicemailDeleted and voicemailUpdated until
        // onDestroyView clears the listener.
        GalmeVanApplication.getInstance(getActivity()).getSqlLiteOpenHelper().setVoicemailSQLiteListener(this);

        timer = new Timer();

        return voicemailsView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (voicemailsView != null) {
            UI.nullViewDrawablesRecursive(voicemailsView);
            // Nulling the field lets the next getFragmentView start a network load again.
            voicemailsView = null;
        }

        GalmeVanApplication.getInstance(getActivity()).getSqlLiteOpenHelper().setVoicemailSQLiteListener(null);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onMenuPressed(View view) {
        if (selectModeOn) {
            UI.resetMenu(getActivity());
            deleteSelectedVoicemails();

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Connects through TwilioPhone on a separate thread, with "voicemail" as both arguments,
        // so the connect call stays off the UI thread.
        if (item.getItemId() == R.id.action_voicemail) {
            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    TwilioPhone.getInstance(getActivity()).connect("voicemail", "voicemail");
                }
            });

            return true;
        }

        return false;
    }

    @Override
    public boolean onReload() {
        Utils.startAsyncTask(getActivity(), new LoadVoicemailTask(this, true));

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("login_time".equals(key)) {
            Utils.startAsyncTask(getActivity(), new LoadVoicemailTask(this, false));
        }
    }

    /**
     * Clears every item's flag and redraws all rows; each rebind runs updateSelectedView, which
     * hides the checkmarks.
     */
    public void resetSelected() {
        selectModeOn = false;

        for (VoicemailItem voicemailItem : voicemailAdapter.getItems()) {
            voicemailItem.setSelected(false);
        }

        voicemailAdapter.notifyDataSetChanged();
    }

    @Override
    public void voicemailAdded(final VoicemailItem voicemailItem) {
        if (getActivity() == null)
            return;

        // Database callbacks may come from another thread, so the adapter is touched only on the
        // UI thread. The new voicemail goes before the first older one, keeping newest first.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<VoicemailItem> voicemails = voicemailAdapter.getItems();
                // An item already in the list, as judged by VoicemailItem.equals, is not added
                // twice.
                if (voicemails.contains(voicemailItem))
                    return;

                // Walks past every item strictly newer than the new one. For example, with dates
                // 300, 200, 100 and a new item dated 250, x stops at 1 and the list becomes 300,
                // 250, 200, 100. An equal date goes before the existing item.
                int x = 0;
                while (x < voicemails.size() && voicemails.get(x).getDate() > voicemailItem.getDate())
                    x++;
                voicemails.add(x, voicemailItem);
                voicemailAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void voicemailDeleted(final VoicemailItem voicemailItem) {
        if (getActivity() == null)
            return;

        // Deleted elsewhere, as in the contact's history, the voicemail leaves the list too.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The remove is done with VoicemailItem.equals, and the adapter is notified only
                // when an item was actually removed.
                if (voicemailAdapter.getItems().remove(voicemailItem))
                    voicemailAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void voicemailUpdated(final VoicemailItem voicemailItem) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voicemailAdapter.getItems() == null) {
                    refreshVoicemails();
                    return;
                }

                List<VoicemailItem> voicemails = Collections.synchronizedList(voicemailAdapter.getItems());

                if (voicemails == null || voicemails.isEmpty()) {
                    refreshVoicemails();
                    return;
                }

                // Matches by id, replaces only the first match and notifies just that position;
                // with no match nothing changes.
                for (int x = 0; x < voicemails.size(); x++) {
                    if (voicemails.get(x).getId().equals(voicemailItem.getId())) {
                        voicemailAdapter.getItems().set(x, voicemailItem);
                        voicemailAdapter.notifyItemChanged(x);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Opens PlaybackActivity for one voicemail. play is true from the play button and the context
     * menu, and false from the voicemail icon.
     */
    private class PlaybackClickListener implements View.OnClickListener {
        private final VoicemailItem voicemail;
        private final boolean play;
        private final ImageView imageView;

        public PlaybackClickListener(VoicemailItem voicemail, ImageView imageView, boolean play) {
            this.voicemail = voicemail;
            this.play = play;
            this.imageView = imageView;
        }

        @Override
        public void onClick(final View view) {
            // The clicked view fades in and is passed to openActivityFromView along with the
            // intent.
            AnimationUtils.applyFadeInAnimation(view);

            Intent intent = new Intent(getActivity(), PlaybackActivity.class);
            intent.putExtra("item", voicemail);
            intent.putExtra("play", play);

            AnimationUtils.openActivityFromView(getActivity(), view, intent);
        }
    }

    /**
     * When the list is empty it reports one item of view type 0, which inflates the empty layout.
     * Otherwise it has one type-1 row per voicemail.
     */
    private class VoicemailAdapter extends RecyclerView.Adapter<VoicemailAdapter.ViewHolder> {
        private final List<VoicemailItem> items = new ArrayList<>();

        /**
         * Binds every part of a row each time. Holders are reused for other voicemails, so the tag
         * and all listeners are set again here to capture this row's voicemail.
         */
        private View getVoicemailView(int position, final VoicemailItem voicemail, ViewHolder holder) {
            final View mainView = holder.mainView;

            // The tag is how the context menu, the long click and the image click find this row's
            // voicemail.
            mainView.setTag(voicemail);

            registerForContextMenu(mainView);

            final TextView textText = (TextView) mainView.findViewById(R.id.voicemailText);
            TextView textDuration = (TextView) mainView.findViewById(R.id.voicemailDuration);

            int duration = voicemail.getDuration();

            ImageView newImage = (ImageView) mainView.findViewById(R.id.imageVoicemailNew);

            if (voicemail.getRead())
                newImage.setVisibility(View.GONE);
            else
                newImage.setVisibility(View.VISIBLE);

            CallLogFragment.handleDateHeader(mainView, getItems(), position);
            // The transcription block appears only when the text is non-null and non-empty.
            if (voicemail.getText() != null && voicemail.getText().length() > 0) {
                mainView.findViewById(R.id.transcriptionLayout).setVisibility(View.VISIBLE);
                textText.setText(voicemail.getText());
            } else {
                mainView.findViewById(R.id.transcriptionLayout).setVisibility(View.GONE);
            }

            final ImageView contactImageView = (ImageView) mainView.findViewById(R.id.imageVoicemailContact);

            ImageView playButton = (ImageView) mainView.findViewById(R.id.voicemailPlay);
            ImageView callButton = (ImageView) mainView.findViewById(R.id.voicemailCall);
            ImageView phonnixButton = (ImageView) mainView.findViewById(R.id.voicemailPhonnix);

            playButton.setOnClickListener(new PlaybackClickListener(voicemail, contactImageView, true));
            mainView.findViewById(R.id.voicemailIcon).setOnClickListener(new PlaybackClickListener(voicemail, contactImageView, false));

            phonnixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnimationUtils.applyFadeInAnimation(v);

                    Utils.vibrate(getActivity(), 150);

                    Utils.callPhonnix(getActivity(), voicemail.getFrom());
                }
            });

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AnimationUtils.applyFadeInAnimation(v);

                    Utils.vibrate(getActivity(), 150);

                    Utils.callNumber(getActivity(), voicemail.getFrom());
                }
            });

            mainView.findViewById(R.id.voicemailDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);

                    Utils.vibrate(getActivity(), 150);

                    deleteVoicemail(voicemail);
                }
            });

            mainView.findViewById(R.id.voicemailShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationUtils.applyFadeInAnimation(v);

                    Utils.vibrate(getActivity(), 150);

                    events.logEvent("Share Voicemail");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("audio/mp3");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, voicemail.getRecording());

                    startActivity(Intent.createChooser(sendIntent, "Share with..."));
                }
            });


            // Duration is shown in whole seconds; for example, 42 gives "42s".
            textDuration.setText(String.format("%ds", duration));

            TextView from = (TextView) mainView.findViewById(R.id.voicemailFrom);

            TextView fromNumber = (TextView) mainView.findViewById(R.id.voicemailFromNumber);
            String phoneNumber = voicemail.getFrom();

            // The row shows the raw number at once, while LoadCallContactDetails runs in the
            // background with both text views.
            from.setText(phoneNumber);
            Utils.startAsyncTask(getActivity(), new LoadCallContactDetails(getActivity(), from, fromNumber, voicemail));

            TextView textDate = (TextView) mainView.findViewById(R.id.voicemailDate);
            textDate.setText(df.format(new Date(voicemail.getDate())));

            setContactImage(contactImageView, phoneNumber);
            // Run on every bind so that a reused holder shows this item's selection, not the
            // previous item's.
            updateSelectedView(mainView);

            if (!animationList.contains(position)) {
                animationList.add(position);
            }

            final View imageContainer = mainView.findViewById(R.id.imageContainer);

            imageContainer.setLongClickable(true);
            // A long click toggles selection in any mode; selecting the first item switches on
            // select mode through updateSelectedView.
            imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    VoicemailItem item = (VoicemailItem) mainView.getTag();
                    item.setSelected(!item.isSelected());

                    updateSelectedView(mainView);

                    return true;
                }
            });

            imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In select mode a plain click also toggles selection. Otherwise it opens
                    // ContactCallLogActivity for the voicemail's address, with "userImage" as the
                    // transition name.
                    if (selectModeOn) {
                        VoicemailItem item = (VoicemailItem) mainView.getTag();
                        item.setSelected(!item.isSelected());

                        updateSelectedView(mainView);
                        return;
                    }

                    Intent activityIntent = new Intent(getActivity(), ContactCallLogActivity.class);
                    activityIntent.putExtra("address", voicemail.getAddress());

                    AnimationUtils.openActivityFromView(getActivity(), v, "userImage", activityIntent);
                }
            });

            contactImageView.setTag(voicemail);
            mainView.setOnClickListener(new MenuClickListener(mainView));

            return mainView;
        }

        /**
         * Returns the first item, or null when the list is empty; LoadVoicemailTask uses its date
         * as the starting point for incremental loads.
         */
        public VoicemailItem getFirst() {
            if (items.isEmpty())
                return null;

            return items.get(0);
        }

        @Override
        public int getItemCount() {
            int size = items.size();

            if (size <= 0)
                return 1;
            else
                return size;
        }

        @Override
        public long getItemId(int position) {
            if (items.size() == 0)
                return 0;
            return position + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (items.size() == 0)
                return 0;
            return 1;
        }

        public List<VoicemailItem> getItems() {
            return items;
        }

        /**
         * Copies into the adapter's own list but does not notify, so each caller must call
         * notifyDataSetChanged or set the adapter afterwards.
         */
        public void setItems(List<VoicemailItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (items.size() > position)
                getVoicemailView(position, items.get(position), holder);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.voicemails_empty, parent, false));
            else
                return new ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.voicemail_item, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View root) {
                super(root);

                mainView = root;
            }
        }
    }

    /**
     * Deletes the given voicemails through the manager and shows the host's progress bar while it
     * runs. Because the class is static, it reaches the fragment only through the reference it is
     * given.
     */
    private static class DeleteVoicemailTask extends AsyncTask<VoicemailItem, Void, Boolean> {
        private VoicemailFragment voicemailFragment;

        public DeleteVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        @Override
        protected void onPreExecute() {
            ((GalmeVanMainActivity) voicemailFragment.getActivity()).getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(VoicemailItem... voicemailItem) {
            final FragmentActivity activity = voicemailFragment.getActivity();

            // A detached fragment yields null instead of a result.
            if (activity == null)
                return null;

            try {
                VoicemailManager voicemailManager = VoicemailManagerFactory.getVoicemailManager(activity);

                // The result is true only when the manager reports success; false or an exception
                // gives false.
                if (voicemailManager.deleteVoicemail(voicemailItem))
                    return true;

            } catch (Exception e) {
                Log.w("VoicemailFragment", "Error deleting voicemail", e);
                voicemailFragment.events.logError("Voicemail", "Deleting voicemail", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final Activity activity = voicemailFragment.getActivity();

            if (activity == null)
                return;

            // Any outcome reached while attached ends select mode.
            voicemailFragment.selectModeOn = false;
            voicemailFragment.events.logEvent("Delete Voicemail");

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success the whole list is reloaded from the manager; on failure a toast
                    // appears and the selection is cleared.
                    if (result) {
                        voicemailFragment.voicemailAdapter.setItems(VoicemailManagerFactory.getVoicemailManager(activity).getVoicemails());
                        voicemailFragment.voicemailAdapter.notifyDataSetChanged();
                        UI.showShortToast(activity, R.string.voicemail_deleted);
                    } else {
                        UI.showShortToast(activity, R.string.unable_to_connect);
                        voicemailFragment.resetSelected();
                    }

                    ((GalmeVanMainActivity) voicemailFragment.getActivity()).getProgressBar().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Marks every voicemail read through the manager, then reloads the list if that returns true;
     * an exception counts as false.
     */
    private static class ReadAllVoicemailTask extends AsyncTask<Void, Void, Boolean> {
        private VoicemailFragment voicemailFragment;

        public ReadAllVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        @Override
        protected void onPreExecute() {
            ((GalmeVanMainActivity) voicemailFragment.getActivity()).getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                VoicemailManager voicemailManager = VoicemailManagerFactory.getVoicemailManager(voicemailFragment.getContext());

                return voicemailManager.readAll();
            } catch (Exception e) {
                voicemailFragment.events.logError("Read All", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The event is logged before the attach check, so it is logged even when the fragment
            // has gone.
            voicemailFragment.events.logEvent("Read All Voicemail");

            GalmeVanMainActivity mainActivity = (GalmeVanMainActivity) voicemailFragment.getActivity();

            if (mainActivity == null)
                return;

            try {
                if (result) {
                    voicemailFragment.voicemailAdapter.setItems(VoicemailManagerFactory.getVoicemailManager(voicemailFragment.getContext()).getVoicemails());
                    voicemailFragment.voicemailAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                voicemailFragment.events.logError("Read All Error", e);
            } finally {
                // The progress bar is hidden even if reloading the list throws.
                mainActivity.getProgressBar().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches voicemails through the manager. With refresh set it loads from date 0; otherwise it
     * loads from the first row's date. It replaces the list only when the manager reports new
     * items.
     */
    private static class LoadVoicemailTask extends AsyncTask<Void, Void, Boolean> {
        private VoicemailFragment voicemailFragment;
        private boolean refresh = false;

        private LoadVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        private LoadVoicemailTask(VoicemailFragment voicemailFragment, boolean refresh) {
            this.refresh = refresh;
            this.voicemailFragment = voicemailFragment;
        }

        @Override
        protected void onPreExecute() {
            final GalmeVanMainActivity mainActivity = (GalmeVanMainActivity) voicemailFragment.getActivity();

            // Cancelling in onPreExecute means onPostExecute is never called, so the spinner is
            // neither started nor stopped.
            if (mainActivity == null) {
                cancel(false);
                return;
            }

            // No load is attempted until the host reports a successful login.
            if (!mainActivity.isLoginSuccessful()) {
                cancel(false);
                return;
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (voicemailFragment.swipeRefreshLayout != null)
                        voicemailFragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final FragmentActivity activity = voicemailFragment.getActivity();

            // A null result tells onPostExecute to skip all UI work.
            if (activity == null)
                return null;

            boolean hasNew = false;
            try {
                VoicemailManager voicemailManager = VoicemailManagerFactory.getVoicemailManager(activity);

                if (refresh) {
                    // The date passed is the lower bound. 0 asks for everything, while the first
                    // row's date asks only for later ones, and an empty list also sends 0.
                    hasNew = voicemailManager.loadVoicemails(0);
                } else {
                    VoicemailItem voicemailItem = voicemailFragment.voicemailAdapter.getFirst();
                    hasNew = voicemailManager.loadVoicemails(voicemailItem != null ? voicemailItem.getDate() : 0);
                }

                // The page shows them now, so each caller's voicemail notification goes.
                for (VoicemailItem voicemail : voicemailManager.getVoicemails()) {
                    Notifications.cancel(Notifications.getVoicemailNotificationId(voicemail.getFrom()), activity);
                }
            } catch (Exception e) {
                Log.e("VoicemailFragment", "Error loading ", e);
                voicemailFragment.events.logError("Voicemail", "Load voicemail", e);
            }

            // False after an exception, so the list is kept as it is and only the spinner stops.
            return hasNew;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(final Boolean result) {
            Activity activity = voicemailFragment.getActivity();

            if (activity == null || result == null)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is replaced and every row collapsed only when something new
                    // arrived; the spinner stops in either case.
                    if (result) {
                        voicemailFragment.animationList.clear();
                        voicemailFragment.voicemailAdapter.setItems(VoicemailManagerFactory.getVoicemailManager(voicemailFragment.getActivity()).getVoicemails());

                        for (VoicemailItem voicemailItem : voicemailFragment.voicemailAdapter.getItems()) {
                            voicemailItem.setExpanded(false);
                        }

                        voicemailFragment.voicemailAdapter.notifyDataSetChanged();
                    }

                    if (voicemailFragment.swipeRefreshLayout != null)
                        voicemailFragment.swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }
}
