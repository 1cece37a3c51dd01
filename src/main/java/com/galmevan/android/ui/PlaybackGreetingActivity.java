/*
 * Shows a greeting item on the inherited playback screen. It hides the date, the progress bar and
 * the action buttons, titles the screen with the item's address, and shows a record button that
 * opens RecordWizardActivity for that address. All setup runs in onCreate after super.onCreate and
 * ends by calling startPlayer. Any failure is logged and closes the screen.
 */
package com.galmevan.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;

import com.galmevan.android.R;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;

/**
 * @see RecordWizardActivity to record my own message
 */
public class PlaybackGreetingActivity extends PlaybackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);

        // If progressBar is still null after super.onCreate, the screen closes here instead of
        // failing on the view calls below.
        if (progressBar == null) {
            finish();
            return;
        }

        try {
            setTypeImage(R.drawable.microphone_list_white);
            textDate.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            textName.setText(item.getAddress());

            findViewById(R.id.actionButtons).setVisibility(View.GONE);

            FloatingActionButton recordMenuButton = (FloatingActionButton) findViewById(R.id.recordMenuButton);
            recordMenuButton.setVisibility(View.VISIBLE);
            recordMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaybackGreetingActivity.this, RecordWizardActivity.class);
                    // The recorder gets the same address shown as the title, under the key
                    // "number".
                    intent.putExtra("number", item.getAddress());
                    AnimationUtils.openActivityFromView(PlaybackGreetingActivity.this, v, intent);
                }
            });
            recordMenuButton.setImageBitmap(Image.getResourceBitmap(getResources(), R.drawable.ic_action_record));

            startPlayer();

        } catch (Throwable e) {
            events.logError("PlaybackGreetingActivity error", e);
            Log.e("PlayGreetingActivity", "PlaybackGreetingActivity error", e);
            finish();
        }
    }
}
