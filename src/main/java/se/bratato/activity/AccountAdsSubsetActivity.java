/*
 * Shows the signed-in user's ads of one status in a swipe-to-refresh list with paging.
 * createIntent passes the status as JSON. onCreate decodes it to pick the title, the dividers and
 * which per-ad action applies, then wires the adapter, refresh layout, scroll listener and account
 * and settings streams before it issues the first NEW load. The adapter reports load progress
 * through onStatusChanged, which drives setRefreshState, and reports its total count into the
 * result Intent that getResultCount reads. A locale or session change recreates the whole screen.
 */
package se.bratato.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.efritin.R;

import java.util.Locale;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.ads.list.AdListAdapter;
import se.bratato.ads.list.LoadAction;
import se.bratato.ads.list.LoadState;
import se.bratato.ads.list.UserAdsAdapter;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.PostAd;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.dialog.DeleteAdDialog;
import se.bratato.json.Json;
import se.bratato.ui.ScrollSpeedTracker;

public class AccountAdsSubsetActivity extends BaseActivity implements AdListAdapter.OnStatusChangeListener {

    private ListView adsList;
    private UserAdsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private boolean refreshing;
    private PagingScrollListener scrollListener;

    public static Intent createIntent(Context context, SimpleAd.Status status) {
        Intent intent = new Intent(context, AccountAdsSubsetActivity.class);
        // The status travels as a JSON string under "BUNDLE_TYPE" and is parsed back with
        // Json.fromJson in onCreate, so both sides must use the same key.
        intent.putExtra("BUNDLE_TYPE", Json.toJson(status));
        return intent;
    }

    /**
     * Returns -1 when the Intent carries no count, for example when the adapter never reported a
     * total before the screen closed.
     */
    public static int getResultCount(Intent intent) {
        return intent.getIntExtra("EXTRA_RESULT_COUNT", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_ads_subset);

        Bundle extras = getIntent().getExtras();
        final SimpleAd.Status status = Json.fromJson(extras.getString("BUNDLE_TYPE"), SimpleAd.Status.class);

        // Only the four listed statuses set a title; any other status keeps whatever title the
        // activity already had.
        switch (status) {
            case PENDING:
                setTitle(R.string.my_ads_actionbar_title_under_review);
                break;
            case PENDING_PAYMENT:
                setTitle(R.string.my_ads_actionbar_title_pending_payment);
                break;
            case UNCONFIRMED:
                setTitle(R.string.my_ads_actionbar_title_unconfirmed);
                break;
            case REJECTED:
                setTitle(R.string.my_ads_actionbar_title_rejected);
                break;
            default:
                break;
        }

        adsList = (ListView) findViewById(R.id.subset_ads_list_view);
        adapter = new UserAdsAdapter(getContext(), status);
        adapter.setStatusListener(this);
        adapter.setAdActionListener(new UserAdsAdapter.OnAdActionListener() {

            @Override
            public void onAdConfirmEdit(SimpleAd ad) {
                // An unconfirmed ad is removed from the list before the server call, so it
                // disappears at once. If the call fails with an error code, the list is refreshed
                // to match the server again, and then the default error handling runs. Statuses
                // other than UNCONFIRMED and REJECTED ignore this action.
                if (status == SimpleAd.Status.UNCONFIRMED) {
                    adapter.removeAd(ad.getId());
                    AccountManager.INSTANCE.confirmAd(ad.getId()).subscribe(new Action1<Void>() {

                        @Override
                        public void call(Void aVoid) {
                        }

                    }, new ErrorHandler() {

                        @Override
                        protected void onCode(int code) {
                            adapter.load(LoadAction.REFRESH);
                            super.onCode(code);
                        }

                    });
                }
                else if (status == SimpleAd.Status.REJECTED) {
                    startActivity(RejectionActivity.createIntent(getContext(), ad));
                }
            }

            @Override
            public void onAdDelete(SimpleAd ad) {
                DeleteAdDialog.newInstance(ad.getId(), ad.getTitle()).show(getSupportFragmentManager(), "delete_ad_dialog");
            }

        });

        // The listener writes each new total into this same Intent object, the one handed to
        // setResult below, so the extra always holds the latest count reported.
        final Intent intent = new Intent();
        adapter.setTotalCountListener(new UserAdsAdapter.OnTotalCountListener() {

            @Override
            public void onTotalCountChanged(int totalCount) {
                intent.putExtra("EXTRA_RESULT_COUNT", totalCount);
            }
        });
        setResult(RESULT_OK, intent);

        adsList.setAdapter(adapter);
        // Dividers are added only for the PENDING and PENDING_PAYMENT lists.
        if (status == SimpleAd.Status.PENDING || status == SimpleAd.Status.PENDING_PAYMENT) {
            adsList.setDivider(new ColorDrawable(getResources().getColor(R.color.linnen_grey)));
            adsList.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_item_divider_height));
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.subset_ads_swipe_container);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.accent_lighter, R.color.red_soft, R.color.red_xsoft);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The refreshing flag stops a second swipe from starting another load while one is
                // still running.
                if (!refreshing && refreshLayout != null) {
                    setRefreshState(true, true);
                    adapter.load(LoadAction.REFRESH);
                }
            }
        });

        scrollListener = new PagingScrollListener();
        adsList.setOnScrollListener(scrollListener);

        // These four subscriptions end when the activity is destroyed. An ad that starts being
        // edited is dropped from the list, and a finished edit or a newly posted ad triggers a
        // fresh NEW load.
        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.editingAdIdChanges()).subscribe(new Action1<String>() {

            @Override
            public void call(final String id) {
                adapter.removeAd(id);
            }

        }, new ErrorHandler());

        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.editAdChanges()).subscribe(new Action1<PostAd>() {

            @Override
            public void call(PostAd ad) {
                adapter.load(LoadAction.NEW);
            }

        }, new ErrorHandler());

        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.postAdChanges()).subscribe(new Action1<PostAd>() {

            @Override
            public void call(PostAd ad) {
                adapter.load(LoadAction.NEW);
            }
        }, new ErrorHandler());

        bindUntilEvent(ActivityEvent.DESTROY, SettingsManager.INSTANCE.getDataSavingChanges()).subscribe(new Action1<Boolean>() {

            @Override
            public void call(Boolean dataSaving) {
                // Paging on scroll is skipped while data saving is on. When data saving is
                // switched off and the list already sits near its end, the missed page is loaded
                // here. notifyDataSetChanged then redraws the rows for the new setting.
                if (Boolean.FALSE.equals(dataSaving) && scrollListener.isNearEnd() && scrollListener.canLoadNextPage()) {
                    adapter.load(LoadAction.PAGE);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, new ErrorHandler());

        // The first load runs only after every listener is attached, so its progress and total
        // count reach this activity.
        adapter.load(LoadAction.NEW);
    }

    /**
     * Disables the swipe gesture while a load runs and re-enables it when the load ends. The
     * spinner is started only when animate is true, as for a user swipe. Adapter progress calls
     * pass false, so (true, false) only disables swiping, while any false state stops the spinner.
     */
    private void setRefreshState(boolean refreshing, boolean animate) {
        refreshLayout.setEnabled(!refreshing);
        if (refreshing && animate) {
            refreshLayout.setRefreshing(true);
        }
        else if (!refreshing) {
            refreshLayout.setRefreshing(false);
        }
        this.refreshing = refreshing;
    }

    @Override
    public void onStatusChanged(LoadState loadState) {
        // Progress from any load, not only from a swipe, keeps the refreshing flag in step, so
        // onRefresh stays blocked until the adapter finishes.
        setRefreshState(loadState.isInProgress(), false);
    }

    @Override
    public void applyLocale(Locale inLocale) {
        super.applyLocale(inLocale);
        recreate();
    }

    @Override
    protected void onSessionChanged(Session oldSession, Session newSession) {
        recreate();
    }

    /**
     * Requests the next page when the list scrolls near its end, but not while data saving is on;
     * the data-saving subscription in onCreate covers that case once it is turned off.
     */
    private class PagingScrollListener extends ScrollSpeedTracker {

        @Override
        protected void onNearEndChanged(boolean isNearEnd) {
            if (!SettingsManager.INSTANCE.isDataSaving() && isNearEnd && canLoadNextPage()) {
                adapter.load(LoadAction.PAGE);
            }
        }

        /*
         * Only returns true if the adapter is not loading, has not
         * failed and has a next page available.
         */
        private boolean canLoadNextPage() {
            return adapter != null && !adapter.isLoading() && !adapter.hasFailed() &&
                adapter.hasNextPage();
        }

    }

}
