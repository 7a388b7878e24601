/*
 * The my account tab. Signed out it shows the sign-in form; signed in it shows the account's
 * published ads under a dashboard: a panel for each other ad state with its count (opening that
 * state's list), this month's statistics, the account's shop, its memberships, and the ways to
 * the favourites and the résumé. A session change rebuilds the view in place.
 */
package se.bratato.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.EnumMap;
import java.util.Map;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.activity.AccountAdsSubsetActivity;
import se.bratato.activity.RegisterActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.activity.myresume.MyResumeActivity;
import se.bratato.ads.list.LoadAction;
import se.bratato.ads.list.MyAdsAdapter;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.GetAccountShop;
import se.bratato.api.models.response.GetAccountStats;
import se.bratato.api.models.response.GetAccountSubscriptions;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.date.ExtendedCalendar;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.lifecycle.LifecycleFragment.FragmentEvent;
import se.bratato.resources.StringResources;
import se.bratato.shop.ShopDetailActivity;
import se.bratato.ui.ViewUtils;
import se.bratato.widget.ActivityViewHelper;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.MyAdsPanel;

/**
 * Extends BaseFragment, which supplies createView, bindUntilEvent and the onSessionChanged
 * callback used below.
 */
public class MyAccountFragment extends BaseFragment {

    /**
     * Kept below REQUEST_ADS_SUBSET so it never falls in the range of codes that onActivityResult
     * decodes as an ad state.
     */
    private static final int REQUEST_REGISTER = 3;
    /**
     * Each ad state's list is started with this code plus the state's ordinal.
     */
    private static final int REQUEST_ADS_SUBSET = 10;

    /**
     * Holds only the four states bound in createDashboard, keyed by status so that setCount and
     * onActivityResult can find their panel.
     */
    private final Map<SimpleAd.Status, MyAdsPanel> panels = new EnumMap<>(SimpleAd.Status.class);
    /**
     * Null while the sign-in form shows, so the reload action and onActivityResult do nothing
     * then.
     */
    private MyAdsAdapter adapter;
    private ActivityViewHelper signInHelper;
    /**
     * Set only while the sign-in form is the current view; createDashboard clears it.
     */
    private LoadingButton signInButton;
    /**
     * MainActivity may set this before the view exists, while it verifies an account.
     */
    private boolean signInButtonLoading;

    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("MyAccount");

        // One action is shared by three account event streams, so any confirmed, posted or edited
        // ad reloads the list from the start, but only when a dashboard exists.
        Action1<Object> reload = new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (adapter != null) {
                    adapter.load(LoadAction.NEW);
                }
            }
        };
        // These streams are tied to DESTROY and so span every view rebuild, while the account
        // detail requests in loadAccountDetails are tied to DESTROY_VIEW.
        bindUntilEvent(FragmentEvent.DESTROY, AccountManager.INSTANCE.confirmedAdChanges()).subscribe(reload, new ErrorHandler());
        bindUntilEvent(FragmentEvent.DESTROY, AccountManager.INSTANCE.postAdChanges()).subscribe(reload, new ErrorHandler());
        bindUntilEvent(FragmentEvent.DESTROY, AccountManager.INSTANCE.editAdChanges()).subscribe(reload, new ErrorHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen tracker fires once per instance in onCreate, this page view on every resume.
        SnowplowTracker.trackPageView("MyAccount");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.label_main_drawer_my_account);
        // The view is chosen from the login state at the moment it is built.
        return AccountManager.INSTANCE.isLoggedIn()
                ? createDashboard(inflater, container)
                : createSignInForm(inflater, container);
    }

    /**
     * The flag is stored even with no button, so that createSignInForm can apply it when the form
     * is built later; while the dashboard shows, only the flag changes.
     */
    public void setSignInButtonLoading(boolean loading) {
        signInButtonLoading = loading;
        if (signInButton != null) {
            signInButton.setLoading(loading);
        }
    }

    private View createSignInForm(LayoutInflater inflater, ViewGroup container) {
        adapter = null;
        View view = inflater.inflate(R.layout.fragment_my_account_signed_out, container, false);
        signInHelper = ActivityViewHelper.createForm(getActivity(), view);
        signInHelper.showSignInMode();
        signInButton = (LoadingButton) view.findViewById(R.id.sign_in_sign_in_button);
        // Restores a loading state that was requested before this view existed.
        if (signInButtonLoading) {
            signInButton.setLoading(true);
        }

        view.findViewById(R.id.sign_in_sign_up_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email registration runs in its own activity; a RESULT_OK return switches the
                // form back to sign-in mode in onActivityResult.
                startActivityForResult(RegisterActivity.createIntent(getContext()), REQUEST_REGISTER);
            }
        });
        view.findViewById(R.id.sign_in_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching between sign-up and sign-in happens in place on the same form.
                signInHelper.showSignUpMode();
            }
        });
        view.findViewById(R.id.sign_in_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInHelper.showSignInMode();
            }
        });
        return view;
    }

    private View createDashboard(LayoutInflater inflater, ViewGroup container) {
        // Cleared so that setSignInButtonLoading no longer reaches the discarded form's button.
        signInButton = null;
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);
        ListView listView = (ListView) view.findViewById(R.id.my_account_list);
        View header = inflater.inflate(R.layout.my_account_header, listView, false);

        // Cleared first because a rebuild binds fresh panel views, and stale entries would point
        // at the old header.
        panels.clear();
        // Unconfirmed and rejected get the danger icon and red counter; pending and pending
        // payment use the plain style.
        bindPanel(header, R.id.my_account_panel_unconfirmed, SimpleAd.Status.UNCONFIRMED,
                R.string.my_ads_actionbar_title_unconfirmed, R.string.my_account_unconfirmed_text, true);
        bindPanel(header, R.id.my_account_panel_rejected, SimpleAd.Status.REJECTED,
                R.string.my_ads_actionbar_title_rejected, R.string.my_account_rejected_text, true);
        bindPanel(header, R.id.my_account_panel_pending, SimpleAd.Status.PENDING,
                R.string.my_ads_actionbar_title_under_review, R.string.my_account_pending_text, false);
        bindPanel(header, R.id.my_account_panel_pending_payment, SimpleAd.Status.PENDING_PAYMENT,
                R.string.my_ads_actionbar_title_pending_payment, R.string.my_account_pending_payment_text, false);

        header.findViewById(R.id.my_account_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(FavoriteAdsActivity.createIntent(getContext()));
            }
        });
        header.findViewById(R.id.my_account_my_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MyResumeActivity.createIntent(getContext()));
            }
        });
        // Started before the header joins the list; the responses write straight into the header's
        // views.
        loadAccountDetails(header);

        // Added as not selectable and before setAdapter, so the header takes position 0 and its
        // item data is null.
        listView.addHeaderView(header, null, false);
        adapter = new MyAdsAdapter(getContext());
        // After a load the adapter reports the four non-published counts, and each goes to
        // setCount, which hides a panel at zero.
        adapter.setCountsListener(new MyAdsAdapter.CountsListener() {
            @Override
            public void onCountsChanged(int unconfirmedCount, int rejectedCount, int pendingCount, int pendingPaymentCount) {
                setCount(SimpleAd.Status.UNCONFIRMED, unconfirmedCount);
                setCount(SimpleAd.Status.REJECTED, rejectedCount);
                setCount(SimpleAd.Status.PENDING, pendingCount);
                setCount(SimpleAd.Status.PENDING_PAYMENT, pendingPaymentCount);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position includes the header, so getItemAtPosition, not the adapter, maps it
                // to an ad; anything that is not a SimpleAd is ignored.
                Object ad = parent.getItemAtPosition(position);
                if (ad instanceof SimpleAd) {
                    // The detail screen gets the whole loaded list plus the ad's index in it,
                    // found by indexOf.
                    startActivity(AdDetailActivity.createIntent(getContext(), adapter.getAds(), adapter.getAds().indexOf(ad)));
                }
            }
        });
        // Starts the first load; the counts listener then fills the panels.
        adapter.load(LoadAction.NEW);
        return view;
    }

    /**
     * danger chooses both the warning icon and the red counter style.
     */
    private void bindPanel(View header, int viewId, final SimpleAd.Status status, int titleRes, int bodyRes, boolean danger) {
        MyAdsPanel panel = (MyAdsPanel) header.findViewById(viewId);
        panel.setTitle(titleRes)
                .setBody(bodyRes)
                .setDangerIcon(danger)
                .setStyle(danger ? MyAdsPanel.CounterStyle.NINETIES_RED : MyAdsPanel.CounterStyle.SNOW_SLUSH)
                .setPanelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, a status with ordinal 2 is started with code 12, and
                        // onActivityResult subtracts 10 to get ordinal 2 back.
                        startActivityForResult(AccountAdsSubsetActivity.createIntent(getContext(), status),
                                REQUEST_ADS_SUBSET + status.ordinal());
                    }
                });
        // bindPanel must run for a status before setCount looks it up.
        panels.put(status, panel);
    }

    /**
     * A panel shows only while its state has ads.
     */
    private void setCount(SimpleAd.Status status, int count) {
        MyAdsPanel panel = panels.get(status);
        panel.setCount(count);
        // For example, 0 rejected ads hides the rejected panel, while 3 shows it with the count 3.
        ViewUtils.setVisible(panel, count > 0);
    }

    /**
     * Statistics and the shop answer null when the account has none.
     */
    private void loadAccountDetails(View header) {
        final TextView adViewsView = (TextView) header.findViewById(R.id.my_account_statistics_ad_views);
        final TextView leadsView = (TextView) header.findViewById(R.id.my_account_statistics_leads);
        final TextView shopVisitsView = (TextView) header.findViewById(R.id.my_account_statistics_shop_visits);
        final TextView shopView = (TextView) header.findViewById(R.id.my_account_shop);
        final TextView subscriptionsView = (TextView) header.findViewById(R.id.my_account_subscriptions);

        // Tied to DESTROY_VIEW because the views these requests fill belong to this header.
        bindUntilEvent(FragmentEvent.DESTROY_VIEW, ApiWrapper.getAccountStatistics()).subscribe(new Action1<GetAccountStats>() {
            @Override
            public void call(GetAccountStats stats) {
                if (stats != null) {
                    // Each figure is the current month's value; a missing group passes null, and
                    // its line is left as the layout has it.
                    bindStatistic(adViewsView, R.string.my_account_statistics_ad_views,
                            stats.getAdViews() == null ? null : stats.getAdViews().getCurrentMonthViews());
                    bindStatistic(leadsView, R.string.my_account_statistics_leads,
                            stats.getLeads() == null ? null : stats.getLeads().getCurrentMonthViews());
                    bindStatistic(shopVisitsView, R.string.my_account_statistics_shop_visits,
                            stats.getShopVisits() == null ? null : stats.getShopVisits().getCurrentMonthViews());
                }
            }
        }, new ErrorHandler());

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, ApiWrapper.getAccountShop()).subscribe(new Action1<GetAccountShop>() {
            @Override
            public void call(final GetAccountShop shop) {
                // The shop line is filled and shown only when the response carries a shop.
                if (shop != null && shop.getShop() != null) {
                    shopView.setText(StringResources.formatPhrase(R.string.my_account_shop, "name", shop.getShop().getName()));
                    shopView.setVisibility(View.VISIBLE);
                    // The listener captures this response, so the detail screen opens the shop
                    // that was just shown.
                    shopView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(ShopDetailActivity.createIntent(getContext(), shop.getShop()));
                        }
                    });
                }
            }
        }, new ErrorHandler());

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, ApiWrapper.getAccountSubscriptions()).subscribe(new Action1<GetAccountSubscriptions>() {
            @Override
            public void call(GetAccountSubscriptions subscriptions) {
                // Builds one line per subscription, joined by newlines, so two memberships give
                // two lines; an empty list leaves the text empty and the view not visible.
                StringBuilder text = new StringBuilder();
                for (GetAccountSubscriptions.Subscription subscription : subscriptions.getSubscriptions()) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    // expireAt is parsed as a timestamp and printed in the device's date format
                    // for the current context.
                    text.append(StringResources.formatPhrase(R.string.my_account_subscription,
                            "name", subscription.getMembership().getName(),
                            "date", DateFormat.getDateFormat(getContext()).format(
                                    ExtendedCalendar.parseTimestamp(subscription.getExpireAt()).getTime())));
                }
                subscriptionsView.setText(text);
                ViewUtils.setVisible(subscriptionsView, text.length() > 0);
            }
        }, new ErrorHandler());
    }

    /**
     * A null count leaves the view unchanged; otherwise the number fills the phrase's count
     * placeholder and the view is shown.
     */
    private void bindStatistic(TextView view, int textRes, Integer count) {
        if (count != null) {
            view.setText(StringResources.formatPhrase(textRes, "count", String.valueOf(count)));
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSessionChanged(Session oldSession, Session newSession) {
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration only returns the form to sign-in mode. The other branch
        // accepts only codes within the ad-state range and needs result data and a live dashboard.
        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
            signInHelper.showSignInMode();
        } else if (requestCode >= REQUEST_ADS_SUBSET && requestCode < REQUEST_ADS_SUBSET + SimpleAd.Status.values().length
                && data != null && adapter != null) {
            // The list reports how many ads of its state are left.
            int count = AccountAdsSubsetActivity.getResultCount(data);
            // Negative counts are ignored, and the panel keeps its current value.
            if (count >= 0) {
                // Reverses the request code, so code 12 gives index 2 into values(), the status
                // whose list was opened.
                setCount(SimpleAd.Status.values()[requestCode - REQUEST_ADS_SUBSET], count);
            }
        }
    }
}
