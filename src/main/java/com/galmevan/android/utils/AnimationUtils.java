/*
 * Starts activities with a scale-up or shared-element transition when the platform allows, and
 * runs view animations built from alpha, scale, rotate and resource-loaded slide animations. Each
 * apply method logs and returns null for a null view; otherwise it builds the animation, starts it
 * on the view at once and returns it, so the caller can attach listeners or cancel it. The static
 * ENABLED flag is shared by all callers. When it is false, every apply method except
 * applyRotateAnimation still runs its animation, but with zero duration, so end listeners and fill
 * settings still take effect.
 */
package com.galmevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.galmevan.android.R;

public class AnimationUtils {

    // utility class for applying animations

    public static boolean ENABLED = true;

    public static void openActivityFromView(Context context, View fromView, Intent intent) {
        // Below Jelly Bean, or with no source view, there is no options bundle, so the activity
        // starts with the default transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fromView != null) {
            // The scale-up starts from a rectangle at the view's own origin that covers its full
            // current width and height, so the new activity appears to grow out of the view. A
            // view that has not been laid out yet has size 0.
            ActivityOptionsCompat options = ActivityOptionsCompat
                .makeScaleUpAnimation(fromView, 0, 0, fromView.getWidth(), fromView.getHeight());
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Shared-element variant: for the transition to pair the views, transitionName must match the
     * name given to the matching view in the started activity.
     */
    public static void openActivityFromView(Activity activity, View fromView, String transitionName, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && fromView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, fromView, transitionName);
            activity.startActivity(intent, options.toBundle());
        } else {
            // Falls back to the Context overload, which checks the same condition again; since it
            // already failed here, that call ends in a plain startActivity.
            openActivityFromView(activity, fromView, intent);
        }
    }

    public static Animation applyFadeInAnimation(final View view) {
        // Default duration of 300 ms. fillAfter is passed as null, so the animation keeps its
        // default fill behaviour.
        return applyFadeInAnimation(view, 300);
    }

    public static Animation applyFadeInAnimation(final View view, int animDuration) {
        return applyFadeInAnimation(view, animDuration, null);
    }

    public static Animation applyFadeOutAnimation(final View view) {
        // Default of 300 ms without hiding the view. Since fillAfter is not set, the view is drawn
        // at full opacity again once the fade ends; callers that want it gone pass setGoneOnFinish
        // true.
        return applyFadeOutAnimation(view, 300);
    }

    public static Animation applyFadeOutAnimation(final View view, int animDuration) {
        return applyFadeOutAnimation(view, animDuration, false);
    }

    /**
     * A Boolean is used so that null means the animation's fill setting is left untouched, while
     * true keeps the fully opaque end state applied.
     */
    public static Animation applyFadeInAnimation(final View view, int animDuration, Boolean fillAfter) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        // The view is made visible before starting, because a GONE or INVISIBLE view would not
        // draw the fade.
        view.setVisibility(View.VISIBLE);

        final Animation anim = new AlphaAnimation(0.0f, 1.0f);
        if (fillAfter != null) {
            anim.setFillAfter(fillAfter);
        }
        anim.setDuration(animDuration);
        view.startAnimation(anim);

        return anim;
    }

    public static Animation applyFadeOutAnimation(final View view, int animDuration, boolean setGoneOnFinish) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        final Animation anim = new AlphaAnimation(1.0f, 0.0f);
        // The listener captures the view and sets it GONE only when the animation ends, so the
        // fade is seen first. With ENABLED off, this happens after a zero-length run.
        if (setGoneOnFinish) {
            Animation.AnimationListener listener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            };
            anim.setAnimationListener(listener);
        }
        anim.setDuration(animDuration);
        view.startAnimation(anim);

        return anim;
    }

    /**
     * Fades from the view's current alpha property to opaque while scaling from nothing to full
     * size about its centre. The scale uses half the duration: with 400 ms, the view reaches full
     * size at 200 ms and finishes fading at 400 ms.
     */
    public static Animation applyFadeInAndZoomAnimation(final View view, int animDuration, Boolean fillAfter) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        // false lets each child keep its own interpolator instead of sharing the set's
        // interpolator.
        AnimationSet animSet = new AnimationSet(false);

        view.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(view.getAlpha(), 1.0f);
        fadeIn.setDuration(animDuration);

        animSet.addAnimation(fadeIn);

        Animation zoomIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                                              Animation.RELATIVE_TO_SELF, 0.5f,
                                              Animation.RELATIVE_TO_SELF, 0.5f);
        zoomIn.setDuration(animDuration / 2);
        animSet.addAnimation(zoomIn);

        // Fill is applied to the set and to each child, so the end state holds for the combined
        // animation.
        if (fillAfter != null) {
            animSet.setFillAfter(fillAfter);
            fadeIn.setFillAfter(fillAfter);
            zoomIn.setFillAfter(fillAfter);
        }

        view.startAnimation(animSet);
        return animSet;
    }

    /**
     * Mirror of the zoom-in. The scale to zero runs in half the duration, so the view has already
     * shrunk to nothing while the fade continues.
     */
    public static Animation applyFadeOutAndZoomOutAnimation(final View view, int animDuration, boolean setGoneOnFinish) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        AnimationSet animSet = new AnimationSet(false);

        Animation fadeOut = new AlphaAnimation(view.getAlpha(), 0.0f);
        fadeOut.setDuration(animDuration);

        // The listener is attached to the fade, which runs for the full duration, so GONE is
        // applied only after the scale has also finished.
        if (setGoneOnFinish) {
            Animation.AnimationListener listener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            };
            fadeOut.setAnimationListener(listener);
        }
        animSet.addAnimation(fadeOut);

        Animation zoomOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                                              Animation.RELATIVE_TO_SELF, 0.5f,
                                              Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOut.setDuration(animDuration / 2);
        animSet.addAnimation(zoomOut);

        view.startAnimation(animSet);
        return animSet;
    }

    /**
     * Combines a linear quarter-turn from -90 to 0 degrees about the centre, a slide loaded from
     * resources and a fade to transparent, all over the same duration. Visibility is not changed
     * afterwards.
     */
    public static Animation applySlideDownFadeOutAnimation(final View view, int animDuration) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        AnimationSet animSet = new AnimationSet(false);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(animDuration);
        // The resource supplies the slide's movement, but its duration is overwritten so it stays
        // in step with the other children.
        Animation slideDown = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_down_below);
        slideDown.setDuration(animDuration);

        Animation rotate =
                new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(animDuration);
        rotate.setInterpolator(new LinearInterpolator());
        animSet.addAnimation(rotate);

        animSet.addAnimation(slideDown);

        animSet.addAnimation(fadeOut);

        view.startAnimation(animSet);
        return animSet;
    }

    /**
     * A slide from resources plus a fade in from transparent, both set to the same duration, with
     * no rotation. The view's visibility is not changed first.
     */
    public static Animation applySlideUpFadeInAnimation(final View view, int animDuration) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        AnimationSet animSet = new AnimationSet(false);

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(animDuration);
        Animation slideUp = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_up);
        slideUp.setDuration(animDuration);
        animSet.addAnimation(slideUp);
        animSet.addAnimation(fadeIn);
        view.startAnimation(animSet);
        return animSet;
    }

    /**
     * Same as the slide-up fade-in, with the linear -90 to 0 degree turn about the centre added to
     * the set first.
     */
    public static Animation applySlideUpFadeInRotateAnimation(final View view, int animDuration) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        AnimationSet animSet = new AnimationSet(false);

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(animDuration);
        Animation slideUp = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_up);
        slideUp.setDuration(animDuration);

        Animation rotate =
                new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(animDuration);
        rotate.setInterpolator(new LinearInterpolator());

        animSet.addAnimation(rotate);
        animSet.addAnimation(slideUp);
        animSet.addAnimation(fadeIn);
        view.startAnimation(animSet);
        return animSet;
    }

    /**
     * One full 360-degree turn about the centre while fading in from transparent. Unlike
     * applyFadeInAnimation, it does not make the view visible first.
     */
    public static Animation applyFadeInAndRotateAnimation(final View view, int animDuration) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        if (!ENABLED) {
            animDuration = 0;
        }

        AnimationSet animSet = new AnimationSet(false);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(animDuration);
        animSet.addAnimation(fadeIn);

        Animation rotate = new RotateAnimation(0, 360,
                                               Animation.RELATIVE_TO_SELF, 0.5f,
                                               Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(animDuration);
        animSet.addAnimation(rotate);

        view.startAnimation(animSet);
        return animSet;

    }

    /**
     * Rotates from 0 to the given degrees about the centre using the caller's duration as given,
     * without consulting ENABLED. With no fillAfter, the view is drawn unrotated again once the
     * rotation ends.
     */
    public static Animation applyRotateAnimation(final View view, float degrees, int animDuration) {

        if (view == null) {
            Log.e("AnimationUtils", "Invalid view");
            return null;
        }

        // rotate
        Animation rotate = new RotateAnimation(0, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(animDuration);

        view.startAnimation(rotate);
        return rotate;
    }

    /**
     * No-op listener, so callers override only the callbacks they need, as the fade-out methods do
     * with onAnimationEnd.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }
}
