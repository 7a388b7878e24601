/*
 * Wraps one inner view in a vertical layout inflated from field_view, adding a title, a tooltip
 * and an error line around it. setView places the inner view at child index 1 and hooks its focus
 * changes so the title takes the primary color while focused and grey otherwise. setErrorMode and
 * setEnabled recolor the same title, so the last of these calls decides its color. Inner views
 * that manage their own label call back through setLabelShown to fade the title in or out.
 * Subclasses override setLabel and setTooltip, which also run during construction.
 */
package se.bratato.widget.fieldview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import se.bratato.ui.ViewUtils;

/**
 * Container view that provide a way to add a title and an error message to a view.
 */
public class BaseFieldView<T extends View> extends LinearLayout implements LabelShowListener {

    private TextView errorView;
    protected TextView titleView;
    protected TextView tooltipView;
    private View disabledSpacer;
    protected T innerView;

    private boolean errorShown;
    private int primaryColor;
    private int greyColor;
    private int dangerColor;
    private int disabledColor;

    public BaseFieldView(Context context) {
        this(context, null);
    }

    public BaseFieldView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Resource colors are resolved once here and never re-read, so a later configuration
        // change does not update them.
        primaryColor = context.getResources().getColor(R.color.primary_green);
        greyColor = context.getResources().getColor(R.color.primary_grey);
        dangerColor = context.getResources().getColor(R.color.danger_danger);
        disabledColor = context.getResources().getColor(R.color.olive_soap);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the layout's children directly to this LinearLayout, so the
        // title, error, tooltip and spacer are its own children and the inner view can be inserted
        // among them by index.
        inflater.inflate(R.layout.field_view, this, true);

        setOrientation(VERTICAL);
        titleView = (TextView) findViewById(R.id.field_view_title);
        errorView = (TextView) findViewById(R.id.field_view_error);
        tooltipView = (TextView) findViewById(R.id.field_view_tooltip);
        disabledSpacer = findViewById(R.id.field_view_disabled_spacer);

        // With no attributes (the one-argument constructor), label and tooltip stay as the layout
        // defines them and setEnabled is not called here.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.FieldView);
            String label = attributes.getString(R.styleable.FieldView_label);
            String tooltip = attributes.getString(R.styleable.FieldView_tooltip);
            // fieldEnabled defaults to true when the attribute is absent.
            boolean enabled = attributes.getBoolean(R.styleable.FieldView_fieldEnabled, true);
            attributes.recycle();

            // setLabel and setTooltip are overridable, so a subclass version runs here, inside the
            // superclass constructor and before the subclass constructor body.
            if (label != null) {
                setLabel(label);
            }
            if (tooltip != null) {
                setTooltip(tooltip);
            }
            setEnabled(enabled);
        }
    }

    /**
     * Null or empty text hides the title with GONE so it takes no space; any other text makes it
     * visible.
     */
    public void setLabel(CharSequence label) {
        this.titleView.setText(label);
        this.titleView.setVisibility(StringUtils.isNotEmpty(label) ? View.VISIBLE : View.GONE);
    }

    public void setTooltip(CharSequence tooltip) {
        tooltipView.setText(tooltip);
        tooltipView.setVisibility(StringUtils.isNotEmpty(tooltip) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only sets the text; setErrorMode decides whether the error line is visible.
     */
    public void setErrorMessage(CharSequence errorLabel) {
        this.errorView.setText(errorLabel);
    }

    /**
     * Does nothing while disabled. When enabled it resets the title to the primary color if the
     * inner view reports focus, otherwise to grey.
     */
    public void setErrorMode(boolean errorMode) {
        if (isEnabled()) {
            this.errorShown = errorMode;
            if (errorMode) {
                this.errorView.setVisibility(View.VISIBLE);
            } else {
                this.errorView.setVisibility(View.GONE);
            }
            titleView.setTextColor(innerView != null && innerView.hasFocus() ? primaryColor : greyColor);
        }
    }

    /**
     * Expects the previous inner view to still be at child index 1, right after the first inflated
     * child. Any focus listener already on the new view is replaced. setLabel is re-applied last
     * so a subclass override runs once the inner view exists; during construction innerView was
     * still null when the label was first set.
     */
    public void setView(T innerView) {
        if (this.innerView != null) {
            removeViewAt(1);
        }
        this.innerView = innerView;
        this.innerView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                titleView.setTextColor(hasFocus ? primaryColor : greyColor);
            }
        });
        this.addView(this.innerView, 1);
        setLabel(titleView.getText());
    }

    public T getView() {
        return innerView;
    }

    /**
     * Reads the title text even while the title is hidden, and lowercases with the default locale.
     */
    public String getLowerCaseLabel() {
        return titleView.getText().toString().toLowerCase();
    }

    /**
     * The parent's enabled flag is set first. Disabled gives the disabled title color and a
     * visible spacer; enabled gives a grey title and a GONE spacer.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            titleView.setTextColor(greyColor);
            disabledSpacer.setVisibility(GONE);
        } else {
            titleView.setTextColor(disabledColor);
            disabledSpacer.setVisibility(VISIBLE);
        }
    }

    /**
     * One instance shared by all fields for the title fade.
     */
    static final Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    /**
     * Showing clears the animator listener so a hide callback from an earlier fade-out cannot make
     * the title INVISIBLE again after it appears; without animation it also cancels any running
     * fade and forces full opacity. Hiding passes INVISIBLE rather than GONE, so the title keeps
     * its space and the layout does not shift.
     */
    @Override public void setLabelShown(boolean shown, boolean animate) {
        if (shown) {
            ViewUtils.setVisible(titleView, true);
            if (animate) {
                ViewCompat.setAlpha(titleView, 0f);
                ViewCompat.animate(titleView)
                    .alpha(1f).setDuration(500L).setInterpolator(interpolator).setListener((ViewPropertyAnimatorListener) null).start();
            } else {
                ViewCompat.animate(titleView).setListener((ViewPropertyAnimatorListener) null).cancel();
                ViewCompat.setAlpha(titleView, 1f);
            }
        } else {
            if (animate) {
                ViewCompat.animate(titleView)
                        .alpha(0f).setDuration(500L).setInterpolator(interpolator).setListener(new ViewPropertyAnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(View view) {
                                titleView.setVisibility(View.INVISIBLE);
                                ViewUtils.setVisible(titleView, false, View.INVISIBLE);
                            }
                        }).start();
            } else {
                ViewUtils.setVisible(titleView, false, View.INVISIBLE);
            }
        }
    }

}
