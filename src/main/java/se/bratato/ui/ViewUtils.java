/*
 * Static helpers for Android views: unique view ids, one-shot layout callbacks, positions relative
 * to an ancestor or the screen, scrolling a ScrollView to a child, bulk visibility and enabled
 * changes, backgrounds and tints, and height animations. The scroll helpers depend on
 * getTopRelativeTo, which sums layout tops up the parent chain. Each height animation drives a
 * ValueAnimator that writes the view's layout height on every frame and posts any end action to a
 * Handler once the animation ends.
 */
package se.bratato.ui;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

import com.efritin.R;

import java.util.concurrent.atomic.AtomicInteger;

import se.bratato.BratatoApplication;

public class ViewUtils {

    /**
     * Next id to hand out, starting at 1 and shared across threads through compare-and-set.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator(1.2f);

    /**
     * Returns the current counter and advances it, retrying the compare-and-set if another thread
     * changed the counter in between. Ids stay within 1 to 0xffffff: when the counter holds
     * 0xffffff, that value is returned and the counter wraps to 1, so 0 is never returned.
     */
    public static int generateViewId() {
        int result;
        int newValue;
        do {
            result = idCounter.get();
            newValue = result + 1;
            if (newValue > 0xffffff) {
                newValue = 1;
            }
        } while (!idCounter.compareAndSet(result, newValue));
        return result;
    }

    /**
     * Platforms below API 16 only have the older name removeGlobalOnLayoutListener for the same
     * removal.
     */
    @TargetApi(16)
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Runs callback once, on the next global layout of the view's tree. The listener removes
     * itself before calling back, so later passes do not repeat the call; a null view registers
     * nothing.
     */
    public static <T extends View> void whenLaidOut(final T view, final ViewCallback<T> callback) {
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    removeLayoutListener(view, this);
                    callback.onLaidOut(view);
                }
            });
        }
    }

    /**
     * Gives view's top in ownerView's coordinates. getTop ignores scroll offsets, so inside a
     * ScrollView the result is a position in the scrolled content that scrollTo can use directly.
     */
    public static int getTopRelativeTo(ViewGroup ownerView, View view) {
        return accumulateTop(ownerView, view, view.getTop());
    }

    /**
     * Stops when the parent is stopAt or null, without adding stopAt's own top. Example: a child
     * at top 10 in a layout at top 40 directly inside stopAt gives 10 + 40 = 50.
     */
    private static int accumulateTop(ViewGroup stopAt, View view, int accumulator) {
        ViewGroup parent = (ViewGroup) view.getParent();
        return (stopAt != parent && parent != null)
                ? accumulateTop(stopAt, parent, parent.getTop() + accumulator)
                : accumulator;
    }

    /**
     * Measures only after a 300 ms delay, then smooth-scrolls so child's top sits padding pixels
     * below the visible top and focuses child. Example: child top 500 and padding 20 scroll to y
     * 480.
     */
    public static void scrollToChildDelayed(final ScrollView scrollView, final View child, final int padding) {
        child.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, getTopRelativeTo(scrollView, child) - padding);
                child.requestFocus();
            }
        }, 300);
    }

    /**
     * Same target without animation or focus; posting runs the measurement after work already
     * queued on the child's thread.
     */
    public static void scrollToChild(final ScrollView scrollView, final View child, final int padding) {
        child.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, getTopRelativeTo(scrollView, child) - padding);
            }
        });
    }

    public static void setVisibility(int visibility, View ... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Every id must match a view under rootView, since the findViewById result is used without a
     * null check.
     */
    public static void setVisibilityForIds(int visibility, View rootView, int ... viewIds) {
        for (int id : viewIds) {
            rootView.findViewById(id).setVisibility(visibility);
        }
    }

    public static boolean setVisible(View view, boolean visible) {
        return setVisible(view, visible, View.GONE);
    }

    /**
     * Applies VISIBLE when visible is true, otherwise the given visibility (GONE via the
     * two-argument form). Returns true only for a non-null view that ends up VISIBLE; a null view
     * is untouched and gives false.
     */
    public static boolean setVisible(View view, boolean visible, int visibility) {
        boolean result = false;
        if (view != null) {
            visibility = visible ? View.VISIBLE : visibility;
            view.setVisibility(visibility);
            result = visibility == View.VISIBLE;
        }

        return result;
    }

    /**
     * Null for a null view or when getLocationOnScreen throws. Example: location (100, 200) with
     * size 50 x 30 gives left 100, top 200, right 150, bottom 230.
     */
    public static Rect getScreenRect(View view) {
        Rect result = null;

        int[] location = new int[2];
        if (view != null) {
            try {
                view.getLocationOnScreen(location);
            } catch (final NullPointerException e) {
                // Location unavailable; report no rect
                return result;
            }

            result = new Rect();

            result.left = location[0];
            result.top = location[1];
            result.right = result.left + view.getWidth();
            result.bottom = result.top + view.getHeight();
        }

        return result;
    }

    /**
     * Edge kept in place by animateHeightAligned: TOP scrolls nothing, BOTTOM and MIDDLE scroll
     * the content each frame.
     */
    public enum ViewAlignment {
        TOP, BOTTOM, MIDDLE
    }

    public static void animateHeight(final View view, final int to, int duration, Interpolator interpolator, final Runnable endAction) {
        animateHeight(view, view.getHeight(), to, duration, interpolator, endAction);
    }

    public static void animateHeight(final View view, int from, int to, int duration, Interpolator interpolator, final Runnable endAction) {
        animateHeightAligned(view, from, to, duration, interpolator, ViewAlignment.TOP, endAction);
    }

    /**
     * Writes each animated value into the layout params and requests layout, so the view must
     * already have layout params. A non-null endAction is posted to a new Handler after the end
     * callback.
     */
    public static void animateHeightAligned(final View view, final int from, final int to, int duration, Interpolator interpolator, final ViewAlignment alignment, final Runnable endAction) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();

                view.getLayoutParams().height = value;
                view.requestLayout();

                if (alignment == ViewAlignment.BOTTOM) {
                    // Offset is the gap between the larger endpoint and the current height.
                    // Example: collapsing 300 to 100, value 200 gives offset 100, ending at 200.
                    int yOffset = to < from ? from - value : to - value;
                    view.scrollTo(0, yOffset);
                } else if (alignment == ViewAlignment.MIDDLE) {
                    // Half the BOTTOM offset, so the middle stays put: value 200 while collapsing
                    // 300 to 100 gives 50.
                    int yOffset = to < from ? (from - value) / 2 : (to - value) / 2;
                    view.scrollTo(0, yOffset);
                }

            }
        });
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        if (endAction != null) {
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            endAction.run();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            });
        }
        animator.start();
    }

    /**
     * Shrinks the height to 0 and fades alpha from 1 to 0 with one animator; the update listener
     * reads both values back by the names given to the PropertyValuesHolders. The height stays 0
     * afterwards, but alpha returns to 1 before endAction runs.
     */
    public static void fadeOutAndCollapse(final View view, int duration, Interpolator interpolator, final Runnable endAction) {

        PropertyValuesHolder heightProperty = PropertyValuesHolder.ofInt("height", view.getHeight(), 0);
        PropertyValuesHolder alphaProperty = PropertyValuesHolder.ofFloat("alpha", 1, 0);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(heightProperty, alphaProperty);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int height = (int) valueAnimator.getAnimatedValue("height");
                float alpha = (float) valueAnimator.getAnimatedValue("alpha");

                com.nineoldandroids.view.ViewHelper.setAlpha(view, alpha);

                view.getLayoutParams().height = height;
                view.requestLayout();

            }
        });
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // This listener is always attached, even without endAction, because the alpha
                // reset must happen.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        com.nineoldandroids.view.ViewHelper.setAlpha(view, 1.0f);
                        if (endAction != null) {
                            endAction.run();
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Setting a background can replace the view's padding with the drawable's padding, so all four
     * values are saved first and restored afterwards; the view is returned for chaining.
     */
    @SuppressWarnings("deprecation")
    public static View setBackgroundKeepPadding(View view, Drawable background) {
        int paddingL = view.getPaddingLeft();
        int paddingT = view.getPaddingTop();
        int paddingR = view.getPaddingRight();
        int paddingB = view.getPaddingBottom();

        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(background);
        } else {
            view.setBackground(background);
        }

        view.setPadding(paddingL, paddingT, paddingR, paddingB);

        return view;
    }

    /**
     * Leaf views get setEnabled, while nested ViewGroups are recursed into and get only
     * setClickable; the passed group itself is not changed.
     */
    public static void setEnabledRecursive(ViewGroup view, boolean enabled) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
                child.setClickable(enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    public static void scaleUp(View view) {
        Animation scaleUp = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_up);
        scaleUp.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(scaleUp);
    }

    public static void scaleDown(View view) {
        Animation scaleDown = AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_down);
        scaleDown.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(scaleDown);
    }

    /**
     * resId names a color resource, read through the application context; SRC_ATOP tints the
     * background's opaque pixels and keeps their alpha. Without a background nothing happens.
     */
    public static void setBackgroundTint(View view, int resId) {
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.setColorFilter(BratatoApplication.appContext.getResources().getColor(resId), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public interface ViewCallback<T extends View> {
        public void onLaidOut(T view);
    }

}
