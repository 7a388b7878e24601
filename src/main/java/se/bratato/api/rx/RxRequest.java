package se.bratato.api.rx;

import rx.functions.Action0;
import rx.functions.Func1;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;

import java.util.concurrent.TimeUnit;

import se.bratato.api.http.HttpException;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;

/**
 * Base class for asynchronous resource requests.
 */
public abstract class RxRequest {
    private static int sDelay = 0;

    public static void setDelay(int delay) {
        sDelay = delay;
    }

    public final <T> Observable<T> asObservable(final Class<T> ofClass) {
        return asObservable().map(new Func1<HttpResponse, T>() {
            @Override
            public T call(HttpResponse response) {
                return response.getModel(ofClass);
            }
        });
    }

    public final Observable<Void> asVoidObservable() {
        return asObservable().map(new Func1<HttpResponse, Void>() {
            @Override
            public Void call(HttpResponse httpResponse) {
                return null;
            }
        });
    }

    public final Observable<HttpResponse> asObservable() {
        // make it final so it can be referenced from within the anonymous classes below
        final HttpRequest httpRequest = request();

        Observable<HttpResponse> observable = Observable.create(new Observable.OnSubscribe<HttpResponse>() {
            @Override
            public void call(final Subscriber<? super HttpResponse> subscriber) {

                // run the actual work on a scheduler worker tied to the subscriber
                final Scheduler.Worker inner = rx.schedulers.Schedulers.io().createWorker();

                subscriber.add(inner);
                inner.schedule(new Action0() {
                    @Override
                    public void call() {
                        try {
                            subscriber.onNext(httpRequest.execute());
                            subscriber.onCompleted();

                            // unsubscribing schedules the worker's own unsubscription on the worker
                            subscriber.add(new Subscription() {
                                public void unsubscribe() {
                                    inner.schedule(new Action0() {
                                        public void call() {
                                            inner.unsubscribe();
                                        }
                                    });
                                }

                                public boolean isUnsubscribed() {
                                    return subscriber.isUnsubscribed();
                                }
                            });

                        } catch(HttpException e) {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        }).observeOn(
                rx.android.schedulers.AndroidSchedulers.mainThread()    // deliver onNext, onCompleted and onError on this scheduler
        ).doOnUnsubscribe(new Action0() {
            public void call() { // cancel the underlying HTTP request
                httpRequest.cancel();
            }
        });
        if (sDelay > 0) {
            observable = observable.delay(sDelay, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread());
        }
        return observable;
    }

    /**
     * Forms the actual request to the API.
     *
     * @return the executable request
     */
    protected abstract HttpRequest request();

}
