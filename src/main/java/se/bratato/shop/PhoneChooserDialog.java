/*
 * Dialog listing a shop's phone numbers, each of which opens the dialer with that number.
 * newInstance stores the title and numbers in the arguments bundle, createView reads them back and
 * fills a list through PhoneNumberAdapter. The telephonyAvailable flag, set in createView, decides
 * whether rows can be tapped at all.
 */
package se.bratato.shop;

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

import com.efritin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.fragment.base.BaseDialogWindowFragment;
import se.bratato.json.Json;

public class PhoneChooserDialog extends BaseDialogWindowFragment {

    /**
     * Set in createView and read by getView, so devices without telephony show the numbers but
     * tapping them does nothing.
     */
    private boolean telephonyAvailable;

    static PhoneChooserDialog newInstance(final String title, final List<String> phoneNumbers) {
        PhoneChooserDialog dialog = new PhoneChooserDialog();
        Bundle bundle = new Bundle();
        // The numbers are stored as a JSON array of strings, which createView decodes as String[].
        bundle.putString("ARG_PHONE_NUMBERS", Json.toJson(phoneNumbers.toArray()));
        bundle.putString("ARG_TITLE", title);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_choose_phone, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Both keys are read from the arguments, which are kept when the dialog is restored.
        final Bundle args = getArguments();
        final String title = args.getString("ARG_TITLE");
        final String[] phoneNumbers = Json.fromJson(args.getString("ARG_PHONE_NUMBERS"), String[].class);
        // A missing or undecodable number list gives an empty list, so the dialog shows only its
        // title.
        final List<String> phoneNumbersList = phoneNumbers != null ? Arrays.asList(phoneNumbers) : new ArrayList<String>();

        ((TextView) view.findViewById(R.id.dialog_choose_phone_title)).setText(title);
        ((ListView) view.findViewById(R.id.dialog_choose_phone_list)).setAdapter(new PhoneNumberAdapter(phoneNumbersList));

        // Safe to set after the adapter: the list creates its rows during layout, after createView
        // has returned.
        telephonyAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        return view;
    }

    private class PhoneNumberAdapter extends BaseAdapter {

        private final List<String> phoneNumbers;

        @Override
        public Object getItem(int position) {
            return getPhoneNumber(position);
        }

        public PhoneNumberAdapter(final List<String> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }

        @Override
        public int getCount() {
            return phoneNumbers.size();
        }

        public String getPhoneNumber(int position) {
            return phoneNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, since nothing here looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView numberView;

            // Rows are reused when the list passes one back, so the TextView is only inflated for
            // new rows.
            if (convertView == null) {
                numberView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_phone_list_item, parent, false);
            } else {
                numberView = (TextView) convertView;
            }

            final String phoneNumber = phoneNumbers.get(position);
            numberView.setText(phoneNumber);
            // With no telephony no listener is set, so the row cannot be tapped.
            if (telephonyAvailable) {
                numberView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsTracker.sendTap("ShopDetailCall", "Number");
                        SnowplowTracker.trackTap("ShopDetailCall", "Number");
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(callIntent);
                        // The dialog closes after the dialer starts, so returning to the app shows
                        // the shop screen again.
                        getDialog().dismiss();
                    }
                });
            }
            return numberView;
        }

    }

}
