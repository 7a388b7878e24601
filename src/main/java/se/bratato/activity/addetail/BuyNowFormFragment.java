/*
 * Shows a dialog form where a buyer enters a name, phone and delivery address to place a buy-now
 * order on an ad, which arrives as JSON in the arguments. createView picks one of two layouts by a
 * feature flag, adds validators for the three fields to the validators list, prefills name and
 * phone for a signed-in user, and wires the order and cancel buttons. Tapping order runs every
 * validator and posts the order only when none reports an error. The response status then decides
 * whether a confirmation dialog, a phone-verification dialog or nothing follows. When the flag is
 * on, configureDeliveryOptions adds location and payment choices that gate the order button.
 */
package se.bratato.activity.addetail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import se.bratato.Feature;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.request.BuyNow;
import se.bratato.api.models.response.BuyNowOffer;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.dialog.BuyNowConfirmationDialog;
import se.bratato.dialog.VerifyPhoneDialog;
import se.bratato.form.ValidationError;
import se.bratato.form.field.TextInputValidatable;
import se.bratato.form.field.Validatable;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.ValidatorFactory;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.json.Json;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;
import se.bratato.analytics.AdWordsTracker;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.MixpanelEvents;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.HelperTextInputLayout;
import se.bratato.widget.LoadingButton;
import rx.functions.Action1;

public class BuyNowFormFragment extends BaseDialogFragment {

    /**
     * createView fills this list in name, phone, address order, and the order tap walks it in that
     * order. The first error collected therefore belongs to the earliest invalid field.
     */
    private final List<Validatable> validators = new ArrayList<>();

    /**
     * Stores the ad as a JSON string under the key simpleAd, which createView reads back. The same
     * key is reused in the arguments handed to the follow-up dialogs.
     */
    public static BuyNowFormFragment newInstance(SimpleAd simpleAd) {
        BuyNowFormFragment fragment = new BuyNowFormFragment();

        Bundle arguments = new Bundle();
        arguments.putString("simpleAd", Json.toJson(simpleAd));
        fragment.setArguments(arguments);

        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        ScreenTracker.trackScreen("BuyNowOrderForm");

        // Expects the arguments set by newInstance. The ad is rebuilt from the JSON stored there.
        final SimpleAd ad = Json.fromJson(getArguments().getString("simpleAd"), SimpleAd.class);
        assert ad != null;

        // The vertical name and the three custom dimensions are computed once here. Both button
        // listeners capture them, so every tap event carries the same category and location
        // values.
        final String vertical = CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId());
        final CustomDimension verticalCd = CustomDimension.stringDimension(vertical);
        final CustomDimension categoryCd = CustomDimension.intDimension(ad.getCategory().getId().intValue());
        final CustomDimension locationCd = CustomDimension.intMetric(ad.getLocation().getId().intValue());

        // The same flag also decides, at the end of this method, whether configureDeliveryOptions
        // runs. That method looks up location and payment views that the alternate layout is
        // expected to hold.
        int resourceId = Feature.BUY_NOW_FORM_FALSE_DELIVERY_FIELDS.isEnabled() ? R.layout.dialog_buy_now_form_with_dummy_fields : R.layout.dialog_buy_now_form;
        // With attachToRoot true, inflate returns the container itself, so every lookup below
        // searches the whole container.
        View rootView = inflater.inflate(resourceId, container, true);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.dialog_root_scrollview);

        final TextView adTitleView = (TextView) rootView.findViewById(R.id.buy_now_form_ad_title);
        adTitleView.setText(ad.getTitle());

        final TextInputLayout nameInputLayout = (TextInputLayout) rootView.findViewById(R.id.buy_now_form_name_input_layout);
        ValidatorFactory.TextInputValidators nameValidators = ValidatorFactory.createTextInputValidators(nameInputLayout);

        // The name is checked by the required validator, a minimum length of 2 and a maximum
        // length of 40. For example, "A" fails the minimum and a 41-character name fails the
        // maximum.
        validators.add(new TextInputValidatable(nameInputLayout,
                nameValidators.requiredTextValidator(2),
                nameValidators.minLengthValidator(2),
                nameValidators.maxLengthValidator(40)));

        final TextInputLayout phoneInputLayout = (TextInputLayout) rootView.findViewById(R.id.buy_now_form_phone_input_layout);
        ValidatorFactory.TextInputValidators phoneValidators = ValidatorFactory.createTextInputValidators(phoneInputLayout);

        // The phone field has a required check with its own error string plus the factory's
        // phone-number validator, instead of length limits.
        validators.add(new TextInputValidatable(phoneInputLayout,
                new RequiredTextValidator(getString(R.string.error_local_phone_number_swap)),
                phoneValidators.phoneNumberSwapValidator()));

        final TextInputLayout addressInputLayout = (TextInputLayout) rootView.findViewById(R.id.buy_now_form_address_input_layout);
        ValidatorFactory.TextInputValidators addressValidators = ValidatorFactory.createTextInputValidators(addressInputLayout);

        // The address is bounded to 5 through 100 characters by the same three kinds of validator
        // as the name.
        validators.add(new TextInputValidatable(addressInputLayout,
                addressValidators.requiredTextValidator(5),
                addressValidators.minLengthValidator(5),
                addressValidators.maxLengthValidator(100)));

        // For a buy-now ad without long-distance delivery, the address helper text names the ad's
        // area, with that name in bold.
        if (ad.getFeatures().isBuyNow() && !ad.getFeatures().getLongDistanceDelivery()) {
            String location = ad.getArea().getName();
            String template = StringResources.formatPhrase(R.string.dialog_buy_now_long_distance_delivery, new String[]{"location", location});

            // The bold span starts at the first occurrence of the area name in the formatted
            // phrase, so the phrase has to contain it. For example, with the phrase "Delivery only
            // in Uptown" and location "Uptown", indexOf gives 17 and the span covers 17 to 23.
            int locationStartIndex = template.indexOf(location);

            SpannableStringBuilder message = new SpannableStringBuilder(template);
            message.setSpan(new StyleSpan(Typeface.BOLD), locationStartIndex, locationStartIndex + location.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((HelperTextInputLayout) addressInputLayout).setHelperText(message);
        }

        // Prefilling applies only to a signed-in user; guests start with empty name and phone
        // fields.
        if (AccountManager.INSTANCE.isLoggedIn()) {
            nameInputLayout.getEditText().setText(AccountManager.INSTANCE.getProfile().getName());

            // A non-null result here is filled in with the verified-phone note. Otherwise the
            // number from getPhoneNumber(false) is filled in, together with a warning helper text.
            String verifiedPhoneNumber = AccountManager.INSTANCE.getPhoneNumber(true);
            if (verifiedPhoneNumber != null) {
                phoneInputLayout.getEditText().setText(verifiedPhoneNumber);

                ((HelperTextInputLayout) phoneInputLayout).setHelperText(StringResources.getString(R.string.dialog_buy_now_form_verified_phone_info));
            } else {
                phoneInputLayout.getEditText().setText(AccountManager.INSTANCE.getPhoneNumber(false));

                ((HelperTextInputLayout) phoneInputLayout).setHelperText(StringResources.getString(R.string.dialog_buy_now_form_phone_number_warning));
            }
        }

        // The whole amount string is made bold and then slotted into the price placeholder of the
        // label phrase. As a result, only the amount itself appears bold.
        SpannableString price = new SpannableString(ad.getMoney().getAmount());
        price.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) rootView.findViewById(R.id.buy_now_form_item_price)).setText(
                StringResources.formatOptional(R.string.dialog_buy_now_form_item_price, "price", price));

        final LoadingButton placeOrderView = (LoadingButton) rootView.findViewById(R.id.buy_now_form_place_order);
        placeOrderView.setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tracking fires before validation, so taps that end in validation errors are
                    // counted too.
                    GoogleAnalyticsTracker.sendTapWithLabel("BuyNowOrderForm", "PlaceOrder", vertical, verticalCd, categoryCd, locationCd);
                    SnowplowTracker.trackTapEvent("BuyNowOrderForm", "PlaceOrder", vertical, ad.getId());
                    new AdjustTracker(BratatoApplication.appContext).trackAdEvent(AdjustTracker.AdjustEventName.AD_DETAILS_BUY_NOW_TAP_PLACE_ORDER, ad);
                    new AdWordsTracker(BratatoApplication.appContext).trackContactEvent(vertical);
                    new AdjustTracker(BratatoApplication.appContext).trackContactEvent(vertical);
                    MixpanelEvents.trackAd("BuyNowOrderForm", MixpanelEvents.EventType.BUY_NOW_ORDER, "Place Order", ad, 0);

                    // Every validator appends its errors to one deque. Only the head is used, to
                    // pick the scroll target, and one generic notification is shown whatever the
                    // error count.
                    final ArrayDeque<ValidationError> errors = new ArrayDeque<>();
                    for (Validatable validator : validators) {
                        validator.collectErrors(errors);
                    }

                    if (!errors.isEmpty()) {
                        ValidationError firstError = errors.pollFirst();

                        // Scrolls so that the first failing field is visible, leaving a gap_12
                        // margin above it.
                        ViewUtils.scrollToChildDelayed(scrollView, firstError.getView(),
                          getResources().getDimensionPixelSize(R.dimen.gap_12));

                        new Notification(getActivity()).setMessageRes(R.string.default_notification_incorrect_information);
                        return;
                    }

                    // The phone text is trimmed before sending, while the name and address are
                    // sent as typed.
                    BuyNow buyNow = new BuyNow(ad.getId(),
                            new BuyNow.Buyer(nameInputLayout.getEditText().getText().toString(),
                                    phoneInputLayout.getEditText().getText().toString().trim(),
                                    addressInputLayout.getEditText().getText().toString()));

                    // The button shows loading until an outcome arrives. It is reset on an
                    // unhandled status or an error, while the 201 and 202 paths dismiss this
                    // dialog instead.
                    placeOrderView.setLoading(true);

                    ApiWrapper.buyNow(buyNow)
                            .subscribe(new Action1() {
                        @Override
                        public void call(Object o) {
                            onResponse((HttpResponse) o);
                        }

                        public void onResponse(HttpResponse httpResponse) {
                            BuyNowOffer buyNowOffer = httpResponse.getModel(BuyNowOffer.class);
                            // putInt below unboxes this Integer, so the offer must include an ad
                            // price.
                            Integer price = buyNowOffer.getAdPrice();

                            // One bundle serves both follow-up dialogs. It is built from the
                            // current field text, the offer id and price, and the ad.
                            Bundle arguments = new Bundle();
                            arguments.putString("ARGUMENT_USER_NAME",
                                    nameInputLayout.getEditText().getText().toString());
                            arguments.putString("ARGUMENT_PHONE_NUMBER",
                                    phoneInputLayout.getEditText().getText().toString());
                            arguments.putString("ARGUMENT_OFFER_ID",
                                    buyNowOffer.getOfferId());
                            arguments.putString("ARGUMENT_ITEM_NAME",
                                    adTitleView.getText().toString());
                            arguments.putString("ARGUMENT_ITEM_PRICE",
                                    ad.getMoney().getAmount());
                            arguments.putInt("ARGUMENT_ITEM_PRICE_NUMBER",
                                    price);
                            arguments.putString("simpleAd", Json.toJson(ad));
                            arguments.putString("SCREEN_NAME", "BuyNowOrderForm");

                            // A 201 opens the order confirmation and a 202 opens phone
                            // verification; each replaces this dialog. Any other status leaves the
                            // form open and re-enables the button.
                            switch (httpResponse.getStatusCode()) {
                                case 201:
                                    BuyNowConfirmationDialog buyNowConfirmationDialog =
                                        BuyNowConfirmationDialog.newInstance();

                                    buyNowConfirmationDialog.setArguments(arguments);
                                    buyNowConfirmationDialog.show(getFragmentManager(),
                                      "buy_now_confirmation");

                                    dismiss();
                                    break;
                                case 202:
                                    VerifyPhoneDialog verifyPhoneDialog = VerifyPhoneDialog.newInstance();
                                    verifyPhoneDialog.setArguments(arguments);
                                    verifyPhoneDialog.show(getFragmentManager(), "verify_phone");

                                    dismiss();
                                    break;
                                default:
                                    placeOrderView.setLoading(false);
                            }
                        }
                    }, new ErrorHandler() {

                        @Override
                        public void call(Throwable throwable) {
                            // The base handler runs first. The button then leaves its loading
                            // state so the user can try again.
                            super.call(throwable);

                            placeOrderView.setLoading(false);
                        }

                        @Override
                        protected void onCode(int statusCode) {
                            // A 400 is shown as a wrong-phone-number message; every other code
                            // gets a generic unknown-error message.
                            if (statusCode == 400) {
                                new Notification(getActivity()).setMessage(
                                  StringResources.getString(R.string.verify_phone_number_error_wrong_phone_number));
                            } else {
                                new Notification(getActivity()).setMessage(
                                        getString(R.string.enter_pin_code_error_unknown_error));
                            }
                        }
                    });
                }
            });

        // Cancel tracks the tap and closes the dialog without validating or sending anything.
        rootView.findViewById(R.id.buy_now_form_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GoogleAnalyticsTracker.sendTapWithLabel("BuyNowOrderForm", "Cancel", vertical, verticalCd, categoryCd, locationCd);
                    SnowplowTracker.trackTapEvent("BuyNowOrderForm", "Cancel", vertical, ad.getId());
                    new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.AD_DETAILS_BUY_NOW_TAP_CANCEL);
                    dismiss();
                }
            });

        if (Feature.BUY_NOW_FORM_FALSE_DELIVERY_FIELDS.isEnabled()) {
        configureDeliveryOptions(rootView);
        }

        return rootView;
    }

    // The order button stays disabled until a location and then a payment method are picked.
    private void configureDeliveryOptions(final View rootView) {
        // The address field stays hidden and the order button disabled until a location is picked.
        // The location listener then reveals both the address and payment sections.
        rootView.findViewById(R.id.buy_now_form_address_input_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.buy_now_form_place_order).setEnabled(false);
        rootView.findViewById(R.id.buy_now_form_label_location).setVisibility(View.VISIBLE);

        // Delivery
        final RadioButton normalDelivery = (RadioButton) rootView.findViewById(R.id.buy_now_form_radio_delivery_normal);
        final RadioGroup paymentGroup = (RadioGroup) rootView.findViewById(R.id.buy_now_form_radio_group_payment_method);

        RadioGroup locationGroup = (RadioGroup) rootView.findViewById(R.id.buy_now_form_radio_group_location);
        locationGroup.setVisibility(View.VISIBLE);
        locationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                rootView.findViewById(R.id.buy_now_form_address_input_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.buy_now_form_delivery_payment_container).setVisibility(View.VISIBLE);
                // clearCheck notifies the payment listener with an empty selection, and that
                // listener enables the order button. Disabling the button on the next line must
                // therefore come after this call, so that any location change forces a fresh
                // payment pick.
                paymentGroup.clearCheck();
                rootView.findViewById(R.id.buy_now_form_place_order).setEnabled(false);

                // Only the in-Dhaka choice shows card payment. Every other location hides it and
                // switches the regular delivery label text.
                if (checkedId == R.id.buy_now_form_radio_button_in_dhaka) {
                    rootView.findViewById(R.id.buy_now_form_radio_payment_card).setVisibility(View.VISIBLE);
                    normalDelivery.setText(R.string.dialog_buy_now_regular_delivery_in_dhaka);
                } else {
                    rootView.findViewById(R.id.buy_now_form_radio_payment_card).setVisibility(View.GONE);
                    normalDelivery.setText(R.string.dialog_buy_now_regular_delivery_out_dhaka);
                }
            }
        });

        // Payment
        paymentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any payment change enables ordering, including the empty selection sent by
                // clearCheck; the location listener undoes that case right after.
                rootView.findViewById(R.id.buy_now_form_place_order).setEnabled(true);
            }
        });
    }

}
