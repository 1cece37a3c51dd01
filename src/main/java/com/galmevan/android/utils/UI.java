/*
 * Gathers static UI helpers: action bar styling, tablet padding, toasts, snackbars, custom alert
 * dialogs, contact initials, view animations, and intents to the main activity. The current
 * activity is held in a soft reference set by setCurrentActivity. showToast prefers that activity,
 * and showSnackLong uses it when no activity is passed. The getAlert overloads all funnel into the
 * version that takes String title and message and inflates the alert_custom layout. The intent
 * helpers all start GalmeVanMainActivity with boolean extras that tell it what to do.
 */
package com.galmevan.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.galmevan.android.R;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.ui.GalmeVanMainActivity;

import org.json.JSONObject;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UI {

    public static void applyActionBar(ActionBar actionBar, boolean showBack, boolean showLogo) {
        applyActionBar(actionBar, showBack, showLogo, R.drawable.ic_logo_yelo_actionbar_yelo);
    }

    public static void applyActionBar(ActionBar actionBar, boolean showBack, boolean showLogo, int resImage) {
        applyActionBar(actionBar, showBack, showLogo, resImage, R.color.yelo);
    }

	/**
	 * A resColor of -1 keeps the themed background. When showLogo is set, the logo branch wins
	 * over showBack for the icon, although showBack still turns on the up button.
	 */
	public static void applyActionBar(ActionBar actionBar, boolean showBack, boolean showLogo, int resImage, int resColor) {
		if ( actionBar == null) {
			return;
		}

		if ( resColor != -1 ) {
			actionBar.setBackgroundDrawable(new ColorDrawable(actionBar.getThemedContext().getResources().getColor(resColor)));
		}

        if ( showLogo ) {
			// A resImage of 0 or below falls back to the default logo.
			int resImageUse = resImage > 0 ? resImage : R.drawable.ic_logo_yelo_actionbar_yelo;

			actionBar.setIcon(resImageUse);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        else if ( showBack ) {
			// Unlike the logo branch, this test is >= 0, so a resImage of 0 is passed through as
			// is, and only a negative value picks the white back arrow.
			int resImageBack = resImage >= 0 ? resImage : R.drawable.ic_action_back_white;

			actionBar.setHomeAsUpIndicator(resImageBack);
        }

        actionBar.setDisplayShowTitleEnabled(false);     // show/hide the title that comes with the logo action bar
        actionBar.setDisplayHomeAsUpEnabled(showBack);
        actionBar.setDisplayShowHomeEnabled(true);
    }

	/**
	 * Only tablets are padded; on phones the container keeps its existing padding.
	 */
	public static void configureTabletView(Activity activity, View listContainer, int noPadding) {

		if ( listContainer == null ) {
			Log.e("UI","empty list container");
			return;
		}

        if ( Utils.isTablet(activity) ) {

			int tbPadding = Image.convertDiptoPix(activity, 40);
			// Left and right padding is 40dp in portrait and 180dp in landscape, both converted to
			// pixels by Image.convertDiptoPix.
			int lrPadding = isPortrait(activity) ? tbPadding : Image.convertDiptoPix(activity, 180);

			// top and bottom padding are raw pixels
			listContainer.setPadding(lrPadding, 40, lrPadding, 40);
		}
	}

	public static void facebookLogin(Activity activity, String... permissions) {
		// The three base read permissions are always requested; extra ones are appended without
		// removing duplicates.
		List<String> list = new ArrayList<>(Arrays.asList("public_profile", "email", "user_friends"));

		if ( permissions != null && permissions.length > 0 ) {
			list.addAll(Arrays.asList(permissions));
		}

		LoginManager.getInstance().logInWithReadPermissions(activity, list);
	}

	/**
	 * Returns null when activity is null, so callers must check the result before using the
	 * builder.
	 */
	public static AlertDialog.Builder getAlert(final Activity activity, final int resMessage) {
		if ( activity == null ) {
			showLongToast(activity, resMessage);
			return null;
		}

		return getAlert(activity, activity.getString(resMessage));
	}

    /**
     * Returns null when no activity was set, when null was last set, or when the soft reference
     * has been cleared.
     */
    public static Activity getCurrentActivity() {
        return CURRENT.get();
    }

	/**
	 * Uses the first letter of the name, plus the first letter after the last space if that space
	 * is past index 3. For example, "Anna Maria Smith" gives "AS", while "Bob Lee" (space at 3)
	 * gives "B". A non-letter first character, or an empty or null name, which throws and is
	 * caught, leaves "?".
	 */
	public static String getInitials(Context context, ContactDetails contactInfo) {
		String initials = "?";

		try {
			String name = contactInfo.getName();

			char nameLetter = name.charAt(0);

			if (Character.isLetter(nameLetter)) {
				initials = "" + nameLetter;
				int lastIndexOf = name.lastIndexOf(' ');

				if ( lastIndexOf > 3 && name.length() > lastIndexOf+1) { // second initial from the last word
					char nameLetterSecond = name.charAt(lastIndexOf + 1);

					if (Character.isLetter(nameLetterSecond)) {
						initials += nameLetterSecond;
					}
				}
			}
		} catch ( Throwable t) {
			Log.e("UI", "get initials", t);
            Utils.events.logError("Get Initials", t);
		}

		return initials;
	}

	/**
	 * Looks the name up in the contacts manager. Initials are built only when a contact is found
	 * and its stored name differs from contactName; otherwise the result is "?". The rules are the
	 * same as in the other overload.
	 */
	public static String getInitials(Context context, String contactName) {
		String initials = "?";

		try {
			ContactDetails contactInfo = ContactsManagerFactory.getContactsManager(context).getContactDetails(context, contactName);

			if ( contactInfo != null && ! contactName.equals(contactInfo.getName())) {
				String name = contactInfo.getName();

				char nameLetter = name.charAt(0);

				if (Character.isLetter(nameLetter)) {
					initials = "" + nameLetter;
					int lastIndexOf = name.lastIndexOf(' ');

					if ( lastIndexOf > 3 && name.length() > lastIndexOf+1) { // second initial from the last word
						char nameLetterSecond = name.charAt(lastIndexOf + 1);

						if (Character.isLetter(nameLetterSecond)) {
							initials += nameLetterSecond;
						}
					}
				}
			}
		} catch ( Throwable t) {
			Log.e("UI", "get initials", t);
            Utils.events.logError("Get Initials", t);
		}

		return initials;
	}

	public static void showShortToast(Context activity, int textID) {
		showToast(activity, textID, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context activity, int textID) {
		showToast(activity, textID, Toast.LENGTH_LONG);
	}

	/**
	 * A null context returns before the resource string is resolved.
	 */
	public static void showToast(Context context, int textID, int lengthLongOrShort) {
		if ( context == null ) return;
		showToast(context, context.getString(textID), lengthLongOrShort);
	}

	public static void showShortToast(Context activity, String message) {
		showToast(activity, message, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context activity, String message) {
		showToast(activity, message, Toast.LENGTH_LONG);
	}

	/**
	 * When a current activity exists and is not finishing, the toast is posted to its UI thread,
	 * so this can be called from any thread and the passed context is ignored. Otherwise the toast
	 * is shown on the passed context, and a finishing Activity is swapped for its application
	 * context.
	 */
	public static void showToast(Context context, final String text, final int lengthLongOrShort) {

		final Activity currentActivity = getCurrentActivity();
		if ( currentActivity != null && ! currentActivity.isFinishing() ) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(currentActivity, text, lengthLongOrShort).show();
					} catch ( Throwable e) {
                        Utils.events.logError("Toast Error", e);
						Log.e("UI", "Error on toast", e);
					}
				}
			});

			// Returns here so that only one toast is shown.
			return;
		}

		try {
			if ( context instanceof Activity ) {
				Activity activity = (Activity)context;
				if ( activity.isFinishing() ) {
					context = activity.getApplicationContext();
				}
			}

			Toast.makeText(context, text, lengthLongOrShort).show();
		} catch (Throwable t) {
            Utils.events.logError("Toast Error", t);
			Log.e("UI", "Error on toast", t);
		}
	}

	/**
	 * No title and an image of -1, so the dialog shows the message only.
	 */
	public static AlertDialog.Builder getAlert(final Activity activity, final String message) {
		return getAlert(activity, null, message, -1);
	}

	public static AlertDialog.Builder getAlert(final Activity activity, final int titleId, final int messageId, final int imageId) {
		if ( activity == null ) {
			showLongToast(activity, messageId);
			return null;
		}

		return getAlert(activity, activity.getString(titleId), activity.getString(messageId), imageId);
	}

    /**
     * Loaded lazily by initFonts and kept for the life of the process.
     */
    private static Typeface FONT_QUICKSAND_REGULAR = null;
    private static Typeface FONT_QUICKSAND_BOLD = null;

    private static void initFonts(Context context) {
        if (FONT_QUICKSAND_REGULAR == null) {
            FONT_QUICKSAND_REGULAR = Typeface.createFromAsset(context.getAssets(), "Quicksand_Regular.ttf");
        }

        if (FONT_QUICKSAND_BOLD == null) {
            FONT_QUICKSAND_BOLD = Typeface.createFromAsset(context.getAssets(), "Quicksand_Bold.ttf");
        }
    }

	/**
	 * A null or empty title hides the title view, and an imageId above 0 fills the title image.
	 * The result is a builder with only the custom view set, so callers add buttons and create the
	 * dialog.
	 */
	public static AlertDialog.Builder getAlert(final Activity activity, final String title, final String message, final int imageId) {
		if ( activity == null ) {
			showLongToast(activity, message);
			return null;
		}

        initFonts(activity);

		// Stays null if inflating or filling the layout throws, so callers must check it.
		AlertDialog.Builder alertDialog = null;

		try {
			LayoutInflater inflater = activity.getLayoutInflater();

			final View view = inflater.inflate(R.layout.alert_custom, null);

            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);

            if ( title == null || title.isEmpty() ) {
                textTitle.setVisibility(View.GONE);
            }
            else {
                textTitle.setVisibility(View.VISIBLE);
                textTitle.setText(title);
            }

            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

			textMessage.setText(message);

			if ( imageId > 0 ) {
				Bitmap bitmap = Image.getResourceBitmap(activity.getResources(), imageId);
				ImageView imageTitle = (ImageView) view.findViewById(R.id.imageTitle);
				imageTitle.setImageBitmap(bitmap);
			}

			alertDialog = new AlertDialog.Builder(activity).setView(view);
		}
		catch(Throwable t) {

			Log.e("UI", "getAlert: " + t.getMessage(), t);
            Utils.events.logError("Get Alert", t);
		}

		return alertDialog;
	}

	public static void showDialog(final AlertDialog alertDialog) {
		showDialog(alertDialog, R.mipmap.ic_launcher);
	}

	private static void showDialog(final AlertDialog alertDialog, final int imageId) {
		alertDialog.setIcon(imageId);
		alertDialog.show();
	}

	/**
	 * With no activity passed, the current activity is used; the snackbar attaches to the window's
	 * content view.
	 */
	public static Snackbar showSnackLong(Activity activity, String message, String actionLabel, View.OnClickListener onClickListener) {
		if ( activity == null ) { // try current activity if one not supplied
			activity = getCurrentActivity();
		}

		if ( activity == null ) return null;

		View view = activity.getWindow().getDecorView();
		view = view.findViewById(android.R.id.content);

		return showSnack(view, message, actionLabel, onClickListener, Snackbar.LENGTH_LONG);
	}

	public static Snackbar showSnackLong(View view, String message, String actionLabel, View.OnClickListener onClickListener) {
		return showSnack(view, message, actionLabel, onClickListener, Snackbar.LENGTH_LONG);
	}

	/**
	 * If the view holds an actionButtons child, the snackbar anchors to it, and the buttons slide
	 * up by the snackbar's height while it shows. The action is added only when both label and
	 * listener are non-null, and a null view returns null.
	 */
	public static Snackbar showSnack(View view, String message, String actionLabel, View.OnClickListener onClickListener, int duration) {

		if (view == null) return null;

		final View actionButtons = view.findViewById(R.id.actionButtons);

		Snackbar snackbar = Snackbar.make(actionButtons != null ? actionButtons : view, message, duration);

		if (actionLabel != null && onClickListener != null) {
			snackbar.setAction(actionLabel, onClickListener);
		}

		// move the action buttons out of the way while the snack bar is shown
		if ( actionButtons != null ) {
			snackbar.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackBar, int event) {
					super.onDismissed(snackBar, event);

					// Reverses onShown, moving from minus the snackbar height back to 0 over 300
					// ms. fillAfter keeps the buttons where each animation ends.
					TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, snackBar.getView().getHeight() * -1, 0.0f);
					anim.setFillAfter( true );
					anim.setDuration(300);

					actionButtons.startAnimation(anim);
				}

				@Override
				public void onShown(Snackbar snackBar) {
					TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, snackBar.getView().getHeight() * -1);
					anim.setDuration(300);
					anim.setFillAfter( true );

					actionButtons.startAnimation(anim);
				}
			});
		}

		// show snack bar
		snackbar.show();

		return snackbar;
	}

	/**
	 * Holds the activity softly, so this static field does not hold a strong reference to it; it
	 * starts out empty.
	 */
	private static SoftReference<Activity> CURRENT = new SoftReference<>(null);

	/**
	 * Synchronized so that concurrent callers replace the reference one at a time.
	 */
	public static synchronized void setCurrentActivity(final Activity activity) {
        // Cleared first, so passing null leaves an empty reference and getCurrentActivity then
        // returns null.
        CURRENT.clear();

        if ( activity == null ) {
            return;
        }

		CURRENT = new SoftReference<Activity>(activity);

        // Stores the activity's simple class name under last_activity for crash reports.
        Crashlytics.setString("last_activity", activity.getClass().getSimpleName());
	}

	public static void makeVisible(View view) {
		if (view == null) return;

		// The early return keeps an already visible view from replaying the 500 ms fade and zoom.
		if (view.getVisibility() == View.VISIBLE) return;

		AnimationUtils.applyFadeInAndZoomAnimation(view, 500, true);

		view.setVisibility(View.VISIBLE);
	}

	public static void makeGone(View view) {
		if (view == null) return;

		// Same guard as makeVisible: a view that is already gone is not animated out again.
		if (view.getVisibility() == View.GONE) return;

		AnimationUtils.applyFadeOutAndZoomOutAnimation(view, 500, true);

		view.setVisibility(View.GONE);
	}

	/**
	 * Walks depth-first, handling children before their parent, and clears drawables only on
	 * ImageViews. Any exception stops the walk and is only logged.
	 */
	public static void nullViewDrawablesRecursive(View view) {
		try {
			if (view != null) {
				if (view instanceof ViewGroup) {
					ViewGroup viewGroup = (ViewGroup) view;
					int childCount = viewGroup.getChildCount();

					for (int index = 0; index < childCount; index++) {
						View child = viewGroup.getChildAt(index);
						nullViewDrawablesRecursive(child);
					}
				}

				nullViewDrawable(view);
			}
		}
		catch (Exception ex) {
			Log.e("UI", "Error releasing bitmaps", ex);
		}
	}

	private static void nullViewDrawable(View view) {
		try {
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				imageView.setImageDrawable(null);
			}
		} catch (Exception e) {
            Log.w("UI", e);
        }
	}

	/**
	 * Starts the main activity with the login extra and also posts notification 18 carrying the
	 * same intent. fromOutsideActivity adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
	 * starting an activity from a non-Activity context.
	 */
	public static void startLogin(final Context activityContext, boolean blnResetOnFailed, boolean fromOutsideActivity) {

		Intent intent = new Intent(activityContext, GalmeVanMainActivity.class);

		if ( fromOutsideActivity ) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		intent.putExtra("login", true);
		intent.putExtra("reset_on_fail", blnResetOnFailed);
		activityContext.startActivity(intent);

		Notifications.showNotification(activityContext, Notifications.getNotification(activityContext, R.string.click_to_login, intent), 18);
	}

	private static boolean isPortrait(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// A square display counts as landscape, because width must be strictly less than height.
		return size.x < size.y;
	}


	public static void openPhone(Context context, String address) {
		try {
			Intent intent = new Intent(context, GalmeVanMainActivity.class);

			intent.putExtra("phone", true);

			// A null or empty address leaves out the address extra.
			if ( address != null && address.length() > 0 ) {
				intent.putExtra("address", address);
			}

			context.startActivity(intent);

		} catch (Exception e) {
			Log.e("UI", "Error sending intent to open phone", e);
		}
	}

	public static void updateMenu(Context context, int color, int drawableResource) {
		Intent intent = new Intent(context, GalmeVanMainActivity.class);
		// The fab extra, together with color and image, tells the main activity to restyle its
		// menu; resetMenu sends fab with reset instead.
		intent.putExtra("fab", true);
		intent.putExtra("color", color);
		intent.putExtra("image", drawableResource);
		context.startActivity(intent);
	}

	public static void resetMenu(final Context context) {
		Intent intent = new Intent(context, GalmeVanMainActivity.class);
		intent.putExtra("fab", true);
		intent.putExtra("reset", true);
		context.startActivity(intent);
	}

	/**
	 * The server's error text of a failed answer; without one, whether the network is missing or
	 * the error is unknown.
	 */
	public static String getErrorMessage(final Context context, final JSONObject result) {
		if (result != null && result.has("error")) {
			return result.optString("error");
		}
		// With no error key, or a null result, the message becomes unknown_error when a network is
		// available and no_internet when it is not.
		return context.getString(Utils.isNetworkAvailable(context) ? R.string.unknown_error : R.string.no_internet);
	}
}
