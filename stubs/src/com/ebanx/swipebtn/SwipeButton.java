/*
 * Stand-in for the swipe button (com.ebanx.swipebtn.SwipeButton), used because the swipe-button
 * library can't be had here. A small working view: a thumb that follows the finger; swiping it past
 * half the width, or a click, makes the button active and calls the OnActiveListener. A click on an
 * active button, or toggleState, flips it back.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SwipeButton extends RelativeLayout {

    private ImageView thumb;
    private OnActiveListener onActiveListener;
    private boolean active;
    private float downX;
    private boolean swiping;

    public SwipeButton(final Context context) {
        super(context);
        init(context);
    }

    public SwipeButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        thumb = new ImageView(context);
        thumb.setImageResource(android.R.drawable.ic_media_play);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_START);
        addView(thumb, params);
        setClickable(true);
    }

    public void setOnActiveListener(final OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    public boolean isActive() {
        return active;
    }

    /** Flips between active and inactive; becoming active calls the listener. */
    public void toggleState() {
        setActive(!active);
    }

    private void setActive(final boolean active) {
        this.active = active;
        setActivated(active);
        thumb.setTranslationX(active ? maxOffset() : 0);
        if (active && onActiveListener != null) {
            onActiveListener.onActive();
        }
    }

    private float maxOffset() {
        return Math.max(0, getWidth() - thumb.getWidth());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!active && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    swiping = true;
                }
                if (swiping) {
                    thumb.setTranslationX(Math.min(Math.max(0, dx), maxOffset()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    performClick();
                } else if (event.getX() - downX > getWidth() / 2f) {
                    setActive(true);
                } else {
                    thumb.setTranslationX(0);
                }
                swiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!active) {
                    thumb.setTranslationX(0);
                }
                swiping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        toggleState();
        return true;
    }
}
