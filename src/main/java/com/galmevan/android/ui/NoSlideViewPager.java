/*
 * A ViewPager that ignores all touch input, so pages change only when code calls setCurrentItem.
 * Exceptions thrown by onMeasure and setCurrentItem are logged through Utils.events and swallowed
 * rather than propagated.
 */
package com.galmevan.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galmevan.android.utils.Utils;

public class NoSlideViewPager extends ViewPager {
	public NoSlideViewPager(Context context) {
		super(context);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
            Utils.events.logError("onMeasure", e);
		}
	}

	public NoSlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setCurrentItem(int item) {
		try {
			super.setCurrentItem(item);
		} catch (Exception e) {
            Utils.events.logError("setCurrentItem", e);
		}
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// Returning false from both touch hooks means swipes never reach the pager's paging logic
    	// and pass on to other views.
    	return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

}
