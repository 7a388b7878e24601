/*
 * Lays out a titled pair of decimal number inputs for a numeric range filter. It inflates the
 * layout once in the constructor and hands out the title and both inputs directly, so the
 * controller reads and writes their text itself.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.efritin.R;

public class NumericFilterView extends RelativeLayout {

    private TextView titleView;
    private EditText minimumInput;
    private EditText maximumInput;

    public NumericFilterView(Context context) {

        super(context);
        init(context);
    }

    private void init(Context context) {

        // attachToRoot is true, so the inflated children are added to this RelativeLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.filter_numeric, this, true);

        titleView = (TextView) view.findViewById(R.id.filter_numeric_title);

        minimumInput = (EditText) view.findViewById(R.id.filter_numeric_input_from);
        // The decimal flag lets values such as 12.5 be typed, which Double.valueOf in the
        // controller can parse.
        minimumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        maximumInput = (EditText) view.findViewById(R.id.filter_numeric_input_to);
        maximumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public EditText getMinimumView() {
        return minimumInput;
    }

    public EditText getMaximumView() {
        return maximumInput;
    }

    public TextView getLabel() {
        return titleView;
    }
}
