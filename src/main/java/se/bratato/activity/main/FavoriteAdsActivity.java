/*
 * Shows the account's favorite ads in a pull-to-refresh list backed by a FavoritesAdapter, loads
 * further pages as the user scrolls near the end, and opens the ad detail screen on tap. In
 * onCreate it subscribes, until DESTROY, to account streams for favorite removals, favorite
 * changes, edited ads and posted ads, and to the data-saving setting. A removal drops that one ad
 * from the adapter, and the other account streams reload the list with LoadAction.NEW. setupViews
 * builds the views and a fresh adapter and starts the first load; it runs again on every session
 * change. The refreshing flag follows the load state that the adapter reports back through
 * onStatusChanged.
 */
package se.bratato.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.ads.list.AdListAdapter;
import se.bratato.ads.list.FavoritesAdapter;
import se.bratato.ads.list.LoadAction;
import se.bratato.ads.list.LoadState;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.PostAd;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.ui.ScrollSpeedTracker;
import se.bratato.lifecycle.LifecycleActivity.ActivityEvent;

public class FavoriteAdsActivity extends BaseActivity implements
		AdListAdapter.OnStatusChangeListener {

	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private FavoritesAdapter adapter;
	private PagingScrollListener scrollListener;
	/**
	 * True while the adapter reports a load in progress; it keeps a second pull-to-refresh from
	 * starting another REFRESH load.
	 */
	private boolean refreshing;

	public static Intent createIntent(Context context) {
		return new Intent(context, FavoriteAdsActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenTracker.trackScreen("AccountFavorites");

		// Each callback reaches the adapter through the field, so once setupViews swaps in a new
		// adapter the subscriptions act on the new one.
		bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.getFavoriteRemovals()).subscribe(
				new Action1<String>() {
					@Override
					public void call(String adId) {
						adapter.removeAd(adId);
					}
				});

		bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.favoriteChanges()).subscribe(
				new Action1<Pair<Boolean, SimpleAd>>() {
					@Override
					public void call(Pair<Boolean, SimpleAd> adStatus) {
						adapter.load(LoadAction.NEW);
					}
				});
		
		bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.editAdChanges()).subscribe(
				new Action1<PostAd>() {
					@Override
					public void call(PostAd ad) {
						adapter.load(LoadAction.NEW);
					}
				});
		
		bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.postAdChanges()).subscribe(
				new Action1<PostAd>() {
					@Override
					public void call(PostAd ad) {
						adapter.load(LoadAction.NEW);
					}
				});

		bindUntilEvent(ActivityEvent.DESTROY, SettingsManager.INSTANCE.getDataSavingChanges()).subscribe(
				new Action1<Boolean>() {
					@Override
					public void call(Boolean dataSaving) {
						// This callback checks for a null adapter, which lets it run before
						// setupViews has created the adapter and the scroll listener.
						if (adapter != null) {
							// Switching data saving off while the list is near its end, with
							// another page available, starts a load here. The list is redrawn
							// whatever the new value is.
							if (Boolean.FALSE.equals(dataSaving) && scrollListener.isNearEnd()
									&& scrollListener.canLoadNextPage()) {
								adapter.load(LoadAction.PAGE);
							}
							adapter.notifyDataSetChanged();
						}
					}
				});

		setupViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		SnowplowTracker.trackPageView("AccountFavorites");
	}

	/**
	 * Rebuilds the whole screen: content view, a new adapter registered as status listener,
	 * refresh, scroll and click listeners, then a NEW load. It runs from onCreate and again from
	 * onSessionChanged.
	 */
	public void setupViews() {
		setTitle(R.string.favorites_actionbar_title);
		
		setContentView(R.layout.activity_favorite_ads);
		listView = (ListView) findViewById(R.id.swipe_list_view);
		adapter = new FavoritesAdapter(getContext());
		adapter.setStatusListener(this);
		listView.setAdapter(adapter);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(R.color.accent,
				R.color.accent_lighter, R.color.red_soft, R.color.red_xsoft);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The flag keeps refreshes from overlapping, and setRefreshingState also
						// disables the layout while a load runs.
						if (!refreshing && refreshLayout != null) {
							setRefreshingState(true, true);
							adapter.load(LoadAction.REFRESH);
						}
					}
				});

		scrollListener = new PagingScrollListener();
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Taps on positions for which getAd returns null are ignored. The detail screen
				// gets the full ad list and an index one less than the list position.
				if (adapter.getAd(position) != null) {
					startActivity(AdDetailActivity.createIntent(getHostActivity(),
							adapter.getAds(), position - 1));
				}
			}
		});

		adapter.load(LoadAction.NEW);

		AccountManager.INSTANCE.getFavorites().subscribe(new Action1<String[]>() {
			@Override
			public void call(String[] favorites) {
			}
		}, new ErrorHandler());

	}

	/**
	 * Disables pull-to-refresh while loading. The spinner is switched on only when animate is
	 * true, but it is switched off whenever refreshing is false. For example, a pull calls (true,
	 * true) and shows the spinner, and the adapter's finished state calls (false, false) and hides
	 * it.
	 */
	private void setRefreshingState(boolean refreshing, boolean animate) {
		refreshLayout.setEnabled(!refreshing);
		if (refreshing && animate) {
			refreshLayout.setRefreshing(true);
		} else if (!refreshing) {
			refreshLayout.setRefreshing(false);
		}

		this.refreshing = refreshing;
	}

	@Override
	public void onStatusChanged(LoadState state) {
		// Every adapter load, paging included, drives the refresh layout's enabled state and the
		// flag.
		setRefreshingState(state.isInProgress(), false);
	}

	private class PagingScrollListener extends ScrollSpeedTracker {
		/**
		 * A page may load only when the adapter exists, is idle, has not failed and reports a next
		 * page, so one failed load stops automatic paging.
		 */
		private boolean canLoadNextPage() {
			return adapter != null && !adapter.isLoading() && !adapter.hasFailed() && adapter.hasNextPage();
		}

		@Override
		protected void onNearEndChanged(boolean nearEnd) {
			// With data saving on, reaching the end of the list never loads a page by itself.
			if (!SettingsManager.INSTANCE.isDataSaving() && nearEnd && canLoadNextPage()) {
				adapter.load(LoadAction.PAGE);
			}
		}
	}

	@Override
	protected void onSessionChanged(Session fromSession, Session toSession) {
		// A new session rebuilds the views and the adapter, so the list reloads for the new
		// account.
		setupViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
