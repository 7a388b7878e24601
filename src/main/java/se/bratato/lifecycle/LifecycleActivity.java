/*
 * Lets subscribers stop listening when the activity reaches a chosen lifecycle stage. Each
 * lifecycle callback pushes its event into a shared PublishSubject before calling super, and
 * bindUntilEvent delivers the source's items on the main thread until the matching event arrives.
 * A PublishSubject does not replay, so an event emitted before binding will not end the stream;
 * only its next occurrence will.
 */
package se.bratato.lifecycle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Base activity that uses a lifecycle observable to determine when to unsubscribe from asynchronous requests.
 */
public class LifecycleActivity extends AppCompatActivity {

    private final PublishSubject<ActivityEvent> lifecycleSubject = PublishSubject.create();

    /**
     * Mirrors the source until this activity emits the given lifecycle event.
     */
    public <T> Observable<T> bindUntilEvent(final ActivityEvent event, final Observable<T> source) {
        // takeUntil completes the returned stream and unsubscribes from the source as soon as the
        // filtered subject emits once.
        return source.observeOn(AndroidSchedulers.mainThread()).takeUntil(lifecycleSubject.filter(new ActivityEventFilter(event)));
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

    /**
     * Casts each emitted item to ActivityEvent and matches by identity, which works because enum
     * constants are singletons.
     */
    private static class ActivityEventFilter implements rx.functions.Func1 {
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
