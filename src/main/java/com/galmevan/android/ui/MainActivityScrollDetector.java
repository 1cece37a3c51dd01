/*
 * Turns RecyclerView scroll deltas into one up or down notification to the main activity per
 * change of direction. The activity is held weakly, so this listener does not keep it alive.
 */
package com.galmevan.android.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

public class MainActivityScrollDetector extends RecyclerView.OnScrollListener {
	private final static Integer UP = Integer.valueOf(1);
	private final static Integer DOWN = Integer.valueOf(0);
	/**
	 * Static, so the last direction is shared by every detector instance. It starts at -1 (neither
	 * 0 nor 1), so the first non-zero vertical scroll always fires.
	 */
	private static int direction=-1;
	private final WeakReference<GalmeVanMainActivity> mainActivity;

	public MainActivityScrollDetector(GalmeVanMainActivity activity) {
		this.mainActivity = new WeakReference<GalmeVanMainActivity>(activity);
	}

	public boolean isDown() {
		return direction == DOWN;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int deltaX, int deltaY) {
		super.onScrolled(recyclerView, deltaX, deltaY);
		GalmeVanMainActivity activity = mainActivity.get();
		if (activity == null) {
			return;
		}
		try {
			// Example: deltas 5, 3, -2 call onScrolledDown at 5, nothing at 3 and onScrolledUp at
			// -2. The direction is stored even when the activity is finishing, so that change is
			// not reported later.
			if (deltaY > 0 && direction != DOWN) {
				direction = DOWN;
				if (activity.isFinishing()) {
					return;
				}
				activity.onScrolledDown();
			} else if (deltaY < 0 && direction != UP) {
				direction = UP;
				if (activity.isFinishing()) {
					return;
				}
				activity.onScrolledUp();
			}
		} catch (Exception e) {
			Log.e("ActivityScrollDetector", "onScrolled error", e);
            Utils.events.logError("onScrolled", e);
		}
	}
}
