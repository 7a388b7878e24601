package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
public class LifecycleFragment extends Fragment {

    private final b_2<FragmentEvent> lifecycleSubject = b_2.l();

    public <T> c_2<T> bindUntilEvent(final FragmentEvent event, final c_2<T> source) {
        return source.c(lifecycleSubject.a(new FragmentEventFilter(event))).a(a_2.a());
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

    private static final class FragmentEventFilter implements e_2 {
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
