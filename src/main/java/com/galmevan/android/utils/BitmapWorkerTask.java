/*
 * Loads a contact's picture for an address on a background thread and shows it in an ImageView.
 * doInBackground gets the contacts manager from the factory the first time it is needed and asks
 * it for a bitmap of the configured width. On success, onPostExecute sets the image and hides a
 * sibling view tagged initials that shares the same parent.
 */
package com.galmevan.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private String address = null;
    private final WeakReference<ImageView> imageViewReference;
    private final boolean mask;
    private ContactsManager contactsManager = null;
    private WeakReference<Activity> activity = null;
    /**
     * Passed to getContactBitmap, so setWidth must be called before the task executes to take
     * effect.
     */
    private int width = 128;// default width

    public BitmapWorkerTask(Activity activity, ImageView imageView, String address, boolean mask) {
        imageViewReference = new WeakReference<>(imageView);
        this.address = address;
        this.activity = new WeakReference<>(activity);
        this.mask =  mask;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    protected Bitmap doInBackground(Void... ignore) {
        // A missing or finishing activity ends the task with null, which onPostExecute treats as
        // no image.
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        if (contactsManager == null)
            contactsManager = ContactsManagerFactory.getContactsManager(getActivity());
        try {
            return contactsManager.getContactBitmap(getActivity(), address, true, mask, width);
        } catch (Exception e) {
            Log.e("BitmapWorkerTask", "unexpected error" , e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (getActivity() == null) {
            return;
        }
        try {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);

                    // The initials view is looked up under the image's parent, so it must share
                    // that parent. A parent that is not a View throws here, and the error is
                    // logged below.
                    TextView tx = (TextView) ((View) imageView.getParent()).findViewWithTag("initials");
                    if(tx != null) {
                        tx.setVisibility(TextView.GONE);
                    }
                }
            } else {
                Log.e("BitmapWorkerTask", "Image view is not available");
            }
        } catch(Throwable e) {
            Utils.events.logError("PostExecute Error", e);
            Log.e("BitmapWorkerTask", "PostExecute Error", e);
        }
    }
}
