/*
 * Shows a dialog with a table of rates and closes it when the OK view is tapped. createView
 * records a screen view and inflates the layout. It then splits three newline-separated string
 * resources (categories, standard rates and member rates) line by line. Finally it adds one
 * BuyNowRates row per category, pairing the three lists by index.
 */
package se.bratato.activity.postedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import se.bratato.fragment.base.BaseDialogFragment;

public class BuyNowPostAdDialog extends BaseDialogFragment {
    
    public static BuyNowPostAdDialog newInstance() {
        BuyNowPostAdDialog fragment = new BuyNowPostAdDialog();
        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenTracker.trackScreen("BuyNowPostAdDialog");

        View view = inflater.inflate(R.layout.dialog_buy_now_post_ad, container, true);
        
        // Rows are built by line position: line i of each of the three strings forms row i. The
        // standard and member strings therefore need at least as many lines as the categories
        // string, because the loop below indexes them by the categories' positions.
        String[] categories = getString(R.string.buy_now_rates_temporary_categories).split("\n");
        String[] standard = getString(R.string.buy_now_rates_temporary_standards).split("\n");
        String[] member = getString(R.string.buy_now_rates_temporary_members).split("\n");

        // Fill rates table from categories.
        BuyNowRates buyNowRates = ((BuyNowRates) view.findViewById(R.id.dialog_buy_now_post_ad_rates));
        // Rows are appended after the header that BuyNowRates inflates itself, in the order the
        // categories appear in the resource.
        for (int i = 0; i < categories.length; ++i) {
            buyNowRates.addRow(categories[i], standard[i], member[i]);
        }
        
        // The OK view only dismisses the dialog; nothing is handed back to the caller.
        view.findViewById(R.id.dialog_buy_now_post_ad_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        
        return view;
    }

}
