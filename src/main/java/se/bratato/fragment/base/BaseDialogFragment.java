/*
 * Base for full-screen dialog fragments: every lifecycle and menu callback runs the superclass and
 * then the matching FragmentDelegate hook. onCreateView is final and wraps subclass content, built
 * by createView, inside the dialog_root layout, whose background areas dismiss the dialog on
 * touch. onActivityCreated then makes the window transparent and full size, so those areas cover
 * the screen around the content. Back presses and background touches both call onDismissRequested,
 * and session changes reach onSessionChanged while the view exists.
 */
package se.bratato.fragment.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.efritin.R;

import rx.functions.Action1;
import se.bratato.account.AccountManager;
import se.bratato.api.models.response.Session;
import se.bratato.lifecycle.LifecycleFragment;
import se.bratato.lifecycle.SupportLifecycleFragment;

public class BaseDialogFragment extends SupportLifecycleFragment implements ContentView {

    /**
     * The same instance is returned by getArgs for every fragment without arguments, so treat it
     * as read-only.
     */
    protected static final Bundle emptyArgs = new Bundle();

    final FragmentDelegate<BaseDialogFragment> delegate = new FragmentDelegate<BaseDialogFragment>(this);

    /**
     * Convenience method to get fragment arguments
     * without any risk of crashing due to null-pointer exception.
     */
    protected Bundle getArgs() {
        return getArguments() != null ? getArguments() : emptyArgs;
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Subclassed only to call onDismissRequested after the normal back handling in
        // super.onBackPressed.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();

                onDismissRequested();
            }
        };
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        delegate.createView(inflater, container, savedInstanceState);

        // attachToRoot is false because the dialog sets its own content from the view this method
        // returns.
        View dialogRoot = inflater.inflate(R.layout.dialog_root, container, false);
        ViewGroup dialogContainer = (ViewGroup) dialogRoot.findViewById(R.id.dialog_root_scrollview);

        // ACTION_DOWN on the area around the content dismisses at once and is consumed. Other
        // actions return false and pass through.
        dialogRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                    onDismissRequested();
                    return true;
                }
                return false;
            }
        });

        // Also catches touches on the scroll container that land outside its children, so empty
        // space inside it dismisses too.
        dialogContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
                        && !isOverChild((ViewGroup) view, motionEvent)) {
                    dismiss();
                    onDismissRequested();
                    return true;
                }
                return false;
            }
        });

        // The return value is ignored, so an override must attach its content to dialogContainer
        // itself, for example by inflating with attachToRoot true.
        createView(inflater, dialogContainer, savedInstanceState);

        // requestFeature must run before the dialog window gets content, which DialogFragment sets
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // Receives the original container, not dialogContainer.
        delegate.viewCreated(inflater, container, savedInstanceState);

        bindUntilEvent(LifecycleFragment.FragmentEvent.DESTROY_VIEW, AccountManager.INSTANCE.sessionChanges())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Pair<Session, Session> session = (Pair<Session, Session>) o;
                        final Session oldSession = session.first;
                        final Session newSession = session.second;
                        onSessionChanged(oldSession, newSession);
                    }
                });

        return dialogRoot;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        delegate.activityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Done after super.onActivityCreated. The transparent, match-parent window lets
        // dialog_root fill the screen, so its touch listener covers everything outside the
        // content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

    @Override
    public void createMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void prepareMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private static boolean isOverChild(ViewGroup group, MotionEvent event) {
        float x = event.getX() + group.getScrollX();
        float y = event.getY() + group.getScrollY();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty hook called after a back press or a touch outside the content, once the dismissal has
     * already been triggered.
     */
    protected void onDismissRequested() {}

}
