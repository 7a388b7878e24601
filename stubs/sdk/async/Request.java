/*
 * Stand-in for the async library's Request, which no registry serves: a small working version over an rx
 * Observable. A request runs its source once, on the first execute; executing it again hands on the same outcome;
 * retry() drops the outcome, so the next execute runs the source again.
 */
package async;

import async.callback.ResultCallback;

import rx.Observable;
import rx.functions.Action1;

public class Request<T> {

    private final Observable<T> source;
    private Observable<T> run;

    public Request(Observable<T> source) {
        this.source = source;
        this.run = source.cache();
    }

    public void execute(final ResultCallback<T> onResult, Action1<Throwable> onError) {
        run.subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                onResult.call(result);
            }
        }, onError);
    }

    public void retry() {
        run = source.cache();
    }
}
