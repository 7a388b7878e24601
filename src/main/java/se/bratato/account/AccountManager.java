package se.bratato.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import f.c.e_2;
import f.c_2;
import f.g_2;
import f.h_2;
import f.i.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.a.a.a_2;
import org.apache.a.a.d_2;

import se.bratato.BratatoApplication;
import se.bratato.api.ApiWrapper;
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

    private final HttpHeaders headerInterceptor = new HttpHeaders() {
        @Override
        public void headers(Map<String, String> headers) {
            List requests = new ArrayList();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (d_2.b(entry.getKey(), "Required-Categories-Version")) {
                    requests.add(CategoryManager.INSTANCE.fetchCategories());
                } else if (d_2.b(entry.getKey(), "Required-Locations-Version")) {
                    requests.add(LocationManager.INSTANCE.getOrFetchLocations());
                }
            }
            if (!requests.isEmpty()) {
                c_2.b(requests).e().a(new f.c.b_2<HttpResponse>() {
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

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            BratatoApplication.appContext);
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

    private final b_2<Pair<Login, Login>> loginSubject;
    private final b_2<Pair<Profile, Profile>> profileSubject;
    private final b_2<Pair<Session, Session>> sessionSubject;
    private final b_2<PostAd> postAdSubject;
    private final b_2<PostAd> editedAdSubject;
    private final b_2<String> editingAdIdSubject;
    private final b_2<String> confirmedAdSubject;
    private final b_2<Pair<Boolean, SimpleAd>> favoriteChangeSubject;
    private final b_2<Void> refreshSubject;

    private LocationNode defaultLocation;
    private Integer categoryId;
    private boolean seenIntro;
    private boolean seenSearchTooltip;

    AccountManager() {

        Session session = sessionStore.getValue();
        setAuthToken(session == null ? null : session.getToken());

        // Default location
        if (prefs.contains("PREF_STORED_DEFAULT_LOCATION")) {
            int defaultLocationId = prefs.getInt("PREF_STORED_DEFAULT_LOCATION", 0);
            defaultLocation = LocationManager.INSTANCE.getLocation(defaultLocationId);
        }

        seenIntro = prefs.getBoolean("PREF_SEEN_INTRO", false);
        seenSearchTooltip = prefs.getBoolean("PREF_SEEN_SEARCH_TOOLTIP", false);

        loginSubject = b_2.l();
        profileSubject = b_2.l();
        sessionSubject = b_2.l();
        postAdSubject = b_2.l();
        editedAdSubject = b_2.l();
        editingAdIdSubject = b_2.l();
        confirmedAdSubject = b_2.l();
        favoriteChangeSubject = b_2.l();
        refreshSubject = b_2.l();
    }

    public c_2<Pair<Login, Login>> loginChanges() {
        return loginSubject.b();
    }

    public c_2<Pair<Profile, Profile>> profileChanges() {
        return profileSubject.b();
    }

    public c_2<Pair<Session, Session>> sessionChanges() {
        return sessionSubject.b();
    }

    public void logout() {
        updateSession(null);
        applyAccount(null);
    }

    public boolean isLoggedIn() {
        return sessionStore.getValue() != null;
    }

    private void updateSession(Session session) {
        Session previous = sessionStore.getValue();
        if (previous != null && !previous.equals(session) || session != null && !session.equals(previous)) {
            sessionStore.setValue(session);
            setAuthToken(session == null ? null : session.getToken());
            sessionSubject.onNext(new Pair<Session, Session>(previous, session));
        }
    }

    private void applyAccount(Account account) {
        if (account == null) {
            setAccountId(null);
            setPickUpCode(null);
            setProfile((Profile) null);
            setLogin((Login) null);
            setRecentPhoneNumbers((List<PhoneNumber>) null);
            setJobSeeker(null);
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
        return jobSeekerStore.getValue() == null ? false : jobSeekerStore.getValue();
    }

    private void setRecentPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        phoneNumbersStore.setValue(phoneNumbers == null ? null : phoneNumbers.toArray(new PhoneNumber[phoneNumbers.size()]));
    }

    private void setProfile(Profile profile) {
        Profile previous = profileStore.getValue();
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

    public void setAuthToken(String authToken) {
        if (authToken == null) {
            HttpRequest.HEADERS.remove("Authorization");
        } else {
            HttpRequest.HEADERS.put("Authorization", String.format("Bearer %s", authToken));
        }
    }

    public void setDefaultLocation(LocationNode defaultLocation) {
        this.defaultLocation = defaultLocation;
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
        this.categoryId = categoryId == null || CategoryManager.INSTANCE.getCategory(categoryId) == null
                ? null : categoryId;
    }

    public c_2<String> editingAdIdChanges() {
        return editingAdIdSubject.b();
    }

    public c_2<String> confirmedAdChanges() {
        return confirmedAdSubject.b();
    }

    public c_2<Pair<Boolean, SimpleAd>> favoriteChanges() {
        return favoriteChangeSubject.b();
    }

    public c_2<PostAd> postAdChanges() {
        return postAdSubject.b();
    }

    public c_2<PostAd> editAdChanges() {
        return editedAdSubject.b();
    }

    public c_2<Void> refreshChanges() {
        return refreshSubject.b();
    }

    public c_2<PostAd> postAd(se.bratato.api.models.request.PostAd postAd, String email) {
        return ApiWrapper.postAd(postAd, email, headerInterceptor).b(new f.c.b_2<PostAd>() {
            @Override public void call(PostAd postAd) {
                postAdSubject.onNext(postAd);
            }
        }).a(errorHandler);
    }

    public c_2<PostAd> editAd(se.bratato.api.models.request.PostAd postAd, final String id, String pickUpCode) {
        editingAdIdSubject.onNext(id);
        return ApiWrapper.editAd(postAd, id, pickUpCode, headerInterceptor).b(new f.c.b_2<PostAd>() {
            @Override public void call(PostAd postAd) {
                editedAdSubject.onNext(postAd);
            }
        }).a(errorHandler);
    }

    public c_2<Void> addFavorite(final SimpleAd ad) {
        return ApiWrapper.addFavorite(ad.getId()).b(new f.c.b_2<Void>() {
            @Override
            public void call(Void v) {
                String[] favoriteIds = favoriteIdsStore.getValue();
                favoriteIdsStore.setValue(a_2.b(favoriteIds, ad.getId()));
                favoriteChangeSubject.onNext(new Pair<Boolean, SimpleAd>(true, ad));
            }
        });
    }

    public c_2<Void> removeFavorite(final SimpleAd ad) {
        return ApiWrapper.deleteFavorite(ad.getId()).b(new f.c.b_2<Void>() {
            @Override
            public void call(Void v) {
                String[] favoriteIds = favoriteIdsStore.getValue();
                if (favoriteIds != null) {
                    favoriteIdsStore.setValue(a_2.c(favoriteIds, ad.getId()));
                }
                favoriteChangeSubject.onNext(new Pair<Boolean, SimpleAd>(false, ad));
            }
        });
    }

    public c_2<Boolean> isFavorite(final String adId) {
        return c_2.a(new c_2.a_2<Boolean>() {
            @Override
            public void call(final g_2<? super Boolean> subscriber) {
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

                final h_2 fetch = getFavorites().a(new f.c.b_2<String[]>() {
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
                }, new ErrorHandler());

                subscriber.add(new h_2() {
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

    public c_2<String[]> getFavorites() {
        return ApiWrapper.getFavorites().b(new f.c.b_2<String[]>() {
            @Override
            public void call(String[] favorites) {
                favoriteIdsStore.setValue(favorites);
            }
        });
    }

    public c_2<Void> deleteAd(final String id, String pickUpCode) {
        DeleteAd.Ad ad = new DeleteAd.Ad(pickUpCode);
        return ApiWrapper.deleteAd(id, new DeleteAd(ad)).b(new f.c.b_2<Void>() {
            @Override
            public void call(Void v) {
                editingAdIdSubject.onNext(id);
            }
        });
    }

    public c_2<Void> confirmAd(final String id) {
        return ApiWrapper.confirmAd(id).b(new f.c.b_2<Void>() {
            @Override
            public void call(Void v) {
                confirmedAdSubject.onNext(id);
            }
        });
    }

    public c_2<SessionAccount> changePassword(ChangePassword changePassword) {
        return ApiWrapper.changePassword(changePassword).b(new f.c.b_2<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public c_2<Profile> updateProfile(se.bratato.api.models.request.Profile profile) {
        return ApiWrapper.updateProfile(new se.bratato.api.models.request.UpdateProfile(profile)).c(new e_2<UpdateProfile, Profile>() {
            @Override
            public Profile call(UpdateProfile updateProfile) {
                return updateProfile.getProfile();
            }
        }).b(new f.c.b_2<Profile>() {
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
        return !d_2.a(getLogin().getEmail());
    }

    public String getPhoneNumber(boolean verified) {
        for (PhoneNumber phoneNumber : getPhoneNumbers()) {
            if (phoneNumber.isVerified() || !verified) {
                return phoneNumber.getNumber();
            }
        }
        return null;
    }

    public c_2<SessionAccount> createSession(String email, String password) {
        se.bratato.api.models.request.Session session = new se.bratato.api.models.request.Session(email, password);
        return ApiWrapper.createSession(new CreateSession(session)).b(new f.c.b_2<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public c_2<SessionAccount> createFacebookSession(String firstName, String lastName, String email,
                                                     String facebookId, String facebookToken) {

        se.bratato.api.models.request.facebook.Session session = new se.bratato.api.models.request.facebook.Session(
                firstName, lastName, email, facebookId, facebookToken);
        return ApiWrapper.createFacebookSession(new se.bratato.api.models.request.facebook.CreateSession(session)).b
                (new f.c.b_2<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public c_2<SessionAccount> createAccount(CreateAccount createAccount) {
        return ApiWrapper.createAccount(createAccount).b(new f.c.b_2<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public c_2<Void> verifyPhone(PhoneCode phoneCode) {
        return isLoggedIn() ? ApiWrapper.verifyPhoneAuthenticated(phoneCode).b(new f.c.b_2<GetAccount>() {
            @Override
            public void call(GetAccount getAccount) {
                applyAccount(getAccount.getAccount());
            }
        }).c(new e_2<GetAccount, Void>() {
            @Override
            public Void call(GetAccount getAccount) {
                return null;
            }
        }) : ApiWrapper.verifyPhone(phoneCode);
    }

    public c_2<GetAccount> fetchAccount() {
        return ApiWrapper.getAccount().b(new f.c.b_2<GetAccount>() {
            @Override
            public void call(GetAccount getAccount) {
                applyAccount(getAccount.getAccount());
            }
        });
    }

    public List<PhoneNumber> getPhoneNumbers() {
        PhoneNumber[] phoneNumbers = phoneNumbersStore.getValue();
        return phoneNumbers == null ? new ArrayList<PhoneNumber>() : Arrays.asList(phoneNumbers);
    }

    public c_2<List<PhoneNumber>> recentPhoneNumbers() {
        return c_2.a(new c_2.a_2<List<PhoneNumber>>() {
            @Override
            public void call(final g_2<? super List<PhoneNumber>> subscriber) {
                if (!isLoggedIn()) {
                    subscriber.onNext(new ArrayList<PhoneNumber>());
                    subscriber.onCompleted();
                } else {
                    final h_2 fetch = fetchAccount().c(new e_2<GetAccount, List<PhoneNumber>>() {
                        @Override
                        public List<PhoneNumber> call(GetAccount getAccount) {
                            return getAccount.getAccount().getRecentPhoneNumbers();
                        }
                    }).b(subscriber);

                    subscriber.add(new h_2() {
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

    public c_2<SessionAccount> verifyAccount(String verificationKey) {
        return ApiWrapper.verifyAccount(verificationKey).b(new f.c.b_2<SessionAccount>() {
            @Override
            public void call(SessionAccount sessionAccount) {
                applyAccount(sessionAccount.getAccount());
                updateSession(sessionAccount.getSession());
            }
        });
    }

    public void setSeenIntro(boolean seenIntro) {
        this.seenIntro = true;

        prefs.edit().putBoolean("PREF_SEEN_INTRO", seenIntro).apply();
    }

    public boolean isSeenIntro() {
        return seenIntro;
    }

    /**
     * Determines if an account value is that of the current account or not.
     */
    public static boolean isCurrentAccount(String accountId) {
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
