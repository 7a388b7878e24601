/*
 * Base for ordinary content fragments: every lifecycle and menu callback runs the superclass first
 * and then the matching FragmentDelegate hook, and content comes from the overridable createView
 * because onCreateView is final. Each time a view is created it subscribes to seven app-wide
 * streams (locale, locations, categories, memberships, login, profile, session), bound to the
 * DESTROY_VIEW event, and relays their values to empty protected hooks that subclasses override.
 * It also tracks whether the fragment is between onResume and onPause, and lets subclasses rebuild
 * their content in place via refreshView.
 */
package se.bratato.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Locale;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.api.models.response.GetMemberships;
import se.bratato.api.models.response.Login;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.Session;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree;
import se.bratato.memberships.MembershipManager;
import se.bratato.ui.FragmentResults;
import se.bratato.ui.LocaleHelper;
import se.bratato.lifecycle.LifecycleFragment;

public class BaseFragment extends LifecycleFragment implements ContentView {

    final FragmentDelegate<BaseFragment> delegate = new FragmentDelegate<BaseFragment>(this);
    /**
     * Starts true because a new fragment has not resumed yet. onResume clears it and onPause sets
     * it again.
     */
    private boolean paused = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        delegate.attach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the language setting is refreshed from the stored locale
        // (converted to a tag by LocaleHelper) before any superclass creation work or subclass
        // code that reads it.
        SettingsManager.INSTANCE.setLanguage(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()));
        super.onCreate(savedInstanceState);

        delegate.create(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscriptions are made before the delegate hooks and createView, so they exist before
        // the subclass builds its content. All are bound to DESTROY_VIEW, and this method runs for
        // every new view, so each view lifetime gets its own set.
        bindUntilEvent(FragmentEvent.DESTROY_VIEW, SettingsManager.INSTANCE.getLocaleChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Locale locale = (Locale) o;
                        // Only this handler checks isAdded, so onLocaleChanged is skipped once the
                        // fragment is no longer attached. The other hooks below have no such
                        // guard.
                        if (isAdded()) {
                            onLocaleChanged(locale);
                        }
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, LocationManager.INSTANCE.observeLocations())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        // The pair holds the root location node and its location groups,
                        // passed to onLocationsChanged as they stand.
                        Pair<LocationTree.LocationNode, List<LocationTree.LocationGroup>> locations =
                                (Pair<LocationTree.LocationNode, List<LocationTree.LocationGroup>>) o;
                        onLocationsChanged(locations.first, locations.second);
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, CategoryManager.INSTANCE.getCategoriesObservable())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        // The pair's first and second Category are passed as the back category and
                        // all categories.
                        Pair<Category, Category> categories = (Pair<Category, Category>) o;
                        onCategoriesChanged(categories.first, categories.second);
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, MembershipManager.INSTANCE.observeMemberships())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        List<GetMemberships.Membership> memberships = (List<GetMemberships.Membership>) o;
                        onMembershipsLoaded(memberships);
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, AccountManager.INSTANCE.loginChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        // Login, profile and session pairs are ordered old then new, matching the
                        // hook parameters.
                        Pair<Login, Login> loginPair = (Pair<Login, Login>) o;
                        onLoginChanged(loginPair.first, loginPair.second);
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, AccountManager.INSTANCE.profileChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Pair<Profile, Profile> profilePair = (Pair<Profile, Profile>) o;
                        onProfileChanged(profilePair.first, profilePair.second);
                    }
                });

        bindUntilEvent(FragmentEvent.DESTROY_VIEW, AccountManager.INSTANCE.sessionChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Pair<Session, Session> sessionPair = (Pair<Session, Session>) o;
                        onSessionChanged(sessionPair.first, sessionPair.second);
                    }
                });

        // Records the saved-state bundle before createView so refreshView can rebuild with the
        // same bundle.
        delegate.createView(inflater, container, savedInstanceState);

        View createdView = createView(inflater, container, savedInstanceState);
        delegate.viewCreated(inflater, container, savedInstanceState);

        return createdView;
    }

    /**
     * Rebuilds the content in place through the delegate. It returns false when the fragment is
     * not added, or when its root view is missing or is not a ViewGroup.
     */
    public boolean refreshView() {
        return delegate.refreshView();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        delegate.activityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        delegate.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        delegate.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        delegate.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        delegate.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        delegate.destroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        delegate.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        delegate.detach();
    }

    /**
     * The empty hooks below are called from the subscriptions made in onCreateView; override only
     * the ones needed.
     */
    protected void onLocaleChanged(Locale locale) { }

    protected void onLocationsChanged(LocationTree.LocationNode root,
            List<LocationTree.LocationGroup> groups) { }

    protected void onCategoriesChanged(Category backCategory, Category allCategories) { }

    protected void onMembershipsLoaded(List<GetMemberships.Membership> memberships) { }

    protected void onProfileChanged(Profile oldProfile, Profile newProfile){ }

    protected void onLoginChanged(Login oldLogin, Login newLogin) { }

    protected void onSessionChanged(Session oldSession, Session newSession) { }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        delegate.createMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        delegate.prepareMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return delegate.selectMenuItem(item);
    }

    /**
     * Reached from FragmentDelegate.createMenu. It gives subclasses the superclass menu behaviour
     * that onCreateOptionsMenu bypasses.
     */
    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every request goes through FragmentResults.startActivityForResultNested with this
        // fragment, the request code and the intent, with null as the last argument.
        FragmentResults.startActivityForResultNested(this, requestCode, intent, null);
    }

    /**
     * Always false here. Subclasses that can rebuild through refreshView override it to say so.
     */
    public boolean canRefreshView() {
        return false;
    }

    /**
     * True before the first onResume and after each onPause. It is false only between onResume and
     * onPause.
     */
    protected boolean isPaused() {
        return paused;
    }
}
