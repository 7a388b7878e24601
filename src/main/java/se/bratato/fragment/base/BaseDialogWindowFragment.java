/*
 * Base for dialog fragments built on SupportLifecycleFragment that forwards every lifecycle and
 * menu callback to a FragmentDelegate after the superclass call. Subclasses supply content through
 * createView, since onCreateView is final and wraps it with the delegate's createView and
 * viewCreated hooks. While the view exists it listens to AccountManager session changes and hands
 * each old/new pair to onSessionChanged. Buttons in the content can report clicks to the target
 * fragment or the activity through createClickListener.
 */
package se.bratato.fragment.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.Session;
import se.bratato.lifecycle.LifecycleFragment;
import se.bratato.lifecycle.SupportLifecycleFragment;

public class BaseDialogWindowFragment extends SupportLifecycleFragment implements ContentView {

    /**
     * Shared by every instance that has no arguments. getArgs hands out this same object, so
     * callers should only read from it.
     */
    protected static final Bundle emptyArgs = new Bundle();

    final FragmentDelegate<BaseDialogWindowFragment> delegate = new FragmentDelegate<BaseDialogWindowFragment>(
            this);

    /**
     * Convenience method to get fragment arguments
     * without any risk of crashing due to null-pointer exception.
     */
    protected Bundle getArgs() {
        return getArguments() != null ? getArguments() : emptyArgs;
    }

    /**
     * Builds a listener that turns a view click into
     * DialogInterface.OnClickListener.onClick(dialog, view id). The target fragment wins over the
     * activity when both implement the interface. If neither does, the click is dropped silently.
     */
    protected View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener listener = null;
                if (getTargetFragment() != null && getTargetFragment() instanceof DialogInterface.OnClickListener) {
                    listener = (DialogInterface.OnClickListener) getTargetFragment();
                } else if (getActivity() != null && getActivity() instanceof DialogInterface.OnClickListener) {
                    listener = (DialogInterface.OnClickListener) getActivity();
                }

                if (listener != null) {
                    // The view id is passed as the 'which' argument, so receivers must compare it
                    // against view ids rather than DialogInterface.BUTTON_* constants.
                    listener.onClick(getDialog(), view.getId());
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        delegate.attach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegate.create(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so the delegate records the saved-state bundle that refreshView later reuses.
        delegate.createView(inflater, container, savedInstanceState);

        View createdView = createView(inflater, container, savedInstanceState);
        // Lets a tap outside the dialog window dismiss it.
        getDialog().setCanceledOnTouchOutside(true);
        delegate.viewCreated(inflater, container, savedInstanceState);

        // Subscribed on every onCreateView and bound to DESTROY_VIEW, so each view lifetime gets
        // its own subscription. Values arrive as a Pair of previous and current Session.
        bindUntilEvent(LifecycleFragment.FragmentEvent.DESTROY_VIEW, AccountManager.INSTANCE.sessionChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Pair<Session, Session> session = (Pair<Session, Session>) o;
                        final Session oldSession = session.first;
                        final Session newSession = session.second;
                        onSessionChanged(oldSession, newSession);
                    }
                }, new ErrorHandler());

        return createdView;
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

        delegate.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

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
     * Empty hook for subclasses. It is called with the previous and current Session each time the
     * session stream emits while the view exists.
     */
    protected void onSessionChanged(Session oldSession, Session newSession) {}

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
     * Called back from the delegate's createMenu. It reaches the superclass menu code, which
     * onCreateOptionsMenu itself does not call directly.
     */
    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
