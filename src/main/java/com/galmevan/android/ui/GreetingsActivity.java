/*
 * Shows a fixed list of sample greetings, lets the user preview each one and returns the chosen
 * recording's address to the calling activity. onCreate copies getGreetings into items and gives
 * the list to GreetingsAdapter, which reads it through getItems. The play icon calls playRecFile,
 * which streams the recording with the single MediaPlayer kept in mediaPlayer. stopPlay is the
 * only method that releases that player and clears the field. Tapping a row sets RESULT_OK with a
 * url extra and finishes the activity.
 */
package com.galmevan.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.data.GreetingItem;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GreetingsActivity extends AppCompatActivity {

	/**
	 * An ArrayList, so the fixed-size list from getGreetings can be copied in and the contents
	 * cleared.
	 */
	private List<GreetingItem> items = new ArrayList<>();
	/**
	 * Null while idle; a non-null value means a player is preparing or playing, and playRecFile
	 * treats that as a request to stop.
	 */
	private MediaPlayer mediaPlayer;
	private RecyclerView recyclerView;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);
		
		//define configuration
		if (!Utils.isTablet(this)) {
            // Phones are locked to portrait; tablets keep the default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.greetings);

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        RecyclerView.LayoutManager layout = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layout);
		
		//populate data
		items.clear();
		items.addAll(getGreetings());

        GreetingsAdapter adapter = new GreetingsAdapter();
        recyclerView.setAdapter(adapter);

        UI.configureTabletView(this, recyclerView, 0);
	}
	
	/**
	 * Builds the catalogue of titles and remote recording addresses. The list shows the greetings
	 * in the order passed to Arrays.asList, which is not the order of the declarations above.
	 */
	private List<GreetingItem> getGreetings() {
        GreetingItem se = new GreetingItem("6th Sense Detective Agency", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-6thSenseDetectiveAgency.wav");
        GreetingItem a = new GreetingItem("Alzheimer Answering Machine", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-AlzheimerAnsweringMachine.mp3");
        GreetingItem ap = new GreetingItem("Austin Powers", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-AustinPowers.mp3");
        GreetingItem bb = new GreetingItem("Beavis And Butthead", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-BeavisAndButthead.wav");
        GreetingItem bs = new GreetingItem("Britney Spears", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-BritneySpears.mp3");
        GreetingItem cs = new GreetingItem("Called To Say I Love You", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-CalledToSayILoveYou.wav");
        GreetingItem cc = new GreetingItem("Cheech And Chong", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-CheechAndChong.mp3");
        GreetingItem ep = new GreetingItem("Elvis Presley", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-ElvisPresley.mp3");
        GreetingItem f = new GreetingItem("Friends", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-ChrisTrousdale.wav");
        GreetingItem gs = new GreetingItem("God Speaking", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-GodSpeaking.wav");
        GreetingItem iyrwt = new GreetingItem("If You really Want To Talk", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-IfYouReallyWantToTalk.wav");
        GreetingItem ibb = new GreetingItem("I'm Busy", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-MontyPython-ImBusy.mp3");
        GreetingItem jn = new GreetingItem("Jack Nicholson", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-JackNicholson.wav");
        GreetingItem js = new GreetingItem("Jokester", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-Jokester.wav");
        GreetingItem jt = new GreetingItem("Justin Timberlake", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-NSYNCJustinTimberlake.wav");
        GreetingItem k = new GreetingItem("Kermit", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-Kermit.wav");
        GreetingItem mi = new GreetingItem("Mission Impossible", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-MissionImpossible.mp3");
        GreetingItem pm = new GreetingItem("Pot Smokers", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-CledusTJudd-PotSmokers.mp3");
        GreetingItem smi = new GreetingItem("Secret Mission", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-SecretMission.mp3");
        GreetingItem sg = new GreetingItem("Spice Girls", "https://cdn.voiceapp.example/greetings/www.AnsweringMachineMessages.info-SpiceGirls.mp3");

        return Arrays.asList(se, a, ap, bb, bs, cs, cc, f, pm, ep, gs, iyrwt, jn, js, k, mi, ibb, jt, smi, sg);
	}
	
	/**
	 * Works as a play/stop toggle. After a short vibration, if a player exists it is stopped and
	 * the method returns without playing the tapped item, so the next tap on any row starts
	 * playback again.
	 */
	private void playRecFile(GreetingItem item) {
		Utils.vibrate(getApplicationContext(), 50);
        try {
            //release old player
            if (mediaPlayer != null) {
                stopPlay();
                return;
            }
        } catch (Exception e) {
            Log.e("GreetingsActivity", "Error play release", e);
        }
        try {
            //create new player
            mediaPlayer = new MediaPlayer();
            // The recording is a remote address, so it is parsed into a Uri and opened with the
            // activity as context.
            mediaPlayer.setDataSource(this, Uri.parse(item.getRecording()));
            // prepareAsync() buffers a remote URL in the background; playback starts once prepared.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            // Registered after prepareAsync. On completion the player is released through
            // stopPlay, so the next tap starts a new playback instead of being read as a stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    stopPlay();
                }
            });
        } catch (Exception e) {
            // Errors are logged locally and also reported through the shared events logger.
            Log.e("GreetingsActivity", "Error play", e);
            Utils.events.logError("Record", "Record play", e);
        }
	}
	
	/**
	 * reset comes before release, and the finally block clears the field even if either call
	 * throws, so a null mediaPlayer means idle.
	 */
	private void stopPlay() {
		//release old player
		try {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mediaPlayer = null;
		}
	}

	public List<GreetingItem> getItems() {
		return items;
	}

    public class GreetingsAdapter extends RecyclerView.Adapter<GreetingsAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns 0 only when the list is empty, which gives the single
            // placeholder row that getItemCount allows for.
            if (viewType == 0) {
                // If no data, load empty view
                View view = getLayoutInflater().inflate(R.layout.call_log_empty, recyclerView, false);
                return new ViewHolder(view);
            }
            // Create a new view.
            View view = getLayoutInflater().inflate(R.layout.greeting_item, recyclerView, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // With an empty list the one placeholder row reports id 0 instead of indexing into the
            // list.
            return (getItems() == null || getItems().isEmpty()) ? 0 : getItems().get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            return (getItems() == null || getItems().size() == 0) ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            //bind the data here!
			if (getItems() != null && getItems().size() > position) {
                getGreetingView(position, getItems().get(position), viewHolder);
            }
        }

        @Override
        public int getItemCount() {
            // Never below 1, so an empty list still shows the empty view: 0 items gives 1, and 20
            // items gives 20.
            return Math.max((getItems() == null ? 0 : getItems().size()), 1);
        }

        /**
         * Bind the greeting row view
         * @return greeting row view
         */
        public View getGreetingView(int position, final GreetingItem item, ViewHolder viewHolder) {

            // The listeners are set again on every bind, so a recycled row always acts on the item
            // it shows now.
            View view = viewHolder.mainView;

            //set click listener
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The caller reads the chosen recording from the url extra, and finish
                    // delivers it with RESULT_OK.
                    intent.putExtra("url", item.getRecording());
                    setResult(RESULT_OK, intent);
                    Utils.events.logEvent("Greeting", "name", item.getName());
                    finish();
                }
            });

            //build our gui
            TextView title = (TextView) view.findViewById(R.id.greetingTitle);
            title.setText(item.getName());

            //set listener
            ImageView playIcon = (ImageView) view.findViewById(R.id.playGreetingIcon);
            playIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playRecFile(item);
                }
            });

            //set color
            try {
                // Even positions (0, 2, 4 …) get the odd_row colour and odd positions get white.
                if (position % 2 == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.odd_row));
                }
                else {
                    view.setBackgroundColor(Color.WHITE);
                }
            }
            catch(Exception e) { }

            return view;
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
