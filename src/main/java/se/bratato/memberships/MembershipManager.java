package se.bratato.memberships;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import se.bratato.account.SettingsManager;
import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.response.GetMemberships;
import se.bratato.cache.KeyedCache;
import se.bratato.ui.LocaleHelper;

/**
 * Fetches the memberships the market offers from the backend, holds a keyed cache of them per
 * locale and publishes the memberships of the current locale to any subscribers, the same way
 * CategoryManager does with categories.
 */
public enum MembershipManager {
    INSTANCE;

    private final PublishSubject<List<GetMemberships.Membership>> membershipsSubject = PublishSubject.create();

    private List<GetMemberships.Membership> memberships;

    private KeyedCache<GetMemberships> membershipsCache;
    private Observable<HttpResponse> pendingRequest;

    MembershipManager() {
        reloadMemberships();
    }

    private void reloadMemberships() {
        membershipsCache = new KeyedCache<>(GetMemberships.class, "memberships", LocaleHelper.getLocaleNames().keySet());

        final String localeTag = LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale());
        GetMemberships cachedMemberships = membershipsCache.select(localeTag).toBlocking().last();
        if (cachedMemberships != null) {
            HttpRequest.HEADERS.put("Memberships-Version", membershipsCache.getVersion());
            setMemberships(cachedMemberships);
        }
    }

    public void refresh() {
        membershipsCache.clearAll();
        reloadMemberships();
    }

    public boolean hasMemberships() {
        return memberships != null;
    }

    /**
     * @return the memberships of the current locale, empty until they are loaded.
     */
    public List<GetMemberships.Membership> getMemberships() {
        return memberships == null ? Collections.<GetMemberships.Membership>emptyList() : memberships;
    }

    public Observable<List<GetMemberships.Membership>> observeMemberships() {
        return membershipsSubject.asObservable();
    }

    /**
     * Fetches the memberships again when the backend requires another version than the cached one.
     */
    public void fetchMembership(String requiredVersion) {
        if (!membershipsCache.hasVersion(requiredVersion)) {
            requestMemberships().subscribe(new Action1<HttpResponse>() {
                @Override
                public void call(HttpResponse response) {
                    // The response is stored and applied by requestMemberships()
                }
            }, new ErrorHandler());
        }
    }

    /**
     * Fetches the memberships from the backend for every known locale. Concurrent calls share the
     * same request while it is in flight.
     *
     * @return Request shared for all concurrent calls while in flight.
     */
    public synchronized Observable<HttpResponse> requestMemberships() {
        if (pendingRequest != null) {
            return pendingRequest;
        }

        pendingRequest = Observable.merge(Observable.from(LocaleHelper.getLocaleNames().keySet())
                .map(new Func1<String, Observable<HttpResponse>>() {
                    @Override
                    public Observable<HttpResponse> call(final String locale) {
                        return ApiWrapper.getMemberships(locale).doOnNext(new Action1<HttpResponse>() {
                            @Override
                            public void call(final HttpResponse response) {
                                final GetMemberships model = response.getModel(GetMemberships.class);
                                final String version = response.getHeader(HttpHeader.VERSION);
                                HttpRequest.HEADERS.put("Memberships-Version", version);
                                membershipsCache.putValue(version, model, locale);

                                if (LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()).equals(locale)) {
                                    setMemberships(model);
                                }
                            }
                        });
                    }
                }))
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        pendingRequest = null;
                    }
                })
                .cache();

        return pendingRequest;
    }

    /**
     * Publishes the cached memberships of the given locale, for example after the language
     * changed.
     */
    public void reloadMembership(final String localeTag) {
        membershipsCache.select(localeTag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GetMemberships>() {
                    @Override
                    public void call(GetMemberships cached) {
                        if (cached != null) {
                            setMemberships(cached);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throw new IllegalStateException(throwable);
                    }
                });
    }

    /**
     * @return the membership's free level, the one a user has without paying, or null if it has
     * none.
     */
    public static GetMemberships.Membership.Level findFreeLevel(GetMemberships.Membership membership) {
        if (membership.getLevels() != null) {
            for (GetMemberships.Membership.Level level : membership.getLevels()) {
                if (level.isFree()) {
                    return level;
                }
            }
        }
        return null;
    }

    private void setMemberships(GetMemberships model) {
        memberships = model.getMemberships() == null
                ? Collections.<GetMemberships.Membership>emptyList()
                : model.getMemberships();
        membershipsSubject.onNext(memberships);
    }
}
