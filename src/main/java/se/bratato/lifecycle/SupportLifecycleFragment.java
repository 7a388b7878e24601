/*
 * Same lifecycle binding as LifecycleFragment, but built on DialogFragment so dialogs can bind
 * requests too, and it reuses LifecycleFragment's event enum so both kinds bind with the same
 * constants. Each callback emits its event into this instance's own subject before calling super,
 * and bindUntilEvent delivers the source's items on the main thread until the next matching event.
 * A subscription made after an event has passed waits for that event's next occurrence.
 */
package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Base fragment class. A fragment created from this class will emit
 * events to subscribed subscribers for lifecycle events. This will allow for the fragment
 * to only receive the response of a request whilst in a certain state.
 */
public class SupportLifecycleFragment extends DialogFragment {

    /**
     * Not shared with any LifecycleFragment; only this dialog's callbacks feed it.
     */
    private final PublishSubject<LifecycleFragment.FragmentEvent> lifecycleSubject = PublishSubject.create();

    public <T> Observable<T> bindUntilEvent(final LifecycleFragment.FragmentEvent event,
            final Observable<T> source) {
        // takeUntil completes the returned stream and unsubscribes from the source once the filter
        // lets one event through.
        return source.observeOn(AndroidSchedulers.mainThread()).takeUntil(lifecycleSubject.filter(new SupportFragmentEventFilter(event)));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.CREATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // CREATE_VIEW fires before super builds the view, the same order as the other callbacks.
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.CREATE_VIEW);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Binding to DESTROY_VIEW ends streams here, before super tears down the view.
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.RESUME);
        super.onResume();
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStart() {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.START);
        super.onStart();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.STOP);
        super.onStop();
    }

    /**
     * Casts each emitted item to FragmentEvent and compares by identity against the one event
     * given at construction.
     */
    private static final class SupportFragmentEventFilter implements Func1 {
        private final LifecycleFragment.FragmentEvent event;

        @Override
        public Object call(Object o) {
            return matches((LifecycleFragment.FragmentEvent) o);
        }

        public SupportFragmentEventFilter(final LifecycleFragment.FragmentEvent event) {
            this.event = event;
        }

        public Boolean matches(final LifecycleFragment.FragmentEvent fragmentEvent) {
            return event == fragmentEvent;
        }
    }
}
