/*
 * Keeps the signed-in account's state (session, login, profile, id, pick-up code, phone numbers,
 * favorites and job-seeker flag) in separate ObjectCaches, and wraps ApiWrapper calls so that each
 * successful response updates that state and notifies subscribers through PublishSubjects. Calls
 * that return a SessionAccount apply the returned account first and the session second. The
 * session's token goes into the static HttpRequest.HEADERS map as the Authorization header, and
 * logout clears it. Ad posting and editing watch response headers for required category or
 * location versions, refetch those, and then emit a refresh signal; the error handler also emits
 * that signal for most error codes. A few plain UI preferences (default location, intro and
 * tooltip flags) are kept in the default SharedPreferences.
 */
package se.bratato.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import se.bratato.BratatoApplication;
import se.bratato.api.ApiWrapper;
import se.bratato.api.HttpHeader;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpHeaders;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.request.ChangePassword;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.CreateSession;
import se.bratato.api.models.request.DeleteAd;
import se.bratato.api.models.request.PhoneCode;
import se.bratato.api.models.response.Account;
import se.bratato.api.models.response.GetAccount;
import se.bratato.api.models.response.Login;
import se.bratato.api.models.response.PhoneNumber;
import se.bratato.api.models.response.PostAd;
import se.bratato.api.models.response.Profile;
import se.bratato.api.models.response.Session;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.UpdateProfile;
import se.bratato.cache.ObjectCache;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree.LocationNode;

public enum AccountManager {

    INSTANCE;

    /**
     * Error hook for ad posting and editing. Codes 0 and 426 get the base ErrorHandler treatment,
     * 410 is ignored, and any other code only emits on refreshSubject. It reads refreshSubject
     * when called, so that field being assigned later in the constructor does not matter.
     */
    private final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        protected void onCode(int code) {
            switch (code) {
                case 0:
                case 426:
                    super.onCode(code);
                    break;
                case 410:
                    break;
                default:
                    refreshSubject.onNext(null);
                    break;
            }
        }
    };

    /**
     * Inspects the headers of ad post and edit responses. Each header naming a required categories
     * or locations version, compared case-insensitively, queues the matching refetch.
     */
    private final HttpHeaders headerInterceptor = new HttpHeaders() {
        @Override
        public void headers(Map<String, String> headers) {
            List requests = new ArrayList();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.REQUIRED_CATEGORIES_VERSION)) {
                    requests.add(CategoryManager.INSTANCE.fetchCategories());
                } else if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.REQUIRED_LOCATIONS_VERSION)) {
                    requests.add(LocationManager.INSTANCE.getOrFetchLocations());
                }
            }
            // merge runs the queued fetches together and last waits until all of them finish, so
            // refresh fires once even when both headers appear. An empty list is skipped because
            // last would fail with no item. The error path also emits refresh, so listeners hear
            // back whether the refetch succeeded or not.
            if (!requests.isEmpty()) {
                Observable.merge(requests).last().subscribe(new rx.functions.Action1<HttpResponse>() {
                    @Override
                    public void call(HttpResponse response) {
                        refreshSubject.onNext(null);
                    }
                }, new ErrorHandler() {
                    @Override
                    protected void onCode(int code) {
                        refreshSubject.onNext(null);
                    }
                });
            }
        }
    };

    /**
     * Only the UI preferences live here; account data uses the ObjectCache stores below.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            BratatoApplication.appContext);
    /**
     * All stores except sessionStore and favoriteIdsStore are written as a group by applyAccount.
     * Favorite ids are filled only by getFavorites, edited by addFavorite and removeFavorite, and
     * cleared on logout.
     */
    private final ObjectCache<String> accountIdStore = new ObjectCache<String>("accountId", String.class);
    private final ObjectCache<String> pickUpCodeStore = new ObjectCache<String>("accountPickUpCode", String.class);
    private final ObjectCache<Profile> profileStore = new ObjectCache<Profile>("accountProfile", Profile.class);
    private final ObjectCache<Login> loginStore = new ObjectCache<Login>("accountLogin", Login.class);
    private final ObjectCache<Session> sessionStore = new ObjectCache<Session>("session", Session.class);
    private final ObjectCache<PhoneNumber[]> phoneNumbersStore = new ObjectCache<PhoneNumber[]>("phoneNumbers",
            PhoneNumber[].class);
    private final ObjectCache<String[]> favoriteIdsStore = new ObjectCache<String[]>("favoriteIds",
            String[].class);
    private final ObjectCache<Boolean> jobSeekerStore = new ObjectCache<Boolean>("jobSeekerProfile",
            Boolean.class);

    /**
     * The change streams carry (previous, current) pairs and emit only when the stored value
     * actually differs. PublishSubjects are hot, so subscribers see only changes made after they
     * subscribe.
     */
    private final PublishSubject<Pair<Login, Login>> loginSubject;
    private final PublishSubject<Pair<Profile, Profile>> profileSubject;
    private final PublishSubject<Pair<Session, Session>> sessionSubject;
    private final PublishSubject<PostAd> postAdSubject;
    private final PublishSubject<PostAd> editedAdSubject;
    private final PublishSubject<String> editingAdIdSubject;
    private final PublishSubject<String> confirmedAdSubject;
    /**
     * first is true for an added favorite and false for a removed one; second is the ad itself.
     */
    private final PublishSubject<Pair<Boolean, SimpleAd>> favoriteChangeSubject;
    /**
     * Signal with a null payload telling listeners to reload; fired from errorHandler and
     * headerInterceptor.
     */
    private final PublishSubject<Void> refreshSubject;

    /**
     * defaultLocation and the two seen flags are mirrored to prefs; categoryId exists only in
     * memory.
     */
    private LocationNode defaultLocation;
    private Integer categoryId;
    private boolean seenIntro;
    private boolean seenSearchTooltip;

    AccountManager() {

        // Restores the Authorization header from the stored session, so requests made after a
        // restart carry the token.
        Session session = sessionStore.getValue();
        setAuthToken(session == null ? null : session.getToken());

        // Default location
        if (prefs.contains("PREF_STORED_DEFAULT_LOCATION")) {
            // The 0 default is never used, because contains was checked first.
            int defaultLocationId = prefs.getInt("PREF_STORED_DEFAULT_LOCATION", 0);
            defaultLocation = LocationManager.INSTANCE.getLocation(defaultLocationId);
        }

        seenIntro = prefs.getBoolean("PREF_SEEN_INTRO", false);
        seenSearchTooltip = prefs.getBoolean("PREF_SEEN_SEARCH_TOOLTIP", false);

        loginSubject = PublishSubject.create();
        profileSubject = PublishSubject.create();
        sessionSubject = PublishSubject.create();
        postAdSubject = PublishSubject.create();
        editedAdSubject = PublishSubject.create();
        editingAdIdSubject = PublishSubject.create();
        confirmedAdSubject = PublishSubject.create();
        favoriteChangeSubject = PublishSubject.create();
        refreshSubject = PublishSubject.create();
    }

    public Observable<Pair<Login, Login>> loginChanges() {
        return loginSubject.asObservable();
    }

    public Observable<Pair<Profile, Profile>> profileChanges() {
        return profileSubject.asObservable();
    }

    public Observable<Pair<Session, Session>> sessionChanges() {
        return sessionSubject.asObservable();
    }

    /**
     * The session is cleared first, so the Authorization header is gone and session listeners fire
     * before the account data is wiped.
     */
    public void logout() {
        updateSession(null);
        applyAccount(null);
    }

    /**
     * Logged-in state depends only on a stored session, not on account data.
     */
    public boolean isLoggedIn() {
        return sessionStore.getValue() != null;
    }

    private void updateSession(Session session) {
        Session previous = sessionStore.getValue();
        // The condition is true only when the two values differ, so null to null or equal sessions
        // do nothing and no duplicate event is sent. Example: previous S, new null makes the first
        // clause true, so the store is cleared, the header is removed and (S, null) is emitted.
        if (previous != null && !previous.equals(session) || session != null && !session.equals(previous)) {
            sessionStore.setValue(session);
            setAuthToken(session == null ? null : session.getToken());
            sessionSubject.onNext(new Pair<Session, Session>(previous, session));
        }
    }

    /**
     * null wipes every account value, including cached favorites. A non-null account replaces each
     * value but leaves favorites as they were. Login is set before profile here and profile before
     * login on clear, which is the order their subscribers are notified in.
     */
    private void applyAccount(Account account) {
        if (account == null) {
            setAccountId(null);
            setPickUpCode(null);
            setProfile((Profile) null);
            setLogin((Login) null);
            setRecentPhoneNumbers((List<PhoneNumber>) null);
            setJobSeeker(null);
            favoriteIdsStore.setValue(null);
        } else {
            setAccountId(account.getId());
            setPickUpCode(account.getPickUpCode());
            setLogin(account.getLogin());
            setProfile(account.getProfile());
            setRecentPhoneNumbers(account.getRecentPhoneNumbers());
            setJobSeeker(account.getJobSeekerProfile());
        }
    }

    private void setJobSeeker(Boolean jobSeeker) {
        jobSeekerStore.setValue(jobSeeker);
    }

    public boolean isJobSeeker() {
        // A missing flag counts as not a job seeker.
        return jobSeekerStore.getValue() == null ? false : jobSeekerStore.getValue();
    }

    private void setRecentPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        // Converted to an array to match the store's PhoneNumber[] type; null stays null rather
        // than becoming an empty array.
        phoneNumbersStore.setValue(phoneNumbers == null ? null : phoneNumbers.toArray(new PhoneNumber[phoneNumbers.size()]));
    }

    private void setProfile(Profile profile) {
        Profile previous = profileStore.getValue();
        // Same change check as updateSession: (previous, new) is emitted only on a real change.
        if (previous != null && !previous.equals(profile) || profile != null && !profile.equals(previous)) {
            profileStore.setValue(profile);
            profileSubject.onNext(new Pair<Profile, Profile>(previous, profile));
        }
    }

    private void setLogin(Login login) {
        Login previous = loginStore.getValue();
        if (previous != null && !previous.equals(login) || login != null && !login.equals(previous)) {
            loginStore.setValue(login);
            loginSubject.onNext(new Pair<Login, Login>(previous, login));
        }
    }

    private void setAccountId(String accountId) {
        accountIdStore.setValue(accountId);
    }

    private void setPickUpCode(String pickUpCode) {
        pickUpCodeStore.setValue(pickUpCode);
    }

    /**
     * Edits the static HttpRequest.HEADERS map, so the change affects every later request. For
     * example, token abc becomes "Bearer abc", and null removes the header.
     */
    public void setAuthToken(String authToken) {
        if (authToken == null) {
            HttpRequest.HEADERS.remove("Authorization");
        } else {
            HttpRequest.HEADERS.put("Authorization", String.format("Bearer %s", authToken));
        }
    }

    public void setDefaultLocation(LocationNode defaultLocation) {
        this.defaultLocation = defaultLocation;
        // A null location removes the stored id, so on the next start the constructor's contains
        // check leaves defaultLocation null.
        if (defaultLocation != null) {
            prefs.edit().putInt("PREF_STORED_DEFAULT_LOCATION", defaultLocation.getId())
                    .apply();
        } else {
            prefs.edit().remove("PREF_STORED_DEFAULT_LOCATION").apply();
        }
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        // Only ids that CategoryManager can resolve are kept; an unknown id clears the selection
        // just as null does.
        this.categoryId = categoryId == null || CategoryManager.INSTANCE.getCategory(categoryId) == null
                ? null : categoryId;
    }

    public Observable<String> editingAdIdChanges() {
        return editingAdIdSubject.asObservable();
    }

    public Observable<String> confirmedAdChanges() {
        return confirmedAdSubject.asObservable();
    }

    public Observable<Pair<Boolean, SimpleAd>> favoriteChanges() {
        return favoriteChangeSubject.asObservable();
    }

    public Observable<String> getFavoriteRemovals() {
        // Derived from favoriteChanges: keeps only removals (first is false) and emits the removed
        // ad's id.
        return favoriteChangeSubject.asObservable().filter(new Func1<Pair<Boolean, SimpleAd>, Boolean>() {
            @Override
            public Boolean call(Pair<Boolean, SimpleAd> change) {
                return !change.first;
            }
        }).map(new Func1<Pair<Boolean, SimpleAd>, String>() {
            @Override
            public String call(Pair<Boolean, SimpleAd> change) {
                return change.second.getId();
            }
        });
    }

    public Observable<PostAd> postAdChanges() {
        return postAdSubject.asObservable();
    }

    public Observable<PostAd> editAdChanges() {
        return editedAdSubject.asObservable();
    }

    public Observable<Void> refreshChanges() {
        return refreshSubject.asObservable();
    }

    public Observable<PostAd> postAd(se.bratato.api.models.request.PostAd postAd, String adFormVersion) {
        // Success publishes the created ad on postAdSubject. Failures go through errorHandler via
        // doOnError, which still passes the error on to the subscriber.
        return ApiWrapper.postAd(postAd, adFormVersion, headerInterceptor).doOnNext(new rx.functions.Action1<PostAd>() {
            @Override public void call(PostAd postAd) {
                postAdSubject.onNext(postAd);
            }
        }).doOnError(errorHandler);
    }

    public Observable<PostAd> editAd(se.bratato.api.models.request.PostAd postAd, final String id, String adFormVersion) {
        // Emitted at call time, before the request runs, so listeners learn which ad is being
        // edited even if the edit then fails.
        editingAdIdSubject.onNext(id);
        return ApiWrapper.editAd(postAd, id, adFormVersion, headerInterceptor).doOnNext(new rx.functions.Action1<PostAd>() {
            @Override public void call(PostAd postAd) {
                editedAdSubject.onNext(postAd);
            }
        }).doOnError(errorHandler);
    }

    public Observable<Void> addFavorite(final SimpleAd ad) {
        return ApiWrapper.addFavorite(ad.getId()).doOnNext(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void v) {
                // The local list is updated only if it was already loaded; if it was never fetched
                // it stays null, so isFavorite will fetch the server's list. ArrayUtils.add
                // appends without checking for an existing id.
                String[] favoriteIds = favoriteIdsStore.getValue();
                if (favoriteIds != null) {
                    favoriteIdsStore.setValue(ArrayUtils.add(favoriteIds, ad.getId()));
                }
                favoriteChangeSubject.onNext(new Pair<Boolean, SimpleAd>(true, ad));
            }
        });
    }

    public Observable<Void> removeFavorite(final SimpleAd ad) {
        return ApiWrapper.deleteFavorite(ad.getId()).doOnNext(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void v) {
                String[] favoriteIds = favoriteIdsStore.getValue();
                if (favoriteIds != null) {
                    // removeElement drops only the first matching id and leaves the contents
                    // unchanged if the id is absent.
                    favoriteIdsStore.setValue(ArrayUtils.removeElement(favoriteIds, ad.getId()));
                }
                favoriteChangeSubject.onNext(new Pair<Boolean, SimpleAd>(false, ad));
            }
        });
    }

    public Observable<Boolean> isFavorite(final String adId) {
        // Resolves in one of three ways: logged out gives false at once, a loaded favorites list
        // is scanned locally, and otherwise the list is fetched (and stored by getFavorites) and
        // then scanned.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                if (!isLoggedIn()) {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }

                String[] favoriteIds = favoriteIdsStore.getValue();
                if (favoriteIds != null) {
                    boolean contains = false;
                    for (String id : favoriteIds) {
                        if (id.equals(adId)) {
                            contains = true;
                            break;
                        }
                    }
                    subscriber.onNext(contains);
                    subscriber.onCompleted();
                    return;
                }

                final Subscription fetch = getFavorites().subscribe(new rx.functions.Action1<String[]>() {
                    @Override
                    public void call(String[] favorites) {
                        boolean contains = false;
                        for (String id : favorites) {
                            if (id.equals(adId)) {
                                contains = true;
                                break;
                            }
                        }

                        subscriber.onNext(contains);
                        subscriber.onCompleted();
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        subscriber.onError(throwable);
                    }
                });

                // Ties the fetch to this subscriber, so unsubscribing cancels the request.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        fetch.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return fetch.isUnsubscribed();
                    }
                });
            }
        });
    }

    public Observable<String[]> getFavorites() {
        // Each success replaces the stored favorites with the server's list.
        return ApiWrapper.getFavorites().doOnNext(new rx.functions.Action1<String[]>() {
            @Override
            public void call(String[] favorites) {
                favoriteIdsStore.setValue(favorites);
            }
        });
    }

    public Observable<Void> deleteAd(final String id, String reason) {
        DeleteAd.Ad ad = new DeleteAd.Ad(reason);
        return ApiWrapper.deleteAd(id, new DeleteAd(ad)).doOnNext(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void v) {
                // A deleted ad is announced on the same editing-ad-id stream as an edit, but only
                // after the server confirms.
                editingAdIdSubject.onNext(id);
            }
        });
    }

    public Observable<Void> confirmAd(final String id) {
        return ApiWrapper.confirmAd(id).doOnNext(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void v) {
                confirmedAdSubject.onNext(id);
            }
        });
    }

    public Observable<SessionAccount> changePassword(ChangePassword changePassword) {
        return ApiWrapper.changePassword(changePassword).doOnNext(new rx.functions.Action1<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                // The account is applied before the session, so account data is already in place
                // when session listeners run.
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public Observable<Profile> updateProfile(se.bratato.api.models.request.Profile profile) {
        // The response wrapper is unwrapped to its Profile, which setProfile stores and emits only
        // if it differs.
        return ApiWrapper.updateProfile(new se.bratato.api.models.request.UpdateProfile(profile)).map(new Func1<UpdateProfile, Profile>() {
            @Override
            public Profile call(UpdateProfile updateProfile) {
                return updateProfile.getProfile();
            }
        }).doOnNext(new rx.functions.Action1<Profile>() {
            @Override
            public void call(Profile profile) {
                setProfile(profile);
            }
        });
    }

    public LocationNode getDefaultLocation() {
        return defaultLocation;
    }

    public Profile getProfile() {
        return profileStore.getValue();
    }

    public Login getLogin() {
        return loginStore.getValue();
    }

    public String getAccountId() {
        return accountIdStore.getValue();
    }

    public String getPickUpCode() {
        return pickUpCodeStore.getValue();
    }

    public boolean hasEmail() {
        // Requires a stored login; a null or empty email counts as none.
        return !StringUtils.isEmpty(getLogin().getEmail());
    }

    public String getPhoneNumber(boolean verified) {
        // With verified true this returns the first verified number; with false it returns the
        // first number of any kind. For example, [unverified A, verified B] gives B for true and A
        // for false, and no match gives null.
        for (PhoneNumber phoneNumber : getPhoneNumbers()) {
            if (phoneNumber.isVerified() || !verified) {
                return phoneNumber.getNumber();
            }
        }
        return null;
    }

    public Observable<SessionAccount> createSession(String email, String password) {
        se.bratato.api.models.request.Session session = new se.bratato.api.models.request.Session(email, password);
        return ApiWrapper.createSession(new CreateSession(session)).doOnNext(new rx.functions.Action1<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public Observable<SessionAccount> createFacebookSession(String userId, String accessToken, String appId,
                                                     String email, String phone) {

        se.bratato.api.models.request.facebook.Session session = new se.bratato.api.models.request.facebook.Session(
                userId, accessToken, appId, email, phone);
        return ApiWrapper.createFacebookSession(new se.bratato.api.models.request.facebook.CreateSession(session)).doOnNext
                (new rx.functions.Action1<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public Observable<SessionAccount> createAccount(CreateAccount createAccount) {
        return ApiWrapper.createAccount(createAccount).doOnNext(new rx.functions.Action1<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public Observable<Void> verifyPhone(PhoneCode phoneCode) {
        // Logged-in users go to the authenticated endpoint; its returned account is applied and
        // its item is replaced by null to fit the Void type. Otherwise the anonymous endpoint's
        // observable is returned unchanged.
        return isLoggedIn() ? ApiWrapper.verifyPhoneAuthenticated(phoneCode).doOnNext(new rx.functions.Action1<GetAccount>() {
            @Override
            public void call(GetAccount getAccount) {
                applyAccount(getAccount.getAccount());
            }
        }).map(new Func1<GetAccount, Void>() {
            @Override
            public Void call(GetAccount getAccount) {
                return null;
            }
        }) : ApiWrapper.verifyPhone(phoneCode);
    }

    public Observable<GetAccount> fetchAccount() {
        // Every successful fetch overwrites the local account state.
        return ApiWrapper.getAccount().doOnNext(new rx.functions.Action1<GetAccount>() {
            @Override
            public void call(GetAccount getAccount) {
                applyAccount(getAccount.getAccount());
            }
        });
    }

    public List<PhoneNumber> getPhoneNumbers() {
        PhoneNumber[] phoneNumbers = phoneNumbersStore.getValue();
        // Returns an empty ArrayList when nothing is stored; otherwise a fixed-size list backed by
        // the stored array, so add or remove throws.
        return phoneNumbers == null ? new ArrayList<PhoneNumber>() : Arrays.asList(phoneNumbers);
    }

    public Observable<List<PhoneNumber>> recentPhoneNumbers() {
        return Observable.create(new Observable.OnSubscribe<List<PhoneNumber>>() {
            @Override
            public void call(final Subscriber<? super List<PhoneNumber>> subscriber) {
                // Logged out yields an empty list without a request. Logged in always refetches
                // the account, which fetchAccount also stores, and emits its recent numbers,
                // passing errors and completion straight to the subscriber.
                if (!isLoggedIn()) {
                    subscriber.onNext(new ArrayList<PhoneNumber>());
                    subscriber.onCompleted();
                } else {
                    final Subscription fetch = fetchAccount().map(new Func1<GetAccount, List<PhoneNumber>>() {
                        @Override
                        public List<PhoneNumber> call(GetAccount getAccount) {
                            return getAccount.getAccount().getRecentPhoneNumbers();
                        }
                    }).subscribe(subscriber);

                    subscriber.add(new Subscription() {
                        @Override
                        public void unsubscribe() {
                            fetch.unsubscribe();
                        }

                        @Override
                        public boolean isUnsubscribed() {
                            return fetch.isUnsubscribed();
                        }
                    });
                }
            }
        });
    }

    public Observable<SessionAccount> verifyAccount(String verificationKey) {
        return ApiWrapper.verifyAccount(verificationKey).doOnNext(new rx.functions.Action1<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public void setSeenIntro(boolean seenIntro) {
        this.seenIntro = seenIntro;

        // apply writes in the background, while the field serves reads immediately.
        prefs.edit().putBoolean("PREF_SEEN_INTRO", seenIntro).apply();
    }

    public boolean isSeenIntro() {
        return seenIntro;
    }

    /**
     * Determines if an account value is that of the current account or not.
     */
    public static boolean isCurrentAccount(String accountId) {
        // False for a null id or when logged out; otherwise compares the id with the stored
        // account id.
        return accountId != null && INSTANCE.isLoggedIn() && INSTANCE.accountIdStore.getValue().equals(accountId);
    }

    public boolean isSeenSearchTooltip() {
        return seenSearchTooltip;
    }

    public void setSeenSearchTooltip(boolean seenSearchTooltip) {
        this.seenSearchTooltip = seenSearchTooltip;
        prefs.edit().putBoolean("PREF_SEEN_SEARCH_TOOLTIP", seenSearchTooltip).apply();
    }
}
