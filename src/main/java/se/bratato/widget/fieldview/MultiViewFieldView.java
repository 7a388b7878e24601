/*
 * Field wrapper around a MultiView that hides both the title and the tooltip and feeds the label
 * text to the spinner as its hint. The MultiView shows or hides the title through setLabelShown
 * when a choice is made or cleared. Error mode is mirrored into the spinner's tint.
 */
package se.bratato.widget.fieldview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import se.bratato.ui.ViewUtils;
import se.bratato.widget.multiview.MultiView;

public class MultiViewFieldView extends BaseFieldView<MultiView> {

    /**
     * Constructors without a singleChoice flag build a single-choice MultiView.
     */
    public MultiViewFieldView(Context context) {
        super(context);
        this.initView(context, true);
    }

    public MultiViewFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, true);
    }

    public MultiViewFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context, true);
    }

    public MultiViewFieldView(Context context, boolean singleChoice) {
        super(context);
        this.initView(context, singleChoice);
    }

    public MultiViewFieldView(Context context, AttributeSet attrs, boolean singleChoice) {
        super(context, attrs);
        this.initView(context, singleChoice);
    }

    public MultiViewFieldView(Context context, AttributeSet attrs, int defStyle, boolean singleChoice) {
        super(context, attrs, defStyle);
        this.initView(context, singleChoice);
    }

    private void initView(Context context, boolean singleChoice) {
        this.setView(new MultiView(context, singleChoice));
        this.getView().setOnLabelShowListener(this);

        // hide the tooltip
        ViewUtils.setVisible(this.tooltipView, false);
    }

    /**
     * Tooltip attributes read by the base constructor also arrive here and are ignored.
     */
    @Override
    public void setTooltip(CharSequence tooltip) {
        // Do not allow tooltip
    }

    /**
     * During the base constructor innerView is still null, so the hint is applied later, when
     * setView calls setLabel again with the stored title text.
     */
    @Override
    public void setLabel(CharSequence label) {
        super.setLabel(label);

        // hide the label
        ViewUtils.setVisible(this.titleView, false, View.INVISIBLE);

        // also use the label as the spinner's hint
        if (this.innerView != null) {
            this.innerView.setHint(label);
        }
    }

    @Override
    public void setErrorMode(boolean errorMode) {
        // The base only reacts while enabled, but the spinner tint follows the flag regardless.
        super.setErrorMode(errorMode);

        if (this.innerView != null) {
            this.innerView.setErrorMode(errorMode);
        }
    }

}
