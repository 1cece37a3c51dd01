/*
 * Shows nine fixed information cards in a RecyclerView whose swipe-to-refresh is turned off.
 * InfoAdapter picks each card's image, title and description by position, and the images of the
 * first two cards open an external target when tapped. A MainActivityScrollDetector listens to the
 * list's scrolling and is also passed to the adapter, which slides bound cards up while the
 * detector's isDown is true. onDestroyView clears the drawables of the inflated view and drops the
 * view and the detector.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

/**
 * Info Fragment
 *
 */
public class InfoFragment extends Fragment {
	
	private RecyclerView list;
    private MainActivityScrollDetector detector;
    /**
     * Kept only so onDestroyView can clear the drawables of this view.
     */
    private View currentView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		
		//view
		View view = inflater.inflate(R.layout.recycler, container, false);
		
		//get list view
		list = (RecyclerView) view.findViewById(R.id.listView);

        //remove swipe to refresh
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The shared recycler layout wraps the list in a swipe-to-refresh container, and this
        // screen has nothing to refresh.
        swipe.setEnabled(false);

        //setup layout
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layout);

        //create detector
        detector = new MainActivityScrollDetector((GalmeVanMainActivity)getActivity());
        list.addOnScrollListener(detector);

        //load content
        InfoAdapter adapter = new InfoAdapter(detector, getActivity());
        list.setAdapter(adapter);

        UI.configureTabletView(getActivity(), view, R.id.listView);
        currentView = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // currentView is set only at the end of onCreateView, so nothing is cleared if that method
        // never finished.
        if (currentView != null) {
            UI.nullViewDrawablesRecursive(currentView);
            currentView = null;
            detector = null;
        }
    }

    public static class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ViewHolder> {

        private final Activity activity;
        /**
         * May be null, as InfoActivity passes it; a null value turns off the card animation.
         */
        private final MainActivityScrollDetector detector;

        public InfoAdapter(MainActivityScrollDetector detector, Activity activity) {
            this.detector = detector;
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
			//bind the data here!
            ImageView infoImage = (ImageView) holder.mainView.findViewById(R.id.infoImage);
            TextView infoTitle = (TextView) holder.mainView.findViewById(R.id.infoTitle);
            TextView infoDesc = (TextView) holder.mainView.findViewById(R.id.infoDesc);
            // The blank fallback view from onCreateViewHolder has no infoImage, so binding stops
            // here and the card stays empty.
            if (infoImage == null) { return; }
            // Zero means unset, and the checks at the end skip any resource still unset, so a view
            // keeps its existing content.
            int imageId = 0;
            int titleId = 0;
            int descId = 0;
            infoImage.setOnClickListener(null);
            if (position == 0) {
                // Only positions 0 and 1 set a click listener; it is cleared above so recycled
                // holders for other cards do not open a link.
                infoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View event) {
                        Utils.events.logEvent("Watch Youtube About");
                        Utils.openYoutubeVideo(activity);
                    }
                });
                imageId = R.drawable.info_video;
                titleId = R.string.youtube;
                descId = R.string.youtube_info_desc;
            }
            if (position == 1) {
                //Messenger
                imageId = R.drawable.info_messenger;
                titleId = R.string.facebook_messenger_bot;
                descId = R.string.facebook_messenger_bot_desc;
                infoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View event) {
                        Utils.events.logEvent("Watch Youtube About");
                        Utils.openExternalUrl(activity, "https://m.me/voiceapp", false);
                    }
                });
            }
            if (position == 2) {
                imageId = R.drawable.info_wifi;
                titleId = R.string.wifi_info_title;
                descId = R.string.wifi_info_desc;
            }
            if (position == 3) {
                imageId = R.drawable.info_call;
                titleId = R.string.call_forwarding_info_title;
                descId = R.string.call_forwarding_info_desc;
            }
            if (position == 4) {
                imageId = R.drawable.info_roaming;
                titleId = R.string.roaming_info_title;
                descId = R.string.roaming_info_desc;
            }
            if (position == 5) {
                imageId = R.drawable.info_voicemail;
                titleId = R.string.voicemail_info_title;
                descId = R.string.voicemail_info_desc;
            }
            if (position == 6) {
                imageId = R.drawable.info_numbers;
                titleId = R.string.numbers_info_title;
                descId = R.string.numbers_info_desc;
            }
            if (position == 7) {
                imageId = R.drawable.info_call_recording;
                titleId = R.string.call_recording_info_title;
                descId = R.string.call_recording_info_desc;
            }
            if (position == 8) {
                imageId = R.drawable.info_devices;
                titleId = R.string.multiple_devices_info_title;
                descId = R.string.multiple_devices_info_desc;
            }

            //animate card
            if (detector != null && detector.isDown()) {
                Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
                holder.mainView.startAnimation(slideIn);
            }

            //add icon
            if (imageId > 0) {
                // Throwable is caught instead of only Exception, so an error while decoding the
                // bitmap, such as OutOfMemoryError, is logged rather than ending the bind.
                try {
                    Bitmap bitmap = Image.getResourceBitmap(activity.getResources(), imageId);
                    infoImage.setImageBitmap(bitmap);
                } catch (Throwable e) {
                    Log.e("InfoFragment", "Error loading info image", e);
                    Utils.events.logError("Info Image", e);
                }
            }
            //add title
            if (titleId > 0) { infoTitle.setText(titleId); }
            //add desc
            if (descId > 0) { infoDesc.setText(descId); }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            try {
                View view = activity.getLayoutInflater().inflate(R.layout.info_card, parent, false);
                return new ViewHolder(view);
            }
            catch (Throwable e) {
                Log.e("InfoFragment", "Info onCreateViewHolder", e);
                Utils.events.logError("Info onCreateViewHolder", e);
            }
            //this should never happen
            return new ViewHolder(new View(activity));
        }

        @Override
        public int getItemCount() {
            // Fixed at nine, matching positions 0 to 8 in onBindViewHolder.
            return 9;
        }

        @Override
        public long getItemId(int position) {
            // The cards never change, so each position serves as a stable id.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View view) {
                super(view);
                mainView = view;
            }
        }
    }
}
