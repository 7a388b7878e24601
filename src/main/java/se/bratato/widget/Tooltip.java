/*
 * Shows a caller-supplied view inside a full-screen transparent Dialog, with a triangular pointer
 * at a point next to an anchor view. anchorTo records the anchor's screen bounds and works out the
 * pointer tip from the current position. On every global layout, positionTooltip places the
 * pointer and content and keeps the content on screen. The setters return this for chaining;
 * setView must come before show, and anchorTo before setClickListener. A touch on the overlay
 * dismisses the tooltip, after any alpha animations added with animate. When that touch falls
 * inside the anchor bounds, ClickListener also fires.
 */
package se.bratato.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a view in a transparent dialog, with a pointer towards an anchor view.
 */
public class Tooltip {

    private Dialog dialog;

    // 0: above the anchor, 1: below, 2: to the left, 3: to the right
    private int position;

    /**
     * Anchor view bounds in screen pixels, taken in anchorTo and used by outsideTouchListener for
     * hit-testing raw touch coordinates.
     */
    private int top, right, left, bottom;

    /**
     * Offsets from anchorTo, kept so setPosition can work out the pointer point again for a new
     * side.
     */
    private int anchorDHorizontal, anchorDVertical;

    private int color;

    private boolean dismissOnOutsideTouch;

    /**
     * Set by outsideTouchListener: true only when the last touch landed inside the anchor bounds.
     * contentClickListener reads it afterwards.
     */
    private boolean outsideClicked;

    /**
     * Both start at the gap_16 dimension and become the content's left and right layout margins.
     */
    private int marginStart, marginEnd;

    private View tooltipView;

    private LinearLayout content;

    private RelativeLayout outsideBackground;

    private ImageView pointer;

    /**
     * Pointer tip in screen coordinates; it stays {0, 0} until anchorTo runs.
     */
    private int[] anchorLocation;

    private View anchorView;

    private DismissListener dismissListener;

    private ShowListener showListener;

    private ClickListener clickListener;

    private Context context;

    /**
     * The sets are reused, and the lists collect animators to play together on show and on
     * dismiss.
     */
    private AnimatorSet showAnimator;

    private AnimatorSet hideAnimator;

    private List<Animator> showAnimators;

    private List<Animator> hideAnimators;

    public Tooltip(Context context) {
        init(context);
    }

    /**
     * Context must be an Activity for the inflater cast.
     */
    private void init(Context context) {
        this.context = context;
        View layout = ((Activity) context).getLayoutInflater().inflate(
                R.layout.tooltip_container_layout, null);

        // Positioning waits for layout, because positionTooltip needs the measured widths and
        // heights; it runs again after every layout pass.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        positionTooltip(anchorLocation);
                    }
                });

        outsideBackground = (RelativeLayout) layout
                .findViewById(R.id.tooltip_outside_background);

        // Field initializers run before the constructor body, so outsideTouchListener is already
        // assigned here.
        setDismissOnOutsideTouch(true);

        pointer = (ImageView) layout.findViewById(R.id.tooltip_pointer);
        content = (LinearLayout) layout.findViewById(R.id.tooltip_content);

        dialog = new Dialog(context, R.style.AppTheme_Transparent);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (showListener != null) {
                    showListener.onShow();
                }
            }
        });

        showAnimator = new AnimatorSet();
        hideAnimator = new AnimatorSet();
        showAnimators = new ArrayList<Animator>();
        hideAnimators = new ArrayList<Animator>();

        marginStart = context.getResources().getDimensionPixelOffset(R.dimen.gap_16);
        marginEnd = context.getResources().getDimensionPixelOffset(R.dimen.gap_16);

        // Runs after the views are bound, since setPosition, setColor and the layout setters all
        // touch pointer and content.
        applyDefaults();
    }

    private void applyDefaults() {
        // setPosition(1) here calls setColor with a color of 0 before the following setColor
        // applies secondary_dark.
        setAnchorLocation(new int[] { 0, 0 }).setPosition(1)
                .setDismissOnOutsideTouch(true)
                .setBackgroundColor(context.getResources().getColor(R.color.transparent))
                .setColor(context.getResources().getColor(R.color.secondary_dark))
                .setFullWidth(false).setMargins(marginStart, marginEnd);
    }

    /**
     * A null view is ignored, keeping any view set earlier.
     */
    public Tooltip setView(View view) {
        if (view != null) {
            this.tooltipView = view;
        }
        return this;
    }

    private Tooltip setAnchorLocation(int[] location) {
        this.anchorLocation = location;
        return this;
    }

    /**
     * Example for position 1: an anchor at (100, 200) sized 300x60, with offsets 0 and 10, gives a
     * tip at (100+150, 200+60+10) = (250, 270). An offset of zero or less on the centred axis
     * falls back to the anchor's midpoint.
     */
    public Tooltip anchorTo(View t, int dHorizontal, int dVertical) {
        if (t != null) {
            anchorView = t;
            anchorDHorizontal = dHorizontal;
            anchorDVertical = dVertical;
            int[] location = new int[2];
            t.getLocationOnScreen(location);

            left = location[0];
            right = left + t.getWidth();
            top = location[1];
            bottom = top + t.getHeight();

            switch (position) {
                case 0:
                    location[0] += dHorizontal > 0 ? dHorizontal : t.getWidth() / 2;
                    location[1] -= dVertical;
                    break;
                case 1:
                    location[0] += dHorizontal > 0 ? dHorizontal : t.getWidth() / 2;
                    location[1] += t.getHeight() + dVertical;
                    break;
                case 2:
                    location[0] -= dHorizontal;
                    location[1] += dVertical > 0 ? dVertical : t.getHeight() / 2;
                    break;
                case 3:
                    location[0] += t.getWidth() + dHorizontal;
                    location[1] += dVertical > 0 ? dVertical : t.getHeight() / 2;
                    break;
            }
            setAnchorLocation(location);
        }
        return this;
    }

    /**
     * Values outside 0 to 3 fall back to 1. Each side loads its own triangle drawable, so the
     * anchor point is computed again and the colour reapplied to the new drawable.
     */
    public Tooltip setPosition(int position) {
        if (position == 1 || position == 0
                || position == 2 || position == 3) {
            this.position = position;
        } else {
            this.position = 1;
        }

        switch (this.position) {
            case 0:
                pointer.setBackgroundResource(R.drawable.triangle_top_base);
                break;
            case 1:
                pointer.setBackgroundResource(R.drawable.triangle_bottom_base);
                break;
            case 2:
                pointer.setBackgroundResource(R.drawable.triangle_left_base);
                break;
            case 3:
                pointer.setBackgroundResource(R.drawable.triangle_right_base);
                break;
        }
        content.setBackgroundResource(R.drawable.background_round_corner_dark);

        if (anchorView != null) {
            anchorTo(anchorView, anchorDHorizontal, anchorDVertical);
        }
        setColor(color);

        return this;
    }

    public Tooltip setFullWidth(boolean isFullWidth) {
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        layoutParams.width = isFullWidth ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        content.setLayoutParams(layoutParams);

        return this;
    }

    /**
     * Also sets the top and bottom margins to 0, which the vertical clamping in positionTooltip
     * then reads. The content's layout params must be RelativeLayout.LayoutParams.
     */
    public Tooltip setMargins(int startMargin, int endMargin) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) content.getLayoutParams();
        params.setMargins(startMargin, 0, endMargin, 0);
        content.setLayoutParams(params);

        return this;
    }

    public Tooltip setDismissOnOutsideTouch(boolean dismiss) {
        dismissOnOutsideTouch = dismiss;
        if (dismissOnOutsideTouch) {
            outsideBackground.setOnTouchListener(outsideTouchListener);
        } else {
            outsideBackground.setOnTouchListener(null);
        }

        return this;
    }

    public Tooltip setBackgroundColor(int color) {
        outsideBackground.setBackgroundColor(color);

        return this;
    }

    /**
     * The pointer background must be a LayerDrawable whose shape_id layer is a RotateDrawable
     * wrapping a GradientDrawable; otherwise the casts throw. mutate keeps the colour change from
     * reaching other users of the same drawable.
     */
    public Tooltip setColor(int color) {
        this.color = color;

        GradientDrawable drawable =
                (GradientDrawable) ((RotateDrawable) ((LayerDrawable) pointer.getBackground().mutate())
                        .findDrawableByLayerId(R.id.shape_id)).getDrawable();
        if (drawable != null) {
            drawable.setColor(color);
        }

        GradientDrawable gd = (GradientDrawable) content.getBackground();
        if (gd != null) {
            gd.mutate();
            gd.setColor(color);
        }

        return this;
    }

    /**
     * Removing the old child first stops repeated show calls from stacking views. Once dialog is
     * null, this does nothing.
     */
    public Tooltip show() {
        if (dialog != null) {
            if (tooltipView == null) {
                throw new RuntimeException("Tooltip view is null");
            }

            if (content.getChildCount() > 0) {
                content.removeAllViews();
            }

            content.addView(tooltipView);

            dialog.show();
            playShowAnimations();
        }

        return this;
    }

    /**
     * values are alpha keyframes on the tooltip_parent_animate view, and the animator joins the
     * hide list. For example, animate(200, 1f, 0f) fades the tooltip out over 200 ms before it is
     * dismissed.
     */
    public Tooltip animate(int duration, float... values) {
        return addAnimator(false, duration, values);
    }

    private Tooltip addAnimator(boolean enable, int duration, float... values) {
        ObjectAnimator alphaAnim =
                ObjectAnimator
                        .ofFloat(outsideBackground.findViewById(R.id.tooltip_parent_animate),
                                "alpha", values).setDuration(duration);

        if (enable) {
            showAnimators.add(alphaAnim);
        } else {
            hideAnimators.add(alphaAnim);
        }

        return this;
    }

    private void playShowAnimations() {
        if (showAnimator != null && showAnimators != null && showAnimators.size() > 0) {
            showAnimator.playTogether(showAnimators);
            showAnimator.start();
        }
    }

    /**
     * Ignores touches while a hide animation runs. With hide animators, dismissal waits for the
     * end of the animation; with none, it dismisses at once.
     */
    private void dismissWithAnimation() {
        if (!hideAnimator.isRunning()) {
            if (hideAnimator != null && hideAnimators != null && hideAnimators.size() > 0) {
                hideAnimator.playTogether(hideAnimators);
                hideAnimator.start();

                hideAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (context != null && context instanceof Activity) {
                            // isDestroyed exists only from API 17, so older versions try the
                            // dismiss and swallow any exception instead, then drop the dialog.
                            if (Build.VERSION.SDK_INT >= 17) {
                                if (!((Activity) context).isDestroyed()) {
                                    dialog.dismiss();
                                }
                            } else {
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {

                                } finally {
                                    dialog = null;
                                }
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * Tip coordinates come from getLocationOnScreen, so the status bar height is subtracted to
     * turn the screen y into a view y. The pointer is centred on the tip, and the content sits
     * past it on the chosen side.
     */
    private void positionTooltip(int[] location) {
        float statusBarHeight = getStatusBarHeight();

        pointer.setX(location[0] - pointer.getWidth() / 2);
        pointer.setY(location[1] - pointer.getHeight() / 2 - statusBarHeight);
        switch (position) {
            case 0:
                content.setY(location[1] - content.getHeight() - statusBarHeight
                        - pointer.getHeight() / 2);
                break;
            case 1:
                content.setY(location[1] - pointer.getHeight() / 2 - statusBarHeight
                        + pointer.getHeight());
                break;
            case 2:
                content.setX(location[0] - content.getWidth() - pointer.getWidth() / 2);
                break;
            case 3:
                content.setX(location[0] + pointer.getWidth() / 2);
                break;
        }

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) content.getLayoutParams();

        // keep the content centered on the pointer while it fits on screen, else pin it to an edge
        switch (position) {
            case 0:
            case 1: {
                // Example: screen 1080 px, pointer centre 100, 48 px margins, content 400 wide.
                // spaceFromRightWithMargin is 1080-980-48 = 52 and spaceFromLeftWithMargin is
                // 980-48 = 932. Since 200 > 52, the content is pinned, and 52 <= 932 pins it at x
                // = 48.
                int contentCenter = (int) (pointer.getX() + pointer.getWidth() / 2);
                int contentWidth = content.getWidth();

                int spaceFromRight = getScreenWidth() - contentCenter;
                int spaceFromRightWithMargin =
                        getScreenWidth() - spaceFromRight - params.leftMargin;
                int spaceFromLeftWithMargin = spaceFromRight - params.rightMargin;
                int contentX;
                if (contentWidth / 2 > spaceFromRightWithMargin
                        || contentWidth / 2 > spaceFromLeftWithMargin) {
                    if (spaceFromRightWithMargin <= spaceFromLeftWithMargin) {
                        contentX = params.leftMargin;
                    } else {
                        contentX = getScreenWidth() - (params.rightMargin + contentWidth);
                    }
                } else {
                    contentX = contentCenter - contentWidth / 2;
                }
                content.setX(contentX);
                break;
            }
            case 2:
            case 3: {
                int contentCenter = (int) (pointer.getY() + pointer.getHeight() / 2);
                int contentHeight = content.getHeight();

                // Same test on the vertical axis. A content half-height larger than either gap
                // pins the content: to topMargin when the upper gap is smaller, else to screen
                // height minus topMargin and the content height.
                int spaceFromBottom = getScreenHeight() - contentCenter;
                int spaceFromTop = contentCenter - params.topMargin;
                int spaceFromBottomWithMargin = spaceFromBottom - params.bottomMargin;
                int contentY;
                if (contentHeight / 2 > spaceFromTop
                        || contentHeight / 2 > spaceFromBottomWithMargin) {
                    if (spaceFromTop <= spaceFromBottomWithMargin) {
                        contentY = params.topMargin;
                    } else {
                        contentY = getScreenHeight() - (params.topMargin + contentHeight);
                    }
                } else {
                    contentY = contentCenter - contentHeight / 2;
                }
                content.setY(contentY);
                break;
            }
        }
    }

    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height without the status bar, matching the y values positionTooltip has already shifted by
     * that height.
     */
    private int getScreenHeight() {
        int statusBarHeight = getStatusBarHeight();
        return context.getResources().getDisplayMetrics().heightPixels - statusBarHeight;
    }

    /**
     * Reads the platform status_bar_height dimen, giving 0 when the resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * anchorTo must run first, since the click only fires for touches inside the anchor bounds it
     * records.
     */
    public Tooltip setClickListener(ClickListener listener) {

        if (anchorView == null) {
            throw new UnsupportedOperationException(
                    "View must not be null before setting click listener");
        }

        clickListener = listener;
        outsideBackground.setOnClickListener(contentClickListener);
        return this;
    }

    /**
     * Returns false so the touch still reaches the click listener, which then reads
     * outsideClicked. Every touch dismisses the tooltip while dismissal on outside touch is
     * enabled.
     */
    private final View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            float xPosition = motionEvent.getRawX();
            float yPosition = motionEvent.getRawY();

            outsideClicked = false;

            if (left <= xPosition && right >= xPosition) {
                if (top <= yPosition && bottom >= yPosition) {
                    outsideClicked = true;
                }
            }

            if (dismissOnOutsideTouch) {
                if (dialog != null) {
                    dismissWithAnimation();
                }
            }
            return false;
        }
    };

    /**
     * Fires clickListener only when the touch that led to this click fell inside the anchor
     * bounds.
     */
    private final View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (outsideClicked && clickListener != null) {
                clickListener.onClick();
            }
        }
    };

    public interface DismissListener {
        public void onDismiss();
    }

    public interface ShowListener {
        public void onShow();
    }

    public interface ClickListener {
        public void onClick();
    }

}
