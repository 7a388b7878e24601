/*
 * Shows a dialog listing ways to contact an ad's seller: a chat row when the contact card allows
 * chat, and one row per phone number. The ad arrives as JSON in the arguments set by newInstance.
 * A chat tap opens the messages screen directly when chat is ready. For a signed-out user it
 * instead shows a sign-in dialog and waits on the chat auth state, held in the subscription field,
 * to open the chat later. Phone rows open the dialer only on devices with telephony, and onDestroy
 * cancels any pending auth wait.
 */
package se.bratato.activity.addetail;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import rx.Subscription;
import rx.functions.Action1;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.api.models.response.ContactCard;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.chat.ui.MessagesActivity;
import se.bratato.fragment.SignInDialog;
import se.bratato.fragment.base.BaseDialogFragment;
import se.bratato.json.Json;
import se.bratato.resources.StringResources;
import se.bratato.analytics.AdWordsTracker;
import se.bratato.analytics.AdjustTracker;
import se.bratato.analytics.CustomDimension;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;

public class ContactSellerFragment extends BaseDialogFragment {

    private static final String ARGUMENT_SIMPLE_AD = "ARGUMENT_SIMPLE_AD";
    /**
     * Set only on the signed-out chat path. Each such tap replaces it, and onDestroy releases it.
     */
    private Subscription subscription;

    public static DialogFragment newInstance(SimpleAd simpleAd) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_SIMPLE_AD, Json.toJson(simpleAd));

        DialogFragment fragment = new ContactSellerFragment();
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

        ScreenTracker.trackScreen("ContactSellerDialog");

        // With attachToRoot true, inflate returns the container, so the lookups below search the
        // whole container.
        View rootView = inflater.inflate(R.layout.dialog_contact_seller, container, true);

        final SimpleAd ad = Json.fromJson(getArguments().getString(ARGUMENT_SIMPLE_AD), SimpleAd.class);
        assert ad != null;

        final ContactCard contactCard = ad.getContactCard();

        TextView titleView = (TextView) rootView.findViewById(R.id.dialog_contact_seller_title);
        // The title inserts the seller name from the contact card into the seller_name
        // placeholder.
        titleView.setText(StringResources.formatPhrase(R.string.dialog_contact_seller_title,
                new String[]{"seller_name", contactCard.getName()}));

        final ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.dialog_contact_seller_container);

        final PackageManager packageManager = getActivity().getPackageManager();
        // Checked once; below, it decides whether phone rows get a click listener.
        final boolean hasTelephone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        final String vertical = CategoryManager.INSTANCE.getVerticalName(ad.getCategory().getId());
        final CustomDimension verticalCd = CustomDimension.stringDimension(vertical);
        final CustomDimension categoryCd = CustomDimension.intDimension(ad.getCategory().getId().intValue());
        final CustomDimension locationCd = CustomDimension.intMetric(ad.getLocation().getId().intValue());

        // The chat row is added before the phone rows, so it appears first in the list.
        if (ad.getContactCard().isChatEnabled()) {
            final TextView chatView = (TextView) inflater.inflate(R.layout.dialog_contact_seller_row, containerView, false);
            chatView.setText(R.string.dialog_contact_seller_chat);
            chatView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_chat_small, 0, 0, 0);

            containerView.addView(chatView);

            chatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsTracker.sendTapWithLabel("ContactSellerDialog", "Chat", vertical, verticalCd, categoryCd, locationCd);
                    SnowplowTracker.trackTapEvent("ContactSellerDialog", "Chat", vertical, ad.getId());
                    new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.CONTACT_SELLER_TAP_CHAT);
                    new AdWordsTracker(BratatoApplication.appContext).trackContactEvent(vertical);
                    new AdjustTracker(BratatoApplication.appContext).trackContactEvent(vertical);

                    // There are three cases. If chat is ready, the messages screen opens. If the
                    // user is signed out, sign-in starts along with a wait. A signed-in user whose
                    // chat is not yet ready gets only the tracking events.
                    if (LayerChatManager.INSTANCE.isReadyForChat()) {
                        startActivity(MessagesActivity.createIntent(getActivity(), ad));
                        dismiss();
                    } else if (!AccountManager.INSTANCE.isLoggedIn()) {
                        SignInDialog signInDialog = new SignInDialog.SignInDialogBuilder()
                                .text(getString(R.string.sign_in_conversations_explaining_text))
                                .build();

                        // Drops a wait left by an earlier tap, so only one auth listener is ever
                        // active.
                        if (subscription != null && !subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                        // Opens the chat once signing in has made the chat ready.
                        subscription = LayerChatManager.INSTANCE
                                .observeAuthState()
                                .subscribe(new Action1() {
                                    @Override
                                    public void call(Object o) {
                                        onAuthStateChanged((Pair) o);
                                    }

                                    public void onAuthStateChanged(Pair<Boolean, Throwable> authState) {
                                        // Auth updates that leave chat not ready are ignored, and
                                        // the wait continues; the Pair's contents are not read.
                                        if (LayerChatManager.INSTANCE.isReadyForChat()) {
                                            startActivity(MessagesActivity.createIntent(getActivity(), ad));

                                            // Unsubscribing right after opening keeps a later auth
                                            // change from launching the chat a second time.
                                            subscription.unsubscribe();
                                            dismiss();
                                        }
                                    }
                                });

                        // The subscription is in place before the sign-in dialog appears, so
                        // updates that follow from signing in reach it.
                        signInDialog.show(getFragmentManager(), "sign_in_dialog");
                    }
                }
            });
        }

        for (final PhoneNumber number : contactCard.getPhoneNumbers()) {
            final TextView phoneView = (TextView) inflater.inflate(R.layout.dialog_contact_seller_row, containerView, false);
            phoneView.setText(number.getNumber());
            phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone_small, 0, 0, 0);

            containerView.addView(phoneView);

            // Without telephony the number is still listed for reading, but tapping it does
            // nothing.
            if (hasTelephone) {
                phoneView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GoogleAnalyticsTracker.sendTapWithLabel("ContactSellerDialog", "Number", vertical, verticalCd, categoryCd, locationCd);
                        SnowplowTracker.trackTapEvent("ContactSellerDialog", "Number", vertical, ad.getId());
                        new AdjustTracker(BratatoApplication.appContext).trackSimpleEvent(AdjustTracker.AdjustEventName.AD_DETAILS_BUY_NOW_TAP_NUMBER);
                        new AdWordsTracker(BratatoApplication.appContext).trackContactEvent(vertical);
                        new AdjustTracker(BratatoApplication.appContext).trackContactEvent(vertical);

                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number.getNumber()));

                        startActivity(intent);
                        dismiss();
                    }
                });

            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ends the auth wait so its callback cannot start an activity or dismiss once this
        // fragment is destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

}
