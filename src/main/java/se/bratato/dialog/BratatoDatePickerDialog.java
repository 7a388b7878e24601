package se.bratato.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.ui.DateUtils;

/**
 * Shows a date picker dialog whose title follows the selected date, and reports the chosen date to
 * a listener when Set is tapped. The date and the optional bounds are read once in createView, so
 * setDate, setMinDate and setMaxDate must be called before the view is created. Cancel and Set
 * both dismiss the dialog.
 */
public class BratatoDatePickerDialog extends BaseDialogWindowFragment {

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    private int day;
    private int month;
    private int year;
    /**
     * -1 means no bound; any other value is passed to DatePicker as epoch milliseconds.
     */
    private long minDate = -1;
    private long maxDate = -1;

    private DatePicker datePicker;
    private OnDateSetListener listener;
    private TextView titleView;

    public static BratatoDatePickerDialog newInstance() {
        return new BratatoDatePickerDialog();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("BrataToDatePickerDialog");
        final View view = inflater.inflate(R.layout.dialog_bratato_date_picker, container, false);
        datePicker = (DatePicker) view.findViewById(R.id.dialog_date_picker);

        // Window features must be requested before content is added to the window, which is why
        // this runs while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        titleView = (TextView) view.findViewById(R.id.dialog_date_picker_title);
        // Stored and picker months are zero-based, while the dd/MM/yyyy input is one-based, hence
        // month+1, e.g. month 0 becomes 1 in the string.
        titleView.setText(DateUtils.reformatDate("dd/MM/yyyy", "EEE, d MMM, yyyy", day+"/"+(month+1)+"/"+year));

        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                titleView.setText(DateUtils.reformatDate("dd/MM/yyyy", "EEE, d MMM, yyyy", day+"/"+(month+1)+"/"+year));
            }
        });

        if (minDate != -1) {
            datePicker.setMinDate(minDate);
        }

        if (maxDate != -1) {
            datePicker.setMaxDate(maxDate);
        }

        view.findViewById(R.id.dialog_date_picker_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener gets the picker's zero-based month. The dialog closes whether or
                // not a listener is set.
                if (listener != null) {
                    listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                dismiss();
            }
        });

        view.findViewById(R.id.dialog_date_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }
    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }
}
