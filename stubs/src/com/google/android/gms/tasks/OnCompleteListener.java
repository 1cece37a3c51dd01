/*
 * Stand-in for Google Play services' completion callback (com.google.android.gms.tasks.OnCompleteListener),
 * used because Play services can't be had here.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
