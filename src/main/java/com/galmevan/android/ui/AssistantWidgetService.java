/*
 * Shows floating overlay windows driven by start intents: one draggable bubble per contact with an
 * active call, and a single incoming-call panel. onStartCommand reads the intent extras and calls
 * addOverlay, removeOverlay or showIncomingCall, which add or remove views through the shared
 * WindowManager. Each window's LayoutParams object is handed to its touch listener. The listener
 * moves the window during a drag, snaps it to the left or right edge on release, and saves it in
 * lasPositions so a re-shown window reappears there. The bubble's layout listener sets mWidth, the
 * right-edge x that both listeners snap to.
 */
package com.galmevan.android.ui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmevan.android.R;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.twilio.CallDetails;
import com.galmevan.android.twilio.TwilioIncomingCallActivity;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.util.Map;
import java.util.Random;

public class AssistantWidgetService extends Service {
    private WindowManager mWindowManager;
    /**
     * Bubbles currently on screen, keyed by contact; a contact has at most one because addOverlay
     * returns early when its key is present.
     */
    private final Map<String, View> overlayViews = new ArrayMap<>();
    /**
     * Last released LayoutParams per contact, plus the incoming-call panel under the null key,
     * which ArrayMap accepts. Entries outlive their views, so removing and re-adding a bubble
     * keeps its place.
     */
    private final Map<String, WindowManager.LayoutParams> lasPositions = new ArrayMap<>();

    private View incomingCallOverlayView;
    /**
     * Largest x that keeps a bubble fully on screen: display width minus the bubble's measured
     * width, e.g. 1080 - 200 = 880. Only the bubble layout listener writes it and both touch
     * listeners read it, so it reflects the most recently laid-out bubble.
     */
    private int mWidth;
    /**
     * Source of the random starting y for windows with no saved position.
     */
    private Random random = new Random();


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @SuppressLint("InflateParams")
    private void addOverlay(final String contact) {
        // Duplicate requests for a contact already shown do nothing.
        View view = overlayViews.get(contact);
        if (view != null) {
            return;
        }

        final CallDetails callDetails = TwilioPhone.getInstance(this).getCallDetailsByContact(contact);
        // No bubble is shown for a contact without call details.
        if (callDetails == null) {
            return;
        }

        view = LayoutInflater.from(this).inflate(R.layout.bubble, null);
        // Assigned here before any bubble is added, so removeOverlay and clearViews, which only
        // touch views taken from overlayViews, find it set.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);

        // A saved params object is reused as is, so a re-shown bubble appears where it was last
        // released.
        WindowManager.LayoutParams params = lasPositions.get(contact);
        if (params == null) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            // The modulo binds before the subtraction, and the result is raised to at least 100:
            // on a 2000-px-tall display a draw of 50 gives 50 - 100 = -50, so y becomes 100, while
            // a draw of 1500 gives 1400.
            params.y = Math.max(100, Math.abs(random.nextInt()) % size.y - 100);
        }

        mWindowManager.addView(view, params);

        // The tag carries the contact to the tap handler and is the lasPositions key on release.
        view.setTag(contact);
        setupContactImage(view, callDetails);

        final RelativeLayout layout = view.findViewById(R.id.layout);
        final Point finalSize = size;
        layout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes this run once, after the first layout,
                        // when the measured width is known.
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int measuredWidth = layout.getMeasuredWidth();

                        mWidth = finalSize.x - measuredWidth;
                    }
                });
        // The listener mutates this same params object, which is the one later stored in
        // lasPositions.
        view.setOnTouchListener(new OverlayOnTouchListener(params, view));

        overlayViews.put(contact, view);
    }

    private void removeOverlay(String contact) {
        // The saved position is kept, so a later addOverlay for the contact restores it.
        View overlay = overlayViews.remove(contact);
        if (overlay != null) {
            mWindowManager.removeView(overlay);
        }
    }

    @SuppressLint("InflateParams")
    private void showIncomingCall() {
        // Only one incoming-call panel exists at a time: any earlier one is removed before a new
        // one is inflated.
        if (incomingCallOverlayView != null && mWindowManager != null) {
            mWindowManager.removeView(incomingCallOverlayView);
        }

        incomingCallOverlayView = LayoutInflater.from(this).inflate(R.layout.incoming_call_assistant, null);
        // The click does not remove the panel; it stays until a hangup intent, another
        // incoming-call intent or onDestroy removes it.
        incomingCallOverlayView.findViewById(R.id.screenerButton).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hangupCall(getApplicationContext());
                    }
                });

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);

        // The overlay has no contact tag, so its last position is kept under the null key.
        WindowManager.LayoutParams params = lasPositions.get(null);
        if (params == null) {
            // FLAG_SHOW_WHEN_LOCKED lets the panel appear over the lock screen, unlike the
            // bubbles.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            // Same formula as the bubbles but with a floor of 250: a draw of 200 on a 2000-px
            // display gives 100, raised to 250.
            params.y = Math.max(250, Math.abs(random.nextInt()) % size.y - 100);
        }

        // The listener gets the same params object that is added, so drags move the panel in
        // place.
        incomingCallOverlayView.setOnTouchListener(new IncomingCallOnTouchListener(params, incomingCallOverlayView));
        mWindowManager.addView(incomingCallOverlayView, params);
    }

    /**
     * Removes every bubble but leaves the incoming-call panel; an empty map skips the loop, so an
     * unset mWindowManager is never reached.
     */
    public void clearViews() {
        for (View view : overlayViews.values()) {
            mWindowManager.removeView(view);
        }
        overlayViews.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Applies the app theme so layouts inflated from this service context resolve its
        // attributes.
        setTheme(R.style.AppTheme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Windows added by the service are removed here as well, bubbles through clearViews and
        // the panel below.
        clearViews();
        if (incomingCallOverlayView != null && mWindowManager != null) {
            mWindowManager.removeView(incomingCallOverlayView);
            incomingCallOverlayView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("AssistantWidgetService", "Floating service onStartCommand: " + (intent == null ? " no intent" : intent.getExtras()));
        // Without overlay permission on API 23 and up, nothing is added or removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        boolean incomingCall = false;
        boolean hangup = false;
        boolean show = false;
        String contact = null;

        // A null intent leaves every flag false and the contact null.
        if (intent != null) {
            incomingCall = intent.getBooleanExtra("incoming_call", false);
            hangup = intent.getBooleanExtra("hangup", false);
            show = intent.getBooleanExtra("show", false);
            contact = intent.getStringExtra("contact");
        }

        try {
            // show true adds the contact's bubble and show false removes it; a contact that
            // Utils.isEmpty rejects skips both.
            if (!Utils.isEmpty(contact)) {
                if (show) {
                    addOverlay(contact);
                } else {
                    removeOverlay(contact);
                }
            }

            // Steps run in this order, so an intent with both incoming_call and hangup shows the
            // panel and then removes it at once.
            if (incomingCall) {
                showIncomingCall();
            }

            // incomingCallOverlayView is non-null only after showIncomingCall has set
            // mWindowManager, so the removal has a manager to use.
            if (hangup && incomingCallOverlayView != null) {
                mWindowManager.removeView(incomingCallOverlayView);
                incomingCallOverlayView = null;
            }
        } catch (Exception e) {
            Log.w("AssistantWidgetService", "AssistantWidgetService onStartCommand", e);
            Utils.events.logError("AssistantWidgetService Start", e);
        }

        // Every path returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fills a bubble with the contact's photo, requested at 150 dp converted to pixels, or with a
     * generic background plus initials when no photo is found, then starts the wobble animation
     * each time.
     */
    void setupContactImage(View overlayView, CallDetails callDetails) {
        String name = callDetails.getContact();

        ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);
        ImageView imageView = overlayView.findViewById(R.id.imageContact);
        TextView textView = overlayView.findViewById(R.id.contactInitials);

        Bitmap contactBitmap = contactsManager.getContactBitmap(this,
                name, true, true, Image.convertDiptoPix(this, 150.0F));

        if (contactBitmap != null) {
            imageView.setImageBitmap(contactBitmap);
            // INVISIBLE hides the initials while keeping their space in the layout.
            textView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setImageBitmap(Image.getBitmapFromXmlResource(this,
                    R.drawable.contact_bg, true));
            textView.setText(UI.getInitials(this, name));
            textView.setVisibility(View.VISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
        overlayView.startAnimation(animation);
    }

    /**
     * Drags a contact bubble, treats a near-stationary release as a tap that reopens the call
     * screen, and snaps the bubble to an edge after every release.
     */
    private class OverlayOnTouchListener implements View.OnTouchListener {
        private final WindowManager.LayoutParams params;
        private final View overlayView;
        /**
         * Window position and raw touch point at ACTION_DOWN; every move is measured from these.
         */
        private int initialY;
        private int initialX;
        private float initialTouchX;
        private float initialTouchY;

        public OverlayOnTouchListener(WindowManager.LayoutParams params, View overlayView) {
            this.params = params;
            this.overlayView = overlayView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true for DOWN is what makes the view receive the following MOVE and UP
                // events.
                case MotionEvent.ACTION_DOWN:
                    initialX = this.params.x;
                    initialY = this.params.y;
                    this.initialTouchX = event.getRawX();
                    this.initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    Float xDiff = event.getRawX() - this.initialTouchX;
                    Float yDiff = event.getRawY() - this.initialTouchY;

                    // A release without dragging counts as a tap and brings the call back
                    if (Math.abs(xDiff) < 5 && Math.abs(yDiff) < 5) {
                        UI.showShortToast(AssistantWidgetService.this, R.string.resuming_call);
                        Intent intent2 = new Intent(AssistantWidgetService.this, TwilioIncomingCallActivity.class);
                        // The bubble's tag names the contact whose call is restored.
                        intent2.putExtra("restore", (String) v.getTag());
                        // The activity is started from a service context, so it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    }

                    // Snap to the nearer horizontal edge
                    int middle = mWidth / 2;
                    // With mWidth 880 the midpoint is 440: a release at x 500 goes to 880, one at
                    // 300 goes to 0. A tap snaps too.
                    float nearestXWall = this.params.x >= middle ? mWidth : 0;
                    this.params.x = (int) nearestXWall;

                    mWindowManager.updateViewLayout(this.overlayView, this.params);
                    // Saving on release lets addOverlay restore this spot after the bubble is
                    // removed and shown again.
                    lasPositions.put((String) this.overlayView.getTag(), this.params);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // New position is the start position plus the finger's raw offset, e.g. start
                    // x 0 and a touch moving from 40 to 140 give x 100.
                    int x = this.initialX + Math.round(event.getRawX() - this.initialTouchX);
                    int y = this.initialY + Math.round(event.getRawY() - this.initialTouchY);
                    this.params.x = x;
                    this.params.y = y;

                    mWindowManager.updateViewLayout(this.overlayView, this.params);
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and neither snap nor save.
            return false;
        }
    }

    /**
     * Same drag-and-snap handling as the bubble listener, applied to the incoming-call panel but
     * without tap detection, so releasing it never opens an activity.
     */
    private class IncomingCallOnTouchListener implements View.OnTouchListener {
        private final WindowManager.LayoutParams params;
        private final View overlayView;
        private int initialY;
        private int initialX;
        private float initialTouchX;
        private float initialTouchY;

        public IncomingCallOnTouchListener(WindowManager.LayoutParams params, View overlayView) {
            this.params = params;
            this.overlayView = overlayView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = this.params.x;
                    initialY = this.params.y;
                    this.initialTouchX = event.getRawX();
                    this.initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    Float xDiff = event.getRawX() - this.initialTouchX;
                    Float yDiff = event.getRawY() - this.initialTouchY;

                    // Snap to the nearer horizontal edge
                    int middle = mWidth / 2;
                    // Uses the shared mWidth, the value from the latest bubble layout.
                    float nearestXWall = this.params.x >= middle ? mWidth : 0;
                    this.params.x = (int) nearestXWall;

                    mWindowManager.updateViewLayout(this.overlayView, this.params);
                    // The incoming-call overlay has no tag, so this stores its params under the null
                    // key that showIncomingCall reads.
                    lasPositions.put((String) this.overlayView.getTag(), this.params);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int x = this.initialX + Math.round(event.getRawX() - this.initialTouchX);
                    int y = this.initialY + Math.round(event.getRawY() - this.initialTouchY);
                    this.params.x = x;
                    this.params.y = y;

                    mWindowManager.updateViewLayout(this.overlayView, this.params);
                    return true;
            }
            return false;
        }
    }

}
