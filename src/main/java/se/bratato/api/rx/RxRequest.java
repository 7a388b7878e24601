package se.bratato.api.rx;

import f.c.a_2;
import f.c.e_2;
import f.c_2;
import f.f_2;
import f.g_2;
import f.h_2;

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

    public final <T> c_2<T> asObservable(final Class<T> ofClass) {
        return asObservable().c(new e_2<HttpResponse, T>() {
            @Override
            public T call(HttpResponse response) {
                return response.getModel(ofClass);
            }
        });
    }

    public final c_2<Void> asVoidObservable() {
        return asObservable().c(new e_2<HttpResponse, Void>() {
            @Override
            public Void call(HttpResponse httpResponse) {
                return null;
            }
        });
    }

    public final c_2<HttpResponse> asObservable() {
        // make it final so it can be referenced from within the anonymous classes below
        final HttpRequest httpRequest = request();

        c_2<HttpResponse> observable = c_2.a(new c_2.a_2<HttpResponse>() {
            @Override
            public void call(final g_2<? super HttpResponse> subscriber) {

                // run the actual work on a scheduler worker tied to the subscriber
                final f_2.a_2 inner = f.h.a_2.d().a();

                subscriber.add(inner);
                inner.a(new a_2() {
                    @Override
                    public void call() {
                        try {
                            subscriber.onNext(httpRequest.execute());
                            subscriber.onCompleted();

                            // unsubscribing schedules the worker's own unsubscription on the worker
                            subscriber.add(new h_2() {
                                public void unsubscribe() {
                                    inner.a(new a_2() {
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
        }).a(
                f.a.b.a_2.a()    // deliver onNext, onCompleted and onError on this scheduler
        ).a(new a_2() {
            public void call() { // cancel the underlying HTTP request
                httpRequest.cancel();
            }
        });
        if (sDelay > 0) {
            observable = observable.b(sDelay, TimeUnit.SECONDS);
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
