/*
 * Dialog listing an ad's phone numbers; on devices with telephony, tapping a number records
 * analytics events and opens the dialer with that number filled in. newInstance stores the title,
 * category id, location and numbers in the arguments, the numbers as a JSON array. createView
 * restores them into fields that the row click handlers read later. On devices without telephony
 * the rows only display the numbers.
 */
package se.bratato.activity.addetail;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.bratato.BratatoApplication;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.category.CategoryManager;
import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.json.Json;

public class PhoneChooserDialog extends BaseDialogWindowFragment {

    private static final String ARG_ANALYTICS_CATEGORY = "ARG_ANALYTICS_CATEGORY";
    private static final String ARG_ANALYTICS_LOCATION = "ARG_ANALYTICS_LOCATION";
    private static final String ARG_PHONE_NUMBERS = "ARG_PHONE_NUMBERS";
    private static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Copied from the arguments in createView and read only when a row is tapped, as analytics
     * dimensions and metrics.
     */
    private int analyticsCategory;
    private int analyticsLocation;

    /**
     * Set at the end of createView; rows are bound later, during layout, so getView sees the final
     * value.
     */
    private boolean hasTelephony;

    static PhoneChooserDialog newInstance(String title, int categoryId, int location, List<String> numbers) {
        PhoneChooserDialog fragment = new PhoneChooserDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_ANALYTICS_CATEGORY, categoryId);
        arguments.putInt(ARG_ANALYTICS_LOCATION, location);
        // The list is stored as a JSON array string, and createView parses it back as String[].
        arguments.putString(ARG_PHONE_NUMBERS, Json.toJson(numbers.toArray()));
        arguments.putString(ARG_TITLE, title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("AdDetailsCall");
        final View root = inflater.inflate(R.layout.dialog_choose_phone, container, false);
        // The window's title bar is turned off, since the layout shows the title in its own
        // TextView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle arguments = getArguments();
        String title = arguments.getString(ARG_TITLE);
        String[] phoneNumbers = Json.fromJson(arguments.getString(ARG_PHONE_NUMBERS), String[].class);
        // If parsing yields null, an empty list is used instead, so the adapter simply shows no
        // rows.
        List<String> numbers = phoneNumbers != null ? Arrays.asList(phoneNumbers) : new ArrayList<String>();
        analyticsCategory = arguments.getInt(ARG_ANALYTICS_CATEGORY);
        analyticsLocation = arguments.getInt(ARG_ANALYTICS_LOCATION);

        TextView titleText = (TextView) root.findViewById(R.id.dialog_choose_phone_title);
        titleText.setText(title);

        ListView list = (ListView) root.findViewById(R.id.dialog_choose_phone_list);
        list.setAdapter(new PhoneNumberAdapter(LayoutInflater.from(getActivity()), numbers));

        // Check if the device has telephone hardware. If not
        // make list items ordinary unclickable ones.
        this.hasTelephony = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        return root;
    }

    /**
     * A non-static inner class, so row clicks can read hasTelephony, the analytics fields and
     * getDialog of the enclosing dialog.
     */
    private class PhoneNumberAdapter extends BaseAdapter {

        final LayoutInflater inflater;
        final List<String> numbers;

        @Override
        public Object getItem(int position) {
            return getNumber(position);
        }

        public PhoneNumberAdapter(LayoutInflater inflater, List<String> numbers) {
            this.inflater = inflater;
            this.numbers = numbers;
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        public String getNumber(int index) {
            return numbers.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Rows are recycled; a reused row gets new text and, with telephony, a new listener
            // bound to its current number.
            if (convertView == null) {
                textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_phone_list_item, parent, false);
            }
            else {
                textView = (TextView) convertView;
            }

            // Final so the click listener captures this row's number rather than whatever the view
            // shows later.
            final String number = numbers.get(position);
            textView.setText(number);
            if (hasTelephony) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Looked up on each tap from the stored category id; the same name goes to
                        // Google Analytics and Snowplow.
                        String category = CategoryManager.INSTANCE.getVerticalName(analyticsCategory);

                        // Google Analytics tracking.
                        GoogleAnalyticsTracker.sendTapWithLabel("AdDetailsCall", "Number", category,
                            CustomDimension.stringDimension(category), CustomDimension.intDimension(analyticsCategory),
                            CustomDimension.intMetric(analyticsLocation));

                        GoogleAnalyticsTracker.sendTap("AdDetailsCall", "Number");

                        // Snowplow tracking
                        SnowplowTracker.trackTapEvent("AdDetailsCall", "Number", category, number);

                        new AdjustTracker(BratatoApplication.instance)
                                .trackSimpleEvent(AdjustTracker.AdjustEventName.AD_DETAILS_TAP_NUMBER);

                        // ACTION_DIAL opens the dialer with the number filled in and needs no call
                        // permission; the user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                        // The dialog closes after starting the dialer, so one tap handles one
                        // number.
                        getDialog().dismiss();
                    }
                });
            }

            return textView;
        }
    }

}
