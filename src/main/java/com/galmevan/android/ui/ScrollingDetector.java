/*
 * Tracks the vertical direction of a drag from touch events without consuming them. The first move
 * of a gesture stores the starting Y, each later move compares against that point, and lifting the
 * finger ends the gesture.
 */
package com.galmevan.android.ui;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

public class ScrollingDetector implements View.OnTouchListener {

    private float initialY;
    private float finalY;
    private boolean active = false;
    private boolean scrollingDown = true;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE:
                if (!active) {
                    initialY = event.getY();
                    active = true;
                } else {
                    finalY = event.getY();
                    // Compares with the gesture's first move, not the previous one: a start Y of
                    // 200 and a current Y of 150 means the finger moved up, so scrollingDown
                    // becomes true. Equal values leave it unchanged.
                    if (initialY < finalY) {
                        scrollingDown = false;
                    } else if (initialY > finalY) {
                        scrollingDown = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                active = false;
        }
        // Returning false lets the view still handle the touch.
        return false;
    }

    /**
     * Restores the default direction of down and starts a new gesture.
     */
    public void reset() {
        this.scrollingDown = true;
        active = false;
    }
}
