package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v4.app.n;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import f.a.b.a_2;
import f.c.e_2;
import f.c_2;
import f.i.b_2;

/**
 * Base fragment class. A fragment created from this class will emit
 * events to subscribed subscribers for lifecycle events. This will allow for the fragment
 * to only receive the response of a request whilst in a certain state.
 */
public class SupportLifecycleFragment extends n {

    private final b_2<LifecycleFragment.FragmentEvent> lifecycleSubject = b_2.l();

    public <T> c_2<T> bindUntilEvent(final LifecycleFragment.FragmentEvent event,
            final c_2<T> source) {
        return source.c(lifecycleSubject.a(new SupportFragmentEventFilter(event))).a(a_2.a());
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
        lifecycleSubject.onNext(LifecycleFragment.FragmentEvent.CREATE_VIEW);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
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

    private static final class SupportFragmentEventFilter implements e_2 {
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
