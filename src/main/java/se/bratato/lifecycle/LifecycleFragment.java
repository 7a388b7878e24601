/*
 * Fragment version of the lifecycle binding: every callback, including view creation and
 * destruction, pushes its event into a PublishSubject before handing off to super. bindUntilEvent
 * delivers a source's items on the main thread and ends it at the next matching event, so binding
 * to DESTROY_VIEW, for example, stops results once the view is being torn down. Events emitted
 * before a subscription are not replayed.
 */
package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
public class LifecycleFragment extends Fragment {

    /**
     * Each fragment instance has its own subject, so bindings only react to this fragment's
     * events.
     */
    private final PublishSubject<FragmentEvent> lifecycleSubject = PublishSubject.create();

    public <T> Observable<T> bindUntilEvent(final FragmentEvent event, final Observable<T> source) {
        // The source completes and is unsubscribed the first time the chosen event is emitted
        // after this call.
        return source.observeOn(AndroidSchedulers.mainThread()).takeUntil(lifecycleSubject.filter(new FragmentEventFilter(event)));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        lifecycleSubject.onNext(FragmentEvent.CREATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
        // The event is emitted before super runs, so subscribers hear of view creation before the
        // view is returned.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        lifecycleSubject.onNext(FragmentEvent.RESUME);
        super.onResume();
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStart() {
        lifecycleSubject.onNext(FragmentEvent.START);
        super.onStart();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    /**
     * Lifecycle observable values that the subject will emit.
     */
    public enum FragmentEvent {
        CREATE_VIEW, DESTROY_VIEW, CREATE, DESTROY, START, STOP, RESUME, PAUSE
    }

    /**
     * Matches only the one event it was built with; the raw Func1 casts each item to
     * FragmentEvent.
     */
    private static final class FragmentEventFilter implements Func1 {
        private final FragmentEvent event;

        @Override
        public Object call(Object o) {
            return matches((FragmentEvent) o);
        }

        public FragmentEventFilter(final FragmentEvent event) {
            this.event = event;
        }

        public Boolean matches(final FragmentEvent fragmentEvent) {
            return event == fragmentEvent;
        }
    }
}
