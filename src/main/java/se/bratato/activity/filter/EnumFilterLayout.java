/*
 * Inflates the enum-filter layout into itself and exposes its label and multi-select child, so
 * EnumFilterItem can fill them.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.widget.multiview.MultiView;

public class EnumFilterLayout extends RelativeLayout {
    private TextView labelView;
    private MultiView multiView;

    public EnumFilterLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with attachToRoot true makes this layout the parent, so the findViewById calls
        // below can find the children.
        LayoutInflater.from(context).inflate(R.layout.filter_enum, this, true);
        labelView = (TextView) findViewById(R.id.filter_enum_label);
        multiView = (MultiView) findViewById(R.id.filter_enum_multiview);
        multiView.setAllIfEmpty(true);
    }

    public MultiView getMultiView() {
        return multiView;
    }

    public TextView getLabel() {
        return labelView;
    }
}
