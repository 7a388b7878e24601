/*
 * Per-fragment helper that the base fragments call from each lifecycle and menu callback. Most
 * hooks are empty, so the shared work is remembering the saved-state bundle from createView and
 * using it to rebuild the host's content in refreshView. Menu calls bounce back to the host's
 * ContentView methods.
 */
package se.bratato.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

class FragmentDelegate<T extends Fragment & ContentView> {

    private final T host;

    /**
     * Holds the savedInstanceState from the latest createView call, which is null on a fresh
     * start. refreshView passes it to the rebuilt view.
     */
    private Bundle savedArgs;

    FragmentDelegate(T host) {
        this.host = host;
    }

    void attach(Activity activity) {
        // Do nothing by default.
    }

    void create(Bundle savedInstanceState) {
        // Do nothing by default.
    }

    void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save arguments to be able to use them on refresh.
        savedArgs = savedInstanceState;

        // Do nothing else by default.
    }

    void viewCreated(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Do nothing by default.
    }

    void activityCreated(Bundle savedInstanceState) {
        // Do nothing by default.
    }

    void start() {
        // Do nothing by default.
    }

    void resume() {
        // Do nothing by default.
    }

    void pause() {
        // Do nothing by default.
    }

    void stop() {
        // Do nothing by default.
    }

    void destroyView() {
        // Do nothing by default.
    }

    void destroy() {
        // Do nothing by default.
    }

    void detach() {
        // Do nothing by default.
    }

    /**
     * Empties the root ViewGroup and asks the host's createView for new content, using the root as
     * container and an inflater taken from the view's context.
     */
    public boolean refreshView() {
        if (!host.isAdded()) {
            return false;
        }

        final View view = host.getView();
        if (view == null || !(view instanceof ViewGroup)) {
            return false;
        }

        // Removes all children.
        final ViewGroup viewGroup = (ViewGroup) view;
        viewGroup.removeAllViews();
        // Re-creates the view.
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        final View newView = ((ContentView) host).createView(inflater, viewGroup, savedArgs);

        // createView may already have attached its result, for example by inflating into the
        // container with attachToRoot true, which returns the container itself. Adding a view that
        // already has a parent throws IllegalStateException.
        if (newView.getParent() == null) {
            viewGroup.addView(newView);
        }

        host.getChildFragmentManager().executePendingTransactions();

        return true;
    }

    public void createMenu(Menu menu, MenuInflater inflater) {
        ((ContentView) host).createMenu(menu, inflater);
    }

    public void prepareMenu(Menu menu) {
        ((ContentView) host).prepareMenu(menu);
    }

    public boolean selectMenuItem(MenuItem menuItem) {
        return host.onOptionsItemSelected(menuItem);
    }
}
