/*
 * Wraps each backend endpoint in a static factory that returns an RxJava Observable. Every method
 * subclasses RxRequest and builds its HttpRequest (path, optional headers, verb and body) inside
 * request(). It exposes the result as a raw HttpResponse, as a parsed model class, or as a Void
 * stream that only signals success or failure. All requests except postAd and editAd attach the
 * shared HEADER_HANDLER, so any of these calls can trigger a category, location or membership
 * refresh and a version check as a side effect of its response headers. hasAccount, getAccountShop
 * and getAccountStatistics subscribe to an inner request and turn an HTTP 404 into a normal value
 * instead of an error.
 */
package se.bratato.api;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import se.bratato.api.http.HttpException;
import se.bratato.api.http.HttpFileBody;
import se.bratato.api.http.HttpHeaders;
import se.bratato.api.http.HttpQuery;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.chat.request.Authentication;
import se.bratato.api.models.chat.request.Conversation;
import se.bratato.api.models.request.BuyNow;
import se.bratato.api.models.request.ChangePassword;
import se.bratato.api.models.request.ContactSupport;
import se.bratato.api.models.request.CreateAccount;
import se.bratato.api.models.request.CreateSession;
import se.bratato.api.models.request.DeleteAd;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.request.PasswordResetToken;
import se.bratato.api.models.request.Phone;
import se.bratato.api.models.request.PhoneCode;
import se.bratato.api.models.request.PostAd;
import se.bratato.api.models.request.PostLead;
import se.bratato.api.models.request.ReportAd;
import se.bratato.api.models.request.SendMessage;
import se.bratato.api.models.request.SendReply;
import se.bratato.api.models.request.UpdateProfile;
import se.bratato.api.models.response.GetAccount;
import se.bratato.api.models.response.GetAccountShop;
import se.bratato.api.models.response.GetAccountStats;
import se.bratato.api.models.response.GetAccountSubscriptions;
import se.bratato.api.models.response.GetAd;
import se.bratato.api.models.response.GetAds;
import se.bratato.api.models.response.GetLeadGenerationForm;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.GetShop;
import se.bratato.api.models.response.SessionAccount;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.UploadFile;
import se.bratato.api.models.response.UploadImage;
import se.bratato.api.rx.RxRequest;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.memberships.MembershipManager;
import se.bratato.account.NewVersionGate;

/**
 * Static-only holder: each public method creates a new RxRequest per call, and the only object the
 * calls share is HEADER_HANDLER together with the singletons it reaches.
 */
public final class ApiWrapper {

    // Forwards the data and application versions announced in response headers.
    private static final HttpHeaders HEADER_HANDLER = new HttpHeaders() {
        // Runs for the headers of each response whose request installs this handler. Keys are
        // compared case-insensitively, since HTTP header names are case-insensitive and their case
        // can differ from the constants.
        @Override
        public void headers(Map<String, String> headers) {
            // Both versions start at 0, so a response carrying neither application-version header
            // still reaches checkVersion below, called as checkVersion(0, 0).
            int recommendedVersion = 0;
            int requiredVersion = 0;

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // The categories, locations and memberships headers are acted on right away, one
                // manager per header, and each receives the raw header string unparsed.
                if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.REQUIRED_CATEGORIES_VERSION)) {
                    CategoryManager.INSTANCE.ensureFresh(entry.getValue());
                } else if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.REQUIRED_LOCATIONS_VERSION)) {
                    LocationManager.INSTANCE.fetchIfStale(entry.getValue());
                } else if (StringUtils.equalsIgnoreCase(entry.getKey(), "Required-Memberships-Version")) {
                    MembershipManager.INSTANCE.fetchMembership(entry.getValue());
                } else if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.RECOMMENDED_APPLICATION_VERSION)) {
                    // Integer.parseInt throws NumberFormatException for an empty or non-numeric
                    // value; the exception leaves this loop and the checkVersion call below is not
                    // reached for that response.
                    recommendedVersion = Integer.parseInt(entry.getValue());
                } else if (StringUtils.equalsIgnoreCase(entry.getKey(), HttpHeader.REQUIRED_APPLICATION_VERSION)) {
                    requiredVersion = Integer.parseInt(entry.getValue());
                }
            }

            // Runs once after the whole map is scanned, so both versions are known together
            // whatever order the headers arrive in. For example, a required header of 40 and a
            // recommended header of 42 give checkVersion(40, 42), required first.
            NewVersionGate.INSTANCE.checkVersion(requiredVersion, recommendedVersion);
        }
    };

    /**
     * Never called: every member is static, so the class is not meant to be instantiated.
     */
    private ApiWrapper() {
    }

    /**
     * GETs the membership list. localeString is sent as Accept-Language, and the unparsed
     * HttpResponse is emitted so the caller reads the body itself.
     */
    public static Observable<HttpResponse> getMemberships(final String localeString) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/memberships")
                        .headerHandler(HEADER_HANDLER)
                        .header(HttpHeader.ACCEPT_LANGUAGE, localeString)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Same shape as getMemberships, but for /categories, with localeString sent as Accept-Language
     * and the raw response emitted.
     */
    public static Observable<HttpResponse> getCategories(final String localeString) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/categories")
                        .headerHandler(HEADER_HANDLER)
                        .header(HttpHeader.ACCEPT_LANGUAGE, localeString)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Same shape as getMemberships, but for /locations; the response headers also pass through
     * HEADER_HANDLER like any other call.
     */
    public static Observable<HttpResponse> getLocations(final String localeString) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/locations")
                        .headerHandler(HEADER_HANDLER)
                        .header(HttpHeader.ACCEPT_LANGUAGE, localeString)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Emits true when the lookup answers with a successful response and false when it answers 404;
     * any other failure is passed on as an error. type supplies the query key through its
     * toString() and string supplies the value, combined by HttpQuery into the single query of
     * /existing_account.
     */
    public static Observable<Boolean> hasAccount(final LoginAccountType type, final String string) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The inner request is subscribed as soon as the outer Observable is subscribed.
                // Its Subscription is kept so the outer subscriber can cancel it further down.
                final Subscription hasAccountSubscription = new RxRequest() {
                    @Override
                    protected HttpRequest request() {
                        return new HttpRequest("/existing_account?%s", new HttpQuery(type.toString(), string).toString())
                                .headerHandler(HEADER_HANDLER)
                                .get();
                    }
                }
                        .asObservable()
                        .subscribe(new Subscriber<HttpResponse>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            // Only an HttpException carrying code 404 becomes a value; network
                            // failures, other status codes and any other Throwable go to the outer
                            // subscriber's onError unchanged.
                            @Override
                            public void onError(Throwable e) {
                                // A 404 means no such account exists
                                if (e instanceof HttpException && ((HttpException) e).getCode() == 404) {
                                    // Completion is sent here because the inner stream has ended
                                    // with this error and will not call onCompleted itself.
                                    subscriber.onNext(false);
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(HttpResponse response) {
                                // The response body is ignored: any emitted response counts as
                                // true, and completion arrives later through the inner
                                // onCompleted.
                                subscriber.onNext(true);
                            }
                        });

                // Bridges the two subscriptions: unsubscribing from the returned Observable
                // cancels the pending inner request, and isUnsubscribed reports the inner state.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        hasAccountSubscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return hasAccountSubscription.isUnsubscribed();
                    }
                });
            }
        });
    }

    /**
     * POSTs the sign-up model to /account and emits the reply parsed as SessionAccount, the same
     * type that createSession and createFacebookSession produce.
     */
    public static Observable<SessionAccount> createAccount(final CreateAccount createAccount) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/account")
                        .headerHandler(HEADER_HANDLER)
                        .post(createAccount);
            }
        }.asObservable(SessionAccount.class);
    }

    /**
     * GET /account with no parameters or body, parsed as GetAccount.
     */
    public static Observable<GetAccount> getAccount() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/account")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAccount.class);
    }

    /**
     * POSTs the credentials model to /sessions and emits the reply as SessionAccount.
     */
    public static Observable<SessionAccount> createSession(final CreateSession createSession) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/sessions")
                        .headerHandler(HEADER_HANDLER)
                        .post(createSession);
            }
        }.asObservable(SessionAccount.class);
    }

    /**
     * The parameter type is written fully qualified because its simple name CreateSession clashes
     * with the imported request model. The call posts to /sessions/facebook.
     */
    public static Observable<SessionAccount> createFacebookSession(final se.bratato.api.models.request.facebook.CreateSession createSession) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/sessions/facebook")
                        .headerHandler(HEADER_HANDLER)
                        .post(createSession);
            }
        }.asObservable(SessionAccount.class);
    }

    /**
     * adId fills the %s placeholder and similarAds the %d one, so ad abc with 3 similar ads
     * requests /ads/abc?banners=true&similar_ads=3. Apart from banners=true this matches getAd.
     */
    public static Observable<GetAd> getAdWithBanners(final String adId, final int similarAds) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s?banners=true&similar_ads=%d", adId, similarAds)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAd.class);
    }

    /**
     * Same as getAdWithBanners without the banners parameter; ad abc with 0 similar ads requests
     * /ads/abc?similar_ads=0.
     */
    public static Observable<GetAd> getAd(final String adId, final int similarAds) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s?similar_ads=%d", adId, similarAds)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAd.class);
    }

    /**
     * Sends DELETE /ads/{adId} with the DeleteAd model as body. The Void stream only reports
     * whether the call succeeded.
     */
    public static Observable<Void> deleteAd(final String adId, final DeleteAd deleteAd) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s", adId)
                        .headerHandler(HEADER_HANDLER)
                        .delete(deleteAd);
            }
        }.asVoidObservable();
    }

    /**
     * POSTs the reply model to the ad's replies resource; the response body is discarded.
     */
    public static Observable<Void> sendAdReply(final String adId, final SendReply sendReply) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s/replies", adId)
                        .headerHandler(HEADER_HANDLER)
                        .post(sendReply);
            }
        }.asVoidObservable();
    }

    /**
     * Declared with the raw Observable type. It returns the untyped stream from asObservable(),
     * which the other methods expose as Observable<HttpResponse>, so callers receive unchecked
     * elements.
     */
    public static Observable sendAdReport(final String adId, final ReportAd reportAd) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s/reports", adId)
                        .headerHandler(HEADER_HANDLER)
                        .post(reportAd);
            }
        }.asObservable();
    }

    /**
     * Lists ads filtered by status.getKey() as the state parameter. status must not be null,
     * because getKey() is called on it inside request().
     */
    public static Observable<GetAds> getAds(final SimpleAd.Status status) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads?state=%s", status.getKey())
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAds.class);
    }

    /**
     * Overload taking a complete URL, handed to HttpRequest as the whole path with no parameters
     * added. The response is still parsed as GetAds.
     */
    public static Observable<GetAds> getAds(final String absoluteUrl) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest(absoluteUrl)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAds.class);
    }

    /**
     * Lists the favorite ads through the /ads resource with favorites=true, parsed as GetAds like
     * the other ad listings.
     */
    public static Observable<GetAds> getFavoriteAds() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads?favorites=true")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAds.class);
    }

    /**
     * top_ads=1 is always the first parameter, and the caller's query follows after &. A query
     * whose string form is q=bike gives /serp?top_ads=1&q=bike.
     */
    public static Observable<GetSerp> getSerp(final HttpQuery serpQuery) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/serp?top_ads=1&%s", serpQuery.toString())
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetSerp.class);
    }

    /**
     * Search with no filter beyond top_ads=1.
     */
    public static Observable<GetSerp> getSerp() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/serp?top_ads=1")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetSerp.class);
    }

    /**
     * Absolute-URL overload: unlike the other two getSerp methods, it does not add top_ads=1, so
     * only the parameters already in the URL are sent.
     */
    public static Observable<GetSerp> getSerp(final String absoluteUrl) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest(absoluteUrl)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetSerp.class);
    }

    /**
     * GETs one shop by id, parsed as GetShop.
     */
    public static Observable<GetShop> getShop(final String shopId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/shops/%s", shopId)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetShop.class);
    }

    /**
     * Shop listings use the search endpoint rather than /shops, adding shop={shopId} after
     * top_ads=1, so the result is a GetSerp like any search.
     */
    public static Observable<GetSerp> getShopAds(final String shopId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/serp?top_ads=1&shop=%s", shopId)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetSerp.class);
    }

    /**
     * POSTs the message model to the shop's contact resource; only success or failure is reported.
     */
    public static Observable<Void> contactShop(final String shopId, final SendMessage sendMessage) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/shops/%s/contact", shopId)
                        .headerHandler(HEADER_HANDLER)
                        .post(sendMessage);
            }
        }.asVoidObservable();
    }

    /**
     * Changes the password with PUT to /account/password. The reply is parsed as SessionAccount,
     * the same type sign-in returns.
     */
    public static Observable<SessionAccount> changePassword(final ChangePassword changePassword) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/account/password")
                        .headerHandler(HEADER_HANDLER)
                        .put(changePassword);
            }
        }.asObservable(SessionAccount.class);
    }

    /**
     * The request and response models share the simple name UpdateProfile. The imported one is the
     * request body, and the response type is written fully qualified.
     */
    public static Observable<se.bratato.api.models.response.UpdateProfile> updateProfile(final UpdateProfile updateProfile) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/account/profile")
                        .headerHandler(HEADER_HANDLER)
                        .put(updateProfile);
            }
        }.asObservable(se.bratato.api.models.response.UpdateProfile.class);
    }

    /**
     * The bytes are wrapped in an IMAGE HttpFileBody before the RxRequest is created. request()
     * captures that one object, so every build of this request sends the same body.
     */
    public static Observable<UploadImage> uploadImage(byte[] data, String fileName, String contentType) {
        final HttpFileBody imageBody = new HttpFileBody(data, HttpFileBody.FileType.IMAGE, fileName, contentType);
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/images")
                        .headerHandler(HEADER_HANDLER)
                        .post(imageBody);
            }
        }.asObservable(UploadImage.class);
    }

    /**
     * Same as uploadImage, but the body is tagged FILE, sent to /files and parsed as UploadFile.
     */
    public static Observable<UploadFile> uploadFile(byte[] data, String fileName, String contentType) {
        final HttpFileBody fileBody = new HttpFileBody(data, HttpFileBody.FileType.FILE, fileName, contentType);
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/files")
                        .headerHandler(HEADER_HANDLER)
                        .post(fileBody);
            }
        }.asObservable(UploadFile.class);
    }

    /**
     * POSTs the reset-token model to /password_resets and reports only success or failure.
     */
    public static Observable<Void> requestToken(final PasswordResetToken token) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/password_resets")
                        .headerHandler(HEADER_HANDLER)
                        .post(token);
            }
        }.asVoidObservable();
    }

    /**
     * The token goes into the path of a PUT without a body, so token xyz updates
     * /verifications/xyz. The reply is parsed as SessionAccount.
     */
    public static Observable<SessionAccount> verifyAccount(final String token) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/verifications/%s", token)
                        .headerHandler(HEADER_HANDLER)
                        .put();
            }
        }.asObservable(SessionAccount.class);
    }

    /**
     * Marks an ad as favorite with a body-less POST to /favorites/{adId}; deleteFavorite removes
     * the same resource with DELETE.
     */
    public static Observable<Void> addFavorite(final String adId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/favorites/%s", adId)
                        .headerHandler(HEADER_HANDLER)
                        .post();
            }
        }.asVoidObservable();
    }

    /**
     * Body-less DELETE of the same /favorites/{adId} resource that addFavorite creates.
     */
    public static Observable<Void> deleteFavorite(final String adId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/favorites/%s", adId)
                        .headerHandler(HEADER_HANDLER)
                        .delete();
            }
        }.asVoidObservable();
    }

    /**
     * Body-less POST to the ad's confirmation resource; only success or failure is reported.
     */
    public static Observable<Void> confirmAd(final String adId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s/confirmation", adId)
                        .headerHandler(HEADER_HANDLER)
                        .post();
            }
        }.asVoidObservable();
    }

    /**
     * Emits the /favorites body parsed as a String array instead of a model class.
     */
    public static Observable<String[]> getFavorites() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/favorites")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(String[].class);
    }

    /**
     * POSTs the support request model; the response body is discarded.
     */
    public static Observable<Void> contactSupport(final ContactSupport contactSupport) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/support_requests")
                        .headerHandler(HEADER_HANDLER)
                        .post(contactSupport);
            }
        }.asVoidObservable();
    }

    /**
     * Unlike every other call except editAd, the caller supplies the header handler.
     * HEADER_HANDLER's refreshes and version check happen for this response only if the given
     * handler performs them. adFormVersion is sent as Ad-Form-Version alongside the PostAd body.
     */
    public static Observable<se.bratato.api.models.response.PostAd> postAd(final PostAd postAd, final String adFormVersion, final HttpHeaders headerHandler) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads")
                        .headerHandler(headerHandler)
                        .header("Ad-Form-Version", adFormVersion)
                        .post(postAd);
            }
        }.asObservable(se.bratato.api.models.response.PostAd.class);
    }

    /**
     * Edits with a PUT to /ads/{adId}. It reuses postAd's request model, response type,
     * caller-supplied handler and Ad-Form-Version header.
     */
    public static Observable<se.bratato.api.models.response.PostAd> editAd(final PostAd postAd, final String adId,
                                                final String adFormVersion, final HttpHeaders headerHandler) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/ads/%s", adId)
                        .headerHandler(headerHandler)
                        .header("Ad-Form-Version", adFormVersion)
                        .put(postAd);
            }
        }.asObservable(se.bratato.api.models.response.PostAd.class);
    }

    /**
     * GETs the edit form for an ad as a raw HttpResponse, leaving the body for the caller to read.
     */
    public static Observable<HttpResponse> getEditAdForm(final String adId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/edit_ad_forms/%s", adId)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    public static Observable<HttpResponse> getEditAdForm(final String adId, final String treeField, final String parent) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                // treeField and parent are each wrapped as a one-element JSON-style string array:
                // field size with parent large gives tree_fields=["size"]&parents=["large"]. The
                // values are inserted as given, with no escaping in this code.
                return new HttpRequest("/edit_ad_forms/%s?tree_fields=[\"%s\"]&parents=[\"%s\"]", adId, treeField, parent)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Form for a new ad, addressed by two integer category levels and the ad type key. Levels 10
     * and 1020 with type key k give /post_ad_forms/10/1020/k.
     */
    public static Observable<HttpResponse> getPostAdForm(final int level2, final int level3,
                                                             final AdType type) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/post_ad_forms/%d/%d/%s", level2, level3, type.getKey())
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Adds the same tree_fields and parents pair as the edit-form overload, after the two levels
     * and the type key.
     */
    public static Observable<HttpResponse> getPostAdForm(final int level2, final int level3,
                                                             final AdType type, final String treeField, final String parent) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/post_ad_forms/%d/%d/%s?tree_fields=[\"%s\"]&parents=[\"%s\"]",
                        level2, level3, type.getKey(), treeField, parent)
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    /**
     * POSTs the BuyNow model to /offer/buy_now and emits the raw HttpResponse.
     */
    public static Observable<HttpResponse> buyNow(final BuyNow buyNow) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/offer/buy_now")
                        .headerHandler(HEADER_HANDLER)
                        .post(buyNow);
            }
        }.asObservable();
    }

    /**
     * Same endpoint and PhoneCode body as verifyPhoneAuthenticated; this variant discards the
     * response, while the other parses it as GetAccount.
     */
    public static Observable<Void> verifyPhone(final PhoneCode phoneCode) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/verifications/phone/verify")
                        .headerHandler(HEADER_HANDLER)
                        .post(phoneCode);
            }
        }.asVoidObservable();
    }

    /**
     * The request is identical to verifyPhone's; only the result handling differs, with the reply
     * read as GetAccount.
     */
    public static Observable<GetAccount> verifyPhoneAuthenticated(final PhoneCode phoneCode) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/verifications/phone/verify")
                        .headerHandler(HEADER_HANDLER)
                        .post(phoneCode);
            }
        }.asObservable(GetAccount.class);
    }

    /**
     * Resending uses PUT with the Phone model as body, while verifying uses POST.
     */
    public static Observable<Void> resendVerificationCode(final Phone phoneNumber) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/verifications/phone/resend")
                        .headerHandler(HEADER_HANDLER)
                        .put(phoneNumber);
            }
        }.asVoidObservable();
    }

    /**
     * Lead form for a category id and ad type key; category 5 with type key k requests
     * /lead_generation_forms/5/k.
     */
    public static Observable<GetLeadGenerationForm> getLeadGenerationForm(final int categoryId, final AdType type) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/lead_generation_forms/%d/%s", categoryId, type.getKey())
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetLeadGenerationForm.class);
    }

    /**
     * POSTs the lead model to /leads/create; only success or failure is reported.
     */
    public static Observable<Void> postLeads(final PostLead request) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/leads/create")
                        .headerHandler(HEADER_HANDLER)
                        .post(request);
            }
        }.asVoidObservable();
    }

    /**
     * The response type is fully qualified because its simple name matches the imported chat
     * request model Authentication.
     */
    public static Observable<se.bratato.api.models.chat.response.Authentication> authenticateChat(final Authentication auth) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/chat/authentication")
                        .headerHandler(HEADER_HANDLER)
                        .post(auth);
            }
        }.asObservable(se.bratato.api.models.chat.response.Authentication.class);
    }

    /**
     * The same name clash as authenticateChat: the imported Conversation is the request, and the
     * response class is written fully qualified.
     */
    public static Observable<se.bratato.api.models.chat.response.Conversation> createConversation(final Conversation conversation) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/chat/conversations")
                        .headerHandler(HEADER_HANDLER)
                        .post(conversation);
            }
        }.asObservable(se.bratato.api.models.chat.response.Conversation.class);
    }

    /**
     * The number is passed through HttpQuery as the phone parameter instead of being inserted
     * directly into the path. The raw response is emitted.
     */
    public static Observable<HttpResponse> verifyPhoneNumberInPostAd(String phoneNumber) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/verifications/phone/verification?%s", new HttpQuery("phone", phoneNumber).toString())
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    /**
     * Emits the account's shop parsed as GetAccountShop, or null followed by completion when the
     * server answers 404, so subscribers must accept a null item. Any other error passes through
     * unchanged.
     */
    public static Observable<GetAccountShop> getAccountShop() {
        return Observable.create(new Observable.OnSubscribe<GetAccountShop>() {
            @Override
            public void call(final Subscriber<? super GetAccountShop> subscriber) {
                final Subscription hasShop = new RxRequest() {
                    @Override
                    protected HttpRequest request() {
                        return new HttpRequest("/account/shop")
                                .headerHandler(HEADER_HANDLER)
                                .get();
                    }
                }
                        .asObservable()
                        .subscribe(new Subscriber<HttpResponse>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Only 404 means there is no shop. The inner stream has already
                                // terminated, so completion is sent here after the null.
                                if (e instanceof HttpException && ((HttpException) e).getCode() == 404) {
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(HttpResponse response) {
                                // The raw stream is parsed here with getModel, because
                                // asObservable() was used instead of the typed overload.
                                subscriber.onNext(response.getModel(GetAccountShop.class));
                            }
                        });

                // Same cancellation bridge as in hasAccount, tying the outer subscriber to the
                // inner request.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        hasShop.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return hasShop.isUnsubscribed();
                    }
                });
            }
        });
    }

    /**
     * GETs the account's subscriptions, parsed as GetAccountSubscriptions; a 404 here is an
     * ordinary error, unlike in getAccountShop.
     */
    public static Observable<GetAccountSubscriptions> getAccountSubscriptions() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/account/subscriptions")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable(GetAccountSubscriptions.class);
    }

    /**
     * Same 404-to-null pattern as getAccountShop, applied to /account/stats and parsed as
     * GetAccountStats.
     */
    public static Observable<GetAccountStats> getAccountStatistics() {
        return Observable.create(new Observable.OnSubscribe<GetAccountStats>() {
            @Override
            public void call(final Subscriber<? super GetAccountStats> subscriber) {
                final Subscription hasStats = new RxRequest() {
                    @Override
                    protected HttpRequest request() {
                        return new HttpRequest("/account/stats")
                                .headerHandler(HEADER_HANDLER)
                                .get();
                    }
                }
                        .asObservable()
                        .subscribe(new Subscriber<HttpResponse>() {
                            @Override
                            public void onCompleted() {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A 404 yields a null item and then completion; every other
                                // failure reaches onError.
                                if (e instanceof HttpException && ((HttpException) e).getCode() == 404) {
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(HttpResponse response) {
                                subscriber.onNext(response.getModel(GetAccountStats.class));
                            }
                        });

                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        hasStats.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return hasStats.isUnsubscribed();
                    }
                });
            }
        });
    }

    /**
     * GETs the job-seeker profile forms as a raw HttpResponse.
     */
    public static Observable<HttpResponse> getMyResumeForms() {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/job_seeker_profile/forms")
                        .headerHandler(HEADER_HANDLER)
                        .get();
            }
        }.asObservable();
    }

    /**
     * PUTs the profile with formVersion in the Job-Seeker-Profile-Form-Version header; only
     * success or failure is reported.
     */
    public static Observable<Void> updateJobSeekerProfile(final JobSeekerProfileRequest request, final String formVersion) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                return new HttpRequest("/job_seeker_profile")
                        .headerHandler(HEADER_HANDLER)
                        .header("Job-Seeker-Profile-Form-Version", formVersion)
                        .put(request);
            }
        }.asVoidObservable();
    }

    public static Observable<Void> applyViaDashBoard(final String adId) {
        return new RxRequest() {
            @Override
            protected HttpRequest request() {
                // Posts a new empty Object as the body instead of using the no-argument post()
                // that addFavorite and confirmAd use; HttpRequest decides how that object is
                // serialized.
                return new HttpRequest("/ads/%s/dashboard_apply", adId)
                        .headerHandler(HEADER_HANDLER)
                        .post(new Object());
            }
        }.asVoidObservable();
    }

}
