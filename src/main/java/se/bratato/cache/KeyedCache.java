package se.bratato.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Keyed cache provides caches for small sets of types of objects.
 * <p/>
 * Methods operate on the selected cache which defaults to the first key in the set given.
 *
 * @param <T> the type of object to keep in each cache.
 */
public final class KeyedCache<T> {

    private final Map<String, VersionedCache<T>> caches;
    private String selectedKey;

    public KeyedCache(final Class<T> klass, final String baseKey, final Set<String> keys) {
        caches = new HashMap<>();
        for (final String key : keys) {
            caches.put(key, new VersionedCache<>(baseKey + "." + key, klass));
            if (selectedKey == null) {
                selectedKey = key;
            }
        }
    }

    /**
     * Select a cache by key. Then returns the selected cache as an observable.
     *
     * @param key name of selected cache.
     * @return observable of selected cache.
     */
    public Observable<T> select(final String key) {
        selectedKey = key;
        return asObservable();
    }

    /**
     * Compare given version with the version of the selected cache.
     *
     * @param version the version given.
     * @return {@code true} if given version equals the version of the selected cache.
     */
    public boolean hasVersion(final String version) {
        return caches.get(selectedKey).matchesVersion(version);
    }

    public String getVersion() {
        return caches.get(selectedKey).getVersion();
    }

    public void putValue(final String version, final T value, final String key) {
        caches.get(key).setValueWithVersion(value, version);
    }

    public T getValue() {
        return caches.get(selectedKey).getValue();
    }

    public final Observable<T> asObservable() {
        final String key = selectedKey;
        return Observable.create(new Observable.OnSubscribe() {

            @Override
            @SuppressWarnings("unchecked")
            public void call(final Object objectSubscriber) {
                subscribe((Subscriber<? super T>) objectSubscriber);
            }

            public void subscribe(final Subscriber<? super T> subscriber) {
                final Scheduler.Worker worker = Schedulers.io().createWorker();
                subscriber.add(worker);
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        try {
                            subscriber.add(new Subscription() {

                                @Override
                                public void unsubscribe() {
                                    worker.schedule(new Action0() {
                                        @Override
                                        public void call() {
                                            worker.unsubscribe();
                                        }
                                    });
                                }

                                @Override
                                public boolean isUnsubscribed() {
                                    return subscriber.isUnsubscribed();
                                }
                            });
                            subscriber.onNext(caches.get(key).getValue());
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        });
    }

    public void clearAll() {
        for (Map.Entry<String, VersionedCache<T>> cacheEntry : caches.entrySet()) {
            cacheEntry.getValue().setValueWithVersion(null, null);
        }
    }
}
