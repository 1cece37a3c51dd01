/*
 * Stand-in for the swipe button callback (com.ebanx.swipebtn.OnActiveListener), used because the
 * swipe-button library can't be had here.
 */
package com.ebanx.swipebtn;

public interface OnActiveListener {
    void onActive();
}
