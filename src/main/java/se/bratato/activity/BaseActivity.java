/*
 * Base activity that ties each screen to the app-wide singleton managers, forwards lifecycle
 * events to the visibility tracker and Adjust, sets up a shared toolbar and routes activity
 * results back to nested fragments. Change streams subscribed in onCreate stay bound until
 * DESTROY; the post-ad, edit-ad, 503 and refresh streams subscribed in onStart stay bound only
 * until STOP, so their dialogs appear only while the screen is started. Subclasses react through
 * the empty protected hooks near the end. The pendingRequests map is shared by onNestedResult,
 * which writes it, onSaveInstanceState, which persists it, and onActivityResult, which reads it.
 */
package se.bratato.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;

import com.adjust.sdk.Adjust;
import com.efritin.R;
import com.facebook.CallbackManager;

import java.util.List;
import java.util.Locale;

import rx.functions.Action1;
import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.account.NewVersionGate;
import se.bratato.account.NewVersionGate.ContextProvider;
import se.bratato.account.SettingsManager;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.GetMemberships.Membership;
import se.bratato.api.models.response.Login;
import se.bratato.api.models.response.PostAd;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.Session;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.dialog.Error503Dialog;
import se.bratato.dialog.PostConfirmedAdConfirmationDialog;
import se.bratato.dialog.UnpublishedAdConfirmationDialog;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree.LocationGroup;
import se.bratato.locations.LocationTree.LocationNode;
import se.bratato.memberships.MembershipManager;
import se.bratato.ui.FragmentResults.NestedResultListener;
import se.bratato.ui.LocaleHelper;
import se.bratato.lifecycle.LifecycleActivity;

/**
 * Implements ContextProvider so NewVersionGate can reach a live context, and NestedResultListener
 * so fragments at any depth can start activities for a result through this activity.
 */
public class BaseActivity extends LifecycleActivity implements ContextProvider, NestedResultListener {

    /**
     * Created in onCreate; onActivityResult passes it the results that no nested fragment claims.
     */
    private CallbackManager callbackManager;
    /**
     * Keyed by request code; each Bundle holds "code", "intent" and "indices", the last being the
     * fragment path that onActivityResult follows.
     */
    private SparseArray<Bundle> pendingRequests;

    public void showAlertDialog(DialogFragment alertDialog) {
        showAlertDialog(alertDialog, 0);
    }

    /**
     * Shows the dialog under the tag "DIALOG_TAG_ALERT".
     */
    public void showAlertDialog(DialogFragment alertDialog, int delay) {
        // getHostActivity returns this unless a subclass overrides it; a finishing activity gets
        // no dialog.
        if (getHostActivity() != null && !getHostActivity().isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("DIALOG_TAG_ALERT");

            // At most one alert is shown at a time: while a fragment with this tag exists, later
            // calls are dropped rather than queued.
            if (prev == null) {
                alertDialog.show(fragmentManager, "DIALOG_TAG_ALERT");
                ft.commit();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Apply the language of the current locale before super.onCreate().
        SettingsManager.INSTANCE.setLanguage(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()));

        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized with the application context before the callback manager
        // is created from it.
        com.facebook.FacebookSdk.sdkInitialize(BratatoApplication.appContext);
        callbackManager = CallbackManager.Factory.create();
        // Paired with onSessionEnded in onDestroy, so each activity instance counts as one
        // session.
        BratatoApplication.visibilityTracker.onSessionStarted();

        // Cleared again in onDestroy with this same instance.
        NewVersionGate.INSTANCE.setContextProvider(this);

        // A fresh map on first creation; after recreation the saved map is restored, so a result
        // for a request started before the activity was destroyed can still reach its fragment.
        if (savedInstanceState == null) {
            pendingRequests = new SparseArray<>();
        } else {
            pendingRequests = savedInstanceState.getSparseParcelableArray("requests");
        }

        // The Action1 subscribers are raw, so each one casts its payload. A locale emission calls
        // applyLocale, whose reloads then arrive through the location, category and membership
        // subscriptions below.
        bindUntilEvent(ActivityEvent.DESTROY, SettingsManager.INSTANCE.getLocaleChanges()).subscribe(new Action1() {
            @Override
            public void call(Object locale) {
                onLocaleSelected((Locale) locale);
            }

            public void onLocaleSelected(Locale locale) {
                applyLocale(locale);
            }
        });
        // The pair holds the root LocationNode first and the list of groups second.
        bindUntilEvent(ActivityEvent.DESTROY, LocationManager.INSTANCE.observeLocations()).subscribe(new Action1() {
            @Override
            public void call(Object locationPair) {
                onLocationsLoaded((Pair<LocationNode, List<LocationGroup>>) locationPair);
            }

            public void onLocationsLoaded(Pair<LocationNode, List<LocationGroup>> locationPair) {
                onLocationsChanged(locationPair.first, locationPair.second);
            }
        });
        // The pair's first and second values are passed to onCategoriesChanged as backCategory and
        // allCategories, in that order.
        bindUntilEvent(ActivityEvent.DESTROY, CategoryManager.INSTANCE.getCategoriesObservable()).subscribe(new Action1() {
            @Override
            public void call(Object categories) {
                onCategoriesLoaded((Pair<Category, Category>) categories);
            }

            public void onCategoriesLoaded(Pair<Category, Category> categories) {
                onCategoriesChanged(categories.first, categories.second);
            }
        });
        bindUntilEvent(ActivityEvent.DESTROY, MembershipManager.INSTANCE.observeMemberships()).subscribe(new Action1() {
            @Override
            public void call(Object membershipList) {
                onMembershipsLoaded((List<Membership>) membershipList);
            }

            public void onMembershipsLoaded(List<Membership> membershipList) {
                BaseActivity.this.onMembershipsLoaded(membershipList);
            }
        });
        // The login, profile and session streams each emit a Pair that is handed to its hook as
        // (oldValue, newValue).
        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.loginChanges()).subscribe(new Action1() {
            @Override
            public void call(Object loginPair) {
                onLoginPairLoaded((Pair<Login, Login>) loginPair);
            }

            public void onLoginPairLoaded(Pair<Login, Login> loginPair) {
                onLoginChanged(loginPair.first, loginPair.second);
            }
        });
        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.profileChanges()).subscribe(new Action1() {
            @Override
            public void call(Object profilePair) {
                onProfilePairLoaded((Pair<Profile, Profile>) profilePair);
            }

            public void onProfilePairLoaded(Pair<Profile, Profile> profilePair) {
                onProfileChanged(profilePair.first, profilePair.second);
            }
        });
        bindUntilEvent(ActivityEvent.DESTROY, AccountManager.INSTANCE.sessionChanges()).subscribe(new Action1() {
            @Override
            public void call(Object sessionPair) {
                onSessionPairLoaded((Pair<Session, Session>) sessionPair);
            }

            public void onSessionPairLoaded(Pair<Session, Session> sessionPair) {
                onSessionChanged(sessionPair.first, sessionPair.second);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Work happens in doOnNext, and the empty subscribe() only starts the stream; binding to
        // STOP ends it when the activity leaves the foreground.
        bindUntilEvent(ActivityEvent.STOP, AccountManager.INSTANCE.postAdChanges().doOnNext(new Action1() {
            @Override
            public void call(Object postAd) {
                onPostAdLoaded((PostAd) postAd);
            }

            public void onPostAdLoaded(PostAd postAd) {
                showPostAdDialog(postAd);
            }
        })).subscribe();
        // Edited ads share the same dialog choice as newly posted ones.
        bindUntilEvent(ActivityEvent.STOP, AccountManager.INSTANCE.editAdChanges().doOnNext(new Action1() {
            @Override
            public void call(Object postAd) {
                onPostAdLoaded((PostAd) postAd);
            }

            public void onPostAdLoaded(PostAd postAd) {
                showPostAdDialog(postAd);
            }
        })).subscribe();
        bindUntilEvent(ActivityEvent.STOP, ErrorHandler.getError503Observable()).subscribe(new Action1() {
            @Override
            public void call(Object aVoid) {
                onError503((Void) aVoid);
            }

            public void onError503(Void aVoid) {
                // showOnce is given the fragment manager, so repeated 503 emissions go through
                // that one call.
                Error503Dialog.showOnce(BaseActivity.this.getSupportFragmentManager());
            }
        });
        // An emission here is treated as a failed ad edit and shows a plain AlertDialog with a
        // single OK button that dismisses it.
        bindUntilEvent(ActivityEvent.STOP, AccountManager.INSTANCE.refreshChanges()).subscribe(new Action1() {
            @Override
            public void call(Object ignored) {
                onEditFailed((Void) ignored);
            }

            public void onEditFailed(Void aVoid) {
                String message = getString(R.string.post_edit_ad_notification_failed);

                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Picks the dialog for a posted ad. A listing-fee ad with a payment URL gets the unpublished
     * dialog; otherwise a subscription status of UNDER_LIMIT gets the confirmed dialog, and any
     * other status falls back to the unpublished one. For example, an ad without a listing fee and
     * under its limit is shown as confirmed.
     */
    private void showPostAdDialog(PostAd postAd) {
        if (postAd.getAd().getFeatures().isListingFee() && postAd.hasPaymentUrl()) {
            UnpublishedAdConfirmationDialog.show(this, postAd.getAd().getId(), postAd);
        } else if (postAd.getSubscription().getStatus() == PostAd.Status.UNDER_LIMIT) {
            PostConfirmedAdConfirmationDialog.show(this, postAd.getAd().getId(), postAd);
        } else {
            UnpublishedAdConfirmationDialog.show(this, postAd.getAd().getId(), postAd);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground and idle calls are paired across onResume and onPause, and Adjust is told of
        // each.
        BratatoApplication.visibilityTracker.onAppForeground();
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BratatoApplication.visibilityTracker.onAppIdle();
        Adjust.onPause();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    protected void startMainActivity(MainTab tab) {
        startActivity(MainActivity.createIntentForItem(this, tab));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "requests" key that onCreate reads back.
        outState.putSparseParcelableArray("requests", pendingRequests);
    }

    /**
     * Records the fragment path, then starts the activity with the activity's own request code, so
     * the result comes back to onActivityResult here. A second request with the same code replaces
     * the first entry.
     */
    @Override
    public void onNestedResult(int requestCode, Intent intent, int[] indices) {
        Bundle data = new Bundle();
        data.putInt("code", requestCode);
        data.putParcelable("intent", intent);
        data.putIntArray("indices", indices);
        pendingRequests.put(requestCode, data);

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes recorded by onNestedResult are routed to a fragment.
        Bundle pendingRequest = pendingRequests.get(requestCode, null);

        if (pendingRequest != null) {
            int[] indices = pendingRequest.getIntArray("indices");
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Follow the stored fragment indices to the fragment that started the request
            Fragment fragment = null;
            // The path is read from the last index to the first: the last index picks a fragment
            // from the activity's manager, and each earlier one picks a child of the previous
            // fragment. For indices {1, 0}, index 0 is taken at the activity level, then index 1
            // among that fragment's children. An index out of range leaves both the fragment and
            // the manager unchanged for that step.
            for (int i = indices.length - 1; i >= 0; i--) {
                if (fragmentManager != null) {
                    List<Fragment> fragments = fragmentManager.getFragments();
                    if (fragments != null && indices[i] < fragments.size()) {
                        fragment = fragments.get(indices[i]);
                        if (fragment != null) {
                            fragmentManager = fragment.getChildFragmentManager();
                        }
                    }
                }
            }

            // A routed result returns early, so neither super nor the Facebook callback manager
            // sees it.
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);

                return;
            }
        }
        // Unrouted results go to the framework first, then to Facebook so its login and share
        // callbacks can complete.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
    	// Undoes the registration and session start made in onCreate.
    	super.onDestroy();
    	NewVersionGate.INSTANCE.clearContextProvider(this);
        BratatoApplication.visibilityTracker.onSessionEnded();
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Runs on each locale emission; the locale is turned into a tag for each of the three
     * managers. Subclasses may override it.
     */
    protected void applyLocale(Locale locale) {
        CategoryManager.INSTANCE.loadCategories(LocaleHelper.toLocaleTag(locale));
        LocationManager.INSTANCE.loadFromCache(LocaleHelper.toLocaleTag(locale));
        MembershipManager.INSTANCE.reloadMembership(LocaleHelper.toLocaleTag(locale));
    }

    /**
     * Empty hooks fed by the onCreate subscriptions; subclasses override only the ones they need.
     */
    protected void onLocationsChanged(LocationNode root, List<LocationGroup> groups) {
    }

    protected void onCategoriesChanged(Category backCategory, Category allCategories) {
    }

    protected void onMembershipsLoaded(List<Membership> membershipList) {
    }

    protected void onProfileChanged(Profile oldValue, Profile newValue) {
    }

    protected void onLoginChanged(Login oldValue, Login newValue) {
    }

    protected void onSessionChanged(Session oldValue, Session newValue) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button, enabled in setupToolbar, acts as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing when the layout has no view with id toolbar; otherwise it becomes the support
     * action bar with home-as-up shown.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitle());
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * showAlertDialog checks this activity for finishing; subclasses can return a different one.
     */
    protected Activity getHostActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
