package se.bratato;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Fails a test in which the app crashes on the main thread: the main-thread scheduler hands such a crash to the
 * thread's handler, which on a device ends the app and here would only print it.
 */
public class Crashes extends ExternalResource {

    private final List<Throwable> crashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previous;

    @Override
    protected void before() {
        previous = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable crash) {
                crashes.add(crash);
            }
        });
    }

    @Override
    protected void after() {
        Thread.currentThread().setUncaughtExceptionHandler(previous);
        if (!crashes.isEmpty()) {
            throw new AssertionError("The app crashed", crashes.get(0));
        }
    }
}
