/*
 * An editable text field that shows a clear icon in the right compound drawable slot while it
 * holds text. A touch listener watches for a finger lift over that icon and empties the field. A
 * text watcher shows or hides the icon after every change, so the icon's visibility follows the
 * text.
 */
package se.bratato.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.efritin.R;

public class ClearableEditText extends BetterEditText {

    /**
     * Kept apart from the drawable slot so it can be put back after it has been removed.
     */
    private Drawable clearIcon;
    private OnClickListener clearClickListener;

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setupClearIcon();
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupClearIcon();
    }

    public ClearableEditText(final Context context) {
        super(context);
        setupClearIcon();
    }

    public void setOnClearClickListener(final OnClickListener clickListener) {
        clearClickListener = clickListener;
    }

    private void setupClearIcon() {
        final Drawable[] drawables = getCompoundDrawables();
        // A right drawable from the layout is reused as the icon; otherwise the default icon
        // resource is used.
        if (drawables != null && drawables[2] != null) {
            clearIcon = drawables[2];
        } else {
            clearIcon = getResources().getDrawable(R.drawable.icon_clear);
        }

        // setCompoundDrawables draws with the drawable's own bounds, so they must be set to the
        // intrinsic size first.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                ClearableEditText text = ClearableEditText.this;
                final Drawable[] drawables = text.getCompoundDrawables();

                // Acts only on a lift while the icon is shown; other actions fall through to
                // normal editing.
                if (drawables[2] == null || event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // The hit area is the icon-wide strip just inside the right padding: with width
                // 400, right padding 16 and a 24 px icon, x must be greater than 360.
                if (event.getX() > text.getWidth() - text.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    text.getText().clear();
                    hideClearIcon();
                    // True is returned only when a listener handled the click; otherwise false
                    // lets the field handle the lift as usual.
                    if (clearClickListener != null) {
                        clearClickListener.onClick(v);
                        return true;
                    }
                }

                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                updateClearIcon();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    private void updateClearIcon() {
        if (getText().toString().isEmpty()) {
            hideClearIcon();
        } else {
            showClearIcon();
        }
    }

    private void showClearIcon() {
        // Both show and hide keep the other three drawables and replace only the right slot.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);
    }

    private void hideClearIcon() {
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
    }
}
