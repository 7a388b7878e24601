package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v7.app.e_2;

import f.a.b.a_2;
import f.c_2;
import f.i.b_2;

/**
 * Base activity that uses a lifecycle observable to determine when to unsubscribe from asynchronous requests.
 */
public class LifecycleActivity extends e_2 {

    private final b_2<ActivityEvent> lifecycleSubject = b_2.l();

    /**
     * Mirrors the source until this activity emits the given lifecycle event.
     */
    public <T> c_2<T> bindUntilEvent(final ActivityEvent event, final c_2<T> source) {
        return source.c(lifecycleSubject.a(new ActivityEventFilter(event))).a(a_2.a());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        lifecycleSubject.onNext(ActivityEvent.RESUME);
        super.onResume();
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStart() {
        lifecycleSubject.onNext(ActivityEvent.START);
        super.onStart();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    /**
     * Lifecycle events emitted by this activity.
     */
    public enum ActivityEvent {
        CREATE, DESTROY, START, STOP, RESUME, PAUSE
    }

    private static class ActivityEventFilter implements f.c.e_2 {
        private final ActivityEvent event;

        @Override
        public Object call(Object o) {
            return matches((ActivityEvent) o);
        }

        public ActivityEventFilter(ActivityEvent event) {
            this.event = event;
        }

        public Boolean matches(ActivityEvent activityEvent) {
            return event == activityEvent;
        }
    }
}
