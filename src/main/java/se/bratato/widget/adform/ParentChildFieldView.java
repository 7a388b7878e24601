/*
 * Stacks two multi-view pickers, a parent and a child, separated by a fixed-height spacer, and
 * exposes their selected keys. Nothing here links the child's options to the parent's choice.
 * Callers fill both pickers and use setEnableChildView to switch the child on or off.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.efritin.R;

import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.MultiView;

public class ParentChildFieldView extends LinearLayout {

    private final BaseFieldView<MultiView> parentView;
    private final BaseFieldView<MultiView> childView;

    public ParentChildFieldView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        parentView = new MultiViewFieldView(context);
        addView(parentView);
        int h = getResources().getDimensionPixelSize(R.dimen.gap_16);
        // A one-pixel-wide, gap-high view that only adds vertical space between the two pickers.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, h);
        View barrier = new View(getContext());
        barrier.setLayoutParams(params);
        addView(barrier);
        childView = new MultiViewFieldView(context);
        addView(childView);
    }

    public BaseFieldView<MultiView> getParentMultiView() {
        return parentView;
    }

    public BaseFieldView<MultiView> getChildMultiView() {
        return childView;
    }

    public String getSelectedParent() {
        return parentView.getView().getSelectedKey();
    }

    public String getSelectedChild() {
        return childView.getView().getSelectedKey();
    }

    /**
     * Only the child picker's spinner is toggled; the parent picker keeps its state.
     */
    public void setEnableChildView(boolean enable) {
        childView.getView().setEnableSpinner(enable);
    }
}
