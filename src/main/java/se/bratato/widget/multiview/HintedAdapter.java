/*
 * Wraps a SpinnerAdapter and, while a prompt is set, adds one extra row at position 0 that shows
 * the prompt, shifting every other position down by one before it reaches the delegate. The prompt
 * row reports view type -1, the prompt as its item and id 0, and ArrayAdapter inflates it; every
 * other row is the delegate's own view. Callers set the prompt through setPrompt and map a
 * selected position back with toDelegatePosition.
 */
package se.bratato.widget.multiview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.efritin.R;

class HintedAdapter extends ArrayAdapter {

    private final SpinnerAdapter delegate;
    private final Context context;
    /**
     * Null means there is no prompt row; any non-null value adds exactly one row at position 0.
     */
    private CharSequence promptText;

    HintedAdapter(final SpinnerAdapter delegate, final Context context, final int resource) {
        super(context, resource);
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (promptText != null) {
            --position;
        }
        // With a prompt, position 0 becomes -1 and marks the prompt row, while position 3 asks the
        // delegate for its position 2.
        return position == -1 ? -1 : delegate.getItemViewType(position);
    }

    @Override
    public int getCount() {
        final int count = delegate.getCount();
        return promptText != null ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        if (promptText != null) {
            --position;
        }
        return position == -1 ? promptText : delegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (promptText != null) {
            --position;
        }
        return position == -1 ? 0 : delegate.getItemId(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return buildView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return buildView(position, convertView, parent, true);
    }

    private View buildView(int position, final View convertView, final ViewGroup parent, final boolean dropDown) {
        final View result;
        if (getItemViewType(position) == -1) {
            // ArrayAdapter inflates from the resource given to the constructor, so that layout's
            // root must be a TextView; the color, text and drawables a reused view may still carry
            // are reset below.
            final TextView dropDownView = dropDown ? (TextView) super.getDropDownView(position, convertView, parent) : (TextView) super.getView(position, convertView, parent);
            result = dropDownView;
            dropDownView.setTextColor(context.getResources().getColor(R.color.primary_grey));
            dropDownView.setText(promptText);
            dropDownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The -1 tag marks the view as the prompt row.
            dropDownView.setTag(-1);
        } else {
            if (promptText != null) {
                position--;
            }
            result = dropDown ? delegate.getDropDownView(position, convertView, parent) : delegate.getView(position, convertView, parent);
        }
        return result;
    }

    void setPrompt(final CharSequence prompt) {
        promptText = prompt;
        // Notifying makes attached views re-read the count, which changes by one when the prompt
        // is added or removed.
        notifyDataSetChanged();
    }

    CharSequence getPrompt() {
        return promptText;
    }

    int toDelegatePosition(final int position) {
        // Position 1 maps to delegate position 0; position 0, the prompt row, maps to -1.
        return promptText != null ? position - 1 : position;
    }

}
