/*
 * A standalone screen that shows the same fixed information cards as InfoFragment by reusing its
 * InfoAdapter, with spacing and a divider between cards. The adapter gets a null detector, so
 * cards are never animated here, and the home action closes the screen.
 */
package com.galmevan.android.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.galmevan.android.R;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;

public class InfoActivity extends ReleasableActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);
		
		//view
		setContentView(R.layout.info);
        setTitle(R.string.about);
		
		//action bar
        UI.applyActionBar(getSupportActionBar(), true, false);

        //get list view
        RecyclerView list = (RecyclerView) findViewById(R.id.listView);
        // If the layout has no list view, no list setup is done.
        if (list != null) {
            //tablet
            UI.configureTabletView(this, list, R.id.listView);

            //add spacing and divider
            int paddingDp = 5;
            // The spacing is given in dp and converted to pixels for this screen's density.
            int paddingPixel = Image.convertDpToPixel(paddingDp, this).intValue();
            list.addItemDecoration(new VerticalSpaceItemDecoration(paddingPixel));
            list.addItemDecoration(new DividerItemDecoration(this));

            //setup layout
            LinearLayoutManager layout = new LinearLayoutManager(this);
            list.setLayoutManager(layout);

            //setup content
            list.setAdapter(new InfoFragment.InfoAdapter(null, this));
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home action is handled; any other item returns false and is left to default
        // handling.
        switch(id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
}
