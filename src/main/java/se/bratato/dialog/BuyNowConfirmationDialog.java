/*
 * Shows an order confirmation built from strings and numbers in the fragment's argument Bundle:
 * order id, name, phone, item and price. A link opens the phone dialer, and a cancel control
 * dismisses the dialog. Building the view also decodes a JSON ad from the arguments and reports
 * the confirmed order to three analytics trackers with that ad and its price.
 */
package se.bratato.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;

import se.bratato.BratatoApplication;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.MixpanelEvents;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;

/**
 * BuyNowConfirmationDialog shows the order details after placing an order.
 */

public class BuyNowConfirmationDialog extends BaseDialogFragment {
    public static BuyNowConfirmationDialog newInstance() {
        return new BuyNowConfirmationDialog();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final Bundle arguments = getArgs();
        // With attachToRoot true, inflate returns the container itself when one is given. The
        // lookups below then search the whole container.
        final View view = inflater.inflate(R.layout.dialog_buy_now_confirmation, container, true);

        view.findViewById(R.id.buy_now_confirmation_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                intent.setData(Uri.parse("tel:" + getString(R.string.buy_now_phone)));
                startActivity(intent);
            }
        });

        final TextView textViewOrderId = (TextView) view.findViewById(R.id.buy_now_confirmation_order_id);
        // The offer id argument fills the "order_id" placeholder of the formatted string.
        textViewOrderId.setText(StringResources.formatOptional(R.string.dialog_buy_now_confirmation_order_id, "order_id",
                arguments.getString("ARGUMENT_OFFER_ID")));

        final TextView textName = (TextView) view.findViewById(R.id.buy_now_confirmation_user_name);
        textName.setText(arguments.getString("ARGUMENT_USER_NAME"));

        final TextView textPhoneNumber = (TextView) view.findViewById(R.id.buy_now_confirmation_contact_number);
        textPhoneNumber.setText(arguments.getString("ARGUMENT_PHONE_NUMBER"));

        final TextView textItemName = (TextView) view.findViewById(R.id.buy_now_confirmation_your_order);
        textItemName.setText(arguments.getString("ARGUMENT_ITEM_NAME"));

        final TextView textItemPrice = (TextView) view.findViewById(R.id.buy_now_confirmation_item_price);
        textItemPrice.setText(arguments.getString("ARGUMENT_ITEM_PRICE"));

        view.findViewById(R.id.buy_now_confirmation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        // getInt returns 0 when the key is missing, so the price is then tracked as 0.
        final Integer priceNumber = arguments.getInt("ARGUMENT_ITEM_PRICE_NUMBER");
        final String offerId = arguments.getString("ARGUMENT_OFFER_ID");
        // The ad's category and location are used for the dimensions below, so the decoded ad must
        // have both.
        final SimpleAd ad = Json.fromJson(getArguments().getString("simpleAd"), SimpleAd.class);
        final String vertical = CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId());
        final CustomDimension dimensionVertical = CustomDimension.stringDimension(vertical);
        final CustomDimension dimensionCategory = CustomDimension.intDimension(ad.getCategory().getId());
        final CustomDimension dimensionLocation = CustomDimension.intMetric(ad.getLocation().getId());
        final String screenName = arguments.getString("SCREEN_NAME");
        // These tracking calls run each time the view is created, not once per order.
        MixpanelEvents.trackAd(screenName, MixpanelEvents.EventType.BUY_NOW_ORDER_CONFIRMED, "Place Order Confirmed", ad, priceNumber);
        // The boxed price is unboxed and then widened to long for the value parameter.
        GoogleAnalyticsTracker.sendTapWithValue(screenName, "PlaceOrderConfirm", vertical, (long) (int)priceNumber,
                dimensionVertical, dimensionCategory, dimensionLocation);
        new AdjustTracker(BratatoApplication.appContext).trackOrderConfirmed(ad, offerId, priceNumber);

        return view;
    }
}
