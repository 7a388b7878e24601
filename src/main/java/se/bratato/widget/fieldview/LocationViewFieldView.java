/*
 * Field wrapper around a LocationFieldView whose title stays hidden; the inner view decides when
 * the label appears by calling setLabelShown.
 */
package se.bratato.widget.fieldview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import se.bratato.ui.ViewUtils;
import se.bratato.widget.adform.LocationFieldView;

public class LocationViewFieldView extends BaseFieldView<LocationFieldView> {

    public LocationViewFieldView(Context context) {
        super(context);
        this.initView(context);
    }

    public LocationViewFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public LocationViewFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    private void initView(Context context) {
        this.setView(new LocationFieldView(context));
        this.getView().setOnLabelShowListener(this);
    }

    /**
     * Forwards to the inner view, replacing the title-coloring listener that setView installed;
     * calls made before setView has run are dropped.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        if (this.innerView != null) {
            this.innerView.setOnFocusChangeListener(listener);
        }
    }

    /**
     * The text is still stored in the title, but the title is hidden again right after; this runs
     * from the base constructor and from setView.
     */
    @Override
    public void setLabel(CharSequence label) {
        super.setLabel(label);
        // hide the label
        ViewUtils.setVisible(this.titleView, false, View.INVISIBLE);
    }

}
