/*
 * Turns an Intent's data URI into at most one Action, delivered through an rx Observable whose
 * OnSubscribe inspects the URI only when something subscribes. A missing intent, a missing or
 * empty URI, and any URI that matches nothing yield a single null item. A tracking parameter is
 * first reported and then stripped, and the cleaned URI is written back into the intent, because
 * the helpers reread intent.getData(). Web links are matched against an ad-details pattern,
 * app-scheme links are sent by substring to one helper per target, and one exact URI selects the
 * market-app update. Helpers either emit a fixed target at once or call ApiWrapper and emit when
 * the response or onCode arrives, in each case by calling onNext with one item, possibly null, and
 * then onCompleted.
 */
package se.bratato.action;

import android.content.Intent;
import android.net.Uri;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import se.bratato.analytics.AdjustTracker;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.http.HttpResponse;
import se.bratato.api.models.AdType;
import se.bratato.api.models.request.Query;
import se.bratato.api.models.response.EditAdForm;
import se.bratato.api.models.response.EnumFilter;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.GetAd;
import se.bratato.api.models.response.GetSerp;
import se.bratato.api.models.response.MoneyFilter;
import se.bratato.category.Category;
import se.bratato.category.CategoryManager;
import se.bratato.resources.StringResources;

/**
 * Collection of static methods for resolving deep links.
 */
public class DeepLinks {

    /**
     * Resolves the data of an {@link Intent} into an {@link se.bratato.action.Action}.
     *
     * @param intent An {@link Intent} to resolve.
     * @return An {@link Observable} emitting an {@link se.bratato.action.Action} if intent contains a deep link,
     * otherwise {@code null}.
     */
    public static Observable<Action> resolve(final Intent intent) {

        // Runs once per subscription, so API requests repeat for each subscriber. The tracking
        // step does not repeat, because the first run removes the parameter from the intent
        // itself.
        return Observable.create(new Observable.OnSubscribe<Action>() {
            @Override
            public void call(final Subscriber<? super Action> subscriber) {
                resolveDeepLink(subscriber);
            }

            // Chooses a branch by scheme first and then by URI text; every branch ends in a helper
            // that emits the result, so nothing is emitted here directly.
            public void resolveDeepLink(final Subscriber<? super Action> subscriber) {
                // A null intent, or a null or empty URI, returns a null item at once, which lets
                // every later step dereference intent.getData() without further checks.
                if (intent == null) {
                    emptyTarget(subscriber);
                    return;
                } else {
                    Uri uri = intent.getData();
                    if (uri == null || StringUtils.isEmpty(uri.toString())) {
                        emptyTarget(subscriber);
                        return;
                    }
                    // The adjust_tracker parameter is reported to AdjustTracker with the original,
                    // uncleaned URI before it is removed from the link.
                    if (uri.getQueryParameter("adjust_tracker") != null) {
                        AdjustTracker.trackDeepLink(uri);
                        String uriString = uri.toString();
                        // Handles the parameter standing first with others after it:
                        // "a?adjust_tracker=x&b=1" becomes "a?b=1", keeping the ? that opens the
                        // query.
                        uriString = uriString.replaceAll("\\?adjust_tracker=[^&]*&", "?");
                        // Removes the parameter when it follows another one or stands alone, up to
                        // the next & or the end: "a?b=1&adjust_tracker=x" becomes "a?b=1", and
                        // "a?adjust_tracker=x" becomes "a".
                        uriString = uriString.replaceAll("[&?]adjust_tracker.*?(?=&|$)", "");
                        uri = Uri.parse(uriString);
                        // Writing back matters because the helpers below read intent.getData()
                        // again rather than receiving this local; without it they would still see
                        // the tracking parameter.
                        intent.setData(uri);
                    }
                }

                // Re-read so the untouched case and the cleaned case both continue with the
                // intent's current URI.
                Uri uri = intent.getData();
                // Web links resolve only to ad details; any other http or https URL yields a null
                // item.
                if (StringUtils.equals(uri.getScheme(), StringResources.getString(R.string.web_scheme_http))
                        || StringUtils.equals(uri.getScheme(), StringResources.getString(R.string.web_scheme_https))) {
                    if (uri.toString().matches(StringResources.getString(R.string.web_deep_link_ad_details_pattern))) {
                        // The ad id is the path text after "/ad/", so the path "/ad/123" gives
                        // "123"; StringUtils returns an empty string when "/ad/" is absent.
                        String adId = StringUtils.substringAfter(uri.getPath(), "/ad/");
                        adDetailById(subscriber, adId);
                    } else {
                        emptyTarget(subscriber);
                    }
                } else if (StringUtils.equals(uri.getScheme(),
                        StringResources.getString(R.string.app_scheme))) {

                    // Markers are tested with contains in this fixed order and the first hit wins,
                    // so a URI containing several markers goes to the earliest one, and reordering
                    // changes results. An app-scheme URI with no marker falls through to an ad
                    // lookup by URL.
                    if (uri.toString().contains(StringResources.getString(R.string.deeplink_post_ad))) {
                        postAd(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_serp))) {
                        searchSerp(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_reject_ad))) {
                        rejectedAd(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_my_ad))) {
                        myAds(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_edit_ad))) {
                        editAd(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_delete_ad))) {
                        deleteAd(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_membership))) {
                        membership(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_buy_now))) {
                        buyNow(subscriber);
                    } else if (uri.toString().contains(StringResources.getString(R.string.deeplink_chat_conversation))) {
                        chatConversation(subscriber);
                    } else {
                        adDetailByUrl(subscriber);
                    }
                } else if (uri.toString().equals(StringResources.getString(R.string.deeplink_update_market_app))) {
                    // Outside the web and app schemes, only an exact match with the update
                    // resource string leads to a target; every other URI gives a null item.
                    updateMarketApp(subscriber);
                } else {
                    emptyTarget(subscriber);
                }
            }

            // Reads category, location, ad_type and query straight from the URI and keeps every
            // other key as a candidate filter. Such candidates can only be interpreted against
            // filter definitions fetched from the server.
            private void searchSerp(final Subscriber<? super Action> subscriber) {
                // The builder collects the target, while query mirrors category, location and ad
                // type for the possible filter request; both are set together so the request
                // matches what is emitted.
                final SerpTarget.Builder builder = new SerpTarget.Builder();
                final Map<String, String> unrecognizedKeys = new HashMap<>();
                final Query query = new se.bratato.api.models.request.Query();
                final Uri uri = intent.getData();
                // getQueryParameterNames lists each name once and getQueryParameter returns the
                // first value, so a repeated parameter contributes only its first value.
                for (String key : uri.getQueryParameterNames()) {
                    String value = uri.getQueryParameter(key);
                    switch (key) {
                        case "category":
                            // A non-integer category or location, such as "abc", is skipped and
                            // leaves that field unset in both the builder and the query.
                            try {
                                int categoryId = Integer.parseInt(value);
                                builder.setCategoryId(categoryId);
                                query.setCategory(categoryId);
                            } catch (NumberFormatException ex) {
                                // Ignore
                            }
                            break;
                        case "location":
                            try {
                                int locationId = Integer.parseInt(value);
                                builder.setLocationId(locationId);
                                query.setLocation(locationId);
                            } catch (NumberFormatException ex) {
                                // Ignore
                            }
                            break;
                        case "ad_type":
                            // The raw value goes to AdType.getAdType unchanged, and whatever it
                            // returns is set on both the builder and the query.
                            AdType adType = AdType.getAdType(value);
                            builder.setAdType(adType);
                            query.setType(adType);
                            break;
                        // The free-text query goes only into the target, not into the server
                        // Query, so it does not affect the filter request below.
                        case "query":
                            builder.setQuery(value);
                            break;
                        default:
                            unrecognizedKeys.put(key, value);
                            break;
                    }
                }

                // With no unrecognized keys, the target is emitted at once, without any network
                // request.
                if (unrecognizedKeys.isEmpty()) {
                    subscriber.onNext(builder.build());
                    subscriber.onCompleted();
                } else {
                    // The Ad Type might have been omitted, let's try to infer it based on category.
                    if (query.getType() == null && query.getCategory() != null) {
                        Category category = CategoryManager.INSTANCE.getCategory(query.getCategory());
                        if (!category.getAllAdTypes().isEmpty()) {
                            List<AdType> adTypes = category.getAllAdTypes();
                            if (!adTypes.isEmpty()) {
                                // The category's first listed ad type is used, and it becomes part
                                // of the emitted target as well as the request.
                                AdType type = adTypes.get(0);
                                builder.setAdType(type);
                                query.setType(type);
                            }
                        }
                    }

                    // When we parse the unrecognizedKeys we need some filter data to match it towards. We need to
                    // request the filter data from the server. Once that returns we can resume.
                    ApiWrapper.getSerp(query.asHttpQuery())
                            .subscribe(new Action1<GetSerp>() {
                                @Override
                                public void call(GetSerp serp) {
                                    // Without filter definitions the extra keys cannot be
                                    // interpreted, so the target is emitted with only the directly
                                    // parsed fields.
                                    if (serp.getSerp().getFilters() == null) {
                                        subscriber.onNext(builder.build());
                                        subscriber.onCompleted();
                                    } else {
                                        // Indexes the definitions by key; if two share a key, the
                                        // later one replaces the earlier.
                                        Map<String, Filter> filters = new HashMap<>();
                                        for (Filter filter : serp.getSerp().getFilters()) {
                                            filters.put(filter.getKey(), filter);
                                        }

                                        // Match one key at the time.
                                        for (Map.Entry<String, String> entry : unrecognizedKeys.entrySet()) {
                                            String key = entry.getKey();
                                            String value = entry.getValue();

                                            if (!filters.containsKey(key)) {
                                                // Ignore invalid filter key.
                                                continue;
                                            }

                                            Filter filter = filters.get(key);

                                            // Assuming that filter exists, let's move on and construct it's
                                            // related filter.
                                            switch (filter.getType()) {
                                                // The filter's type string selects how the value is
                                                // parsed and which request filter is built; any type
                                                // other than enum, money or numeric is skipped.
                                                case "enum": {
                                                    List<EnumFilter.Value> keyValues = ((EnumFilter) filter).getValues();
                                                    // Values are split on commas with optional spaces
                                                    // after them: "red, blue,green" gives three
                                                    // candidates. Each is kept only if it equals a key
                                                    // of the filter's allowed values, in link order, and
                                                    // a repeated candidate is kept each time.
                                                    String[] splitValues = value.split(",\\s*");
                                                    List<String> selectedValues = new ArrayList<>();
                                                    for (String splitValue : splitValues) {
                                                        for (EnumFilter.Value keyValue : keyValues) {
                                                            if (keyValue.getKey().equals(splitValue)) {
                                                                selectedValues.add(splitValue);
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // An enum filter is added only if at least one value
                                                    // matched, so "x,y" with no valid keys adds nothing.
                                                    if (!selectedValues.isEmpty()) {
                                                        builder.addFilter(new se.bratato.api.models.request.EnumFilter(selectedValues, filter.getKey()));
                                                    }
                                                    break;
                                                }
                                                case "money": {
                                                    List<MoneyFilter.Currency> keyValues = ((MoneyFilter) filter).getCurrencies();
                                                    // Expects minimum, maximum and currency, as in
                                                    // "100,500,EUR". String.split drops trailing empty
                                                    // parts, so "100,500," has two parts and is skipped,
                                                    // while "100,,EUR" keeps an empty maximum.
                                                    String[] valueParts = value.split(",\\s*");
                                                    if (valueParts.length == 3) {
                                                        // A part that is not an integer, like the empty
                                                        // maximum above, leaves that bound null instead of
                                                        // rejecting the filter.
                                                        Integer minimum = null;
                                                        try {
                                                            minimum = Integer.parseInt(valueParts[0]);
                                                        } catch (Exception ex) {
                                                            // Ignore
                                                        }
                                                        Integer maximum = null;
                                                        try {
                                                            maximum = Integer.parseInt(valueParts[1]);
                                                        } catch (Exception ex) {
                                                            // Ignore
                                                        }
                                                        String selectedCurrency = null;
                                                        // After the loop, selectedCurrency holds the link's
                                                        // currency if it equals any of the filter's currency
                                                        // keys, and null otherwise.
                                                        for (MoneyFilter.Currency keyValue : keyValues) {
                                                            selectedCurrency = keyValue.getKey().equals(valueParts[2])
                                                                    ? valueParts[2] : selectedCurrency;
                                                        }

                                                        // An unknown currency drops the whole money filter,
                                                        // even when both bounds parsed.
                                                        if (selectedCurrency != null) {
                                                            builder.addFilter(new se.bratato.api.models.request.MoneyFilter(minimum, maximum, selectedCurrency, filter.getKey()));
                                                        }
                                                    }
                                                    break;
                                                }
                                                case "numeric": {
                                                    // Expects exactly "min,max" as decimals, as in
                                                    // "1.5,3"; a bound that fails to parse becomes null.
                                                    String[] valueParts = value.split(",\\s*");
                                                    if (valueParts.length == 2) {
                                                        Double minimum = null;
                                                        try {
                                                            minimum = Double.parseDouble(valueParts[0]);
                                                        } catch (Exception ex) {
                                                            // Ignore
                                                        }
                                                        Double maximum = null;
                                                        try {
                                                            maximum = Double.parseDouble(valueParts[1]);
                                                        } catch (Exception ex) {
                                                            // Ignore
                                                        }

                                                        // Unlike money, the numeric filter is added even
                                                        // when both bounds are null, for example with "a,b".
                                                        builder.addFilter(
                                                                new se.bratato.api.models.request.NumericFilter(minimum, maximum, filter.getKey()));
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }

                                        // The target is built only after every unrecognized key
                                        // has been tried.
                                        subscriber.onNext(builder.build());
                                        subscriber.onCompleted();
                                    }
                                }
                            }, new ErrorHandler() {
                                @Override
                                protected void onCode(final int code) {
                                    super.onCode(code);
                                    // After the base handler runs, the target is still emitted
                                    // with the directly parsed fields, so a failed filter request
                                    // gives a search without the extra filters rather than
                                    // nothing.
                                    subscriber.onNext(builder.build());
                                    subscriber.onCompleted();
                                }
                            });
                }
            }

            // Needs no URI data or request; emits a new PostAdTarget immediately.
            private void postAd(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new PostAdTarget());
                subscriber.onCompleted();
            }

            private void adDetailByUrl(final Subscriber<? super Action> subscriber) {
                ApiWrapper.getAd(StringUtils.substringAfter(intent.getData().toString(), "//"), 5)
                        .subscribe(new Action1<GetAd>() {
                            @Override
                            public void call(GetAd ad) {
                                subscriber.onNext(new AdDetailAction(ad));
                                subscriber.onCompleted();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                super.onCode(code);

                                // On onCode a null item is emitted, the same result a subscriber
                                // sees for an unrecognized link.
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
            }

            // Same flow as the lookup by URL, but with the id taken from a web link's path.
            private void adDetailById(final Subscriber<? super Action> subscriber, final String adId) {
                ApiWrapper.getAd(adId, 5)
                        .subscribe(new Action1<GetAd>() {
                            @Override
                            public void call(GetAd ad) {
                                subscriber.onNext(new AdDetailAction(ad));
                                subscriber.onCompleted();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                super.onCode(code);

                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
            }

            // Requests the edit form for the URI text that follows the reject marker, maps the
            // HttpResponse to an EditAdForm, and wraps the form's ad in an AdRejectedAction.
            private void rejectedAd(final Subscriber<? super Action> subscriber) {
                ApiWrapper.getEditAdForm(StringUtils.substringAfter(intent.getData().toString(),
                        StringResources.getString(R.string.deeplink_reject_ad)))
                        .map(new Func1<HttpResponse, EditAdForm>() {
                            @Override
                            public EditAdForm call(HttpResponse result) {
                                return result.getModel(EditAdForm.class);
                            }
                        })
                        .subscribe(new Action1<EditAdForm>() {
                            @Override
                            public void call(EditAdForm editAdForm) {
                                subscriber.onNext(new AdRejectedAction(editAdForm.getAd()));
                                subscriber.onCompleted();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                super.onCode(code);

                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
            }

            private void myAds(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new MyAdsTarget());
                subscriber.onCompleted();
            }

            // Same request as for a rejected ad, keyed by the text after the edit marker, with an
            // EditAdAction as the result.
            private void editAd(final Subscriber<? super Action> subscriber) {
                ApiWrapper.getEditAdForm(StringUtils.substringAfter(intent.getData().toString(),
                        StringResources.getString(R.string.deeplink_edit_ad)))
                        .map(new Func1<HttpResponse, EditAdForm>() {
                            @Override
                            public EditAdForm call(HttpResponse result) {
                                return result.getModel(EditAdForm.class);
                            }
                        })
                        .subscribe(new Action1<EditAdForm>() {
                            @Override
                            public void call(EditAdForm editAdForm) {
                                subscriber.onNext(new EditAdAction(editAdForm.getAd()));
                                subscriber.onCompleted();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                super.onCode(code);

                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
            }

            // Same request again, keyed by the text after the delete marker, emitting a
            // DeleteAdAction.
            private void deleteAd(final Subscriber<? super Action> subscriber) {
                ApiWrapper.getEditAdForm(StringUtils.substringAfter(intent.getData().toString(),
                        StringResources.getString(R.string.deeplink_delete_ad)))
                        .map(new Func1<HttpResponse, EditAdForm>() {
                            @Override
                            public EditAdForm call(HttpResponse result) {
                                return result.getModel(EditAdForm.class);
                            }
                        })
                        .subscribe(new Action1<EditAdForm>() {
                            @Override
                            public void call(EditAdForm editAdForm) {
                                subscriber.onNext(new DeleteAdAction(editAdForm.getAd()));
                                subscriber.onCompleted();
                            }
                        }, new ErrorHandler() {
                            @Override
                            protected void onCode(final int code) {
                                super.onCode(code);

                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
            }

            private void membership(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new MembershipTarget());
                subscriber.onCompleted();
            }

            // Like the membership and my-ads helpers, ignores the rest of the URI and emits an
            // action built without arguments.
            private void buyNow(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new BuyNowAction());
                subscriber.onCompleted();
            }

            // Shared by the no-match paths; it emits null rather than completing empty, so
            // subscribers get an item and must handle null.
            private void emptyTarget(final Subscriber<? super Action> emptyTarget) {
                emptyTarget.onNext(null);
                emptyTarget.onCompleted();
            }

            private void chatConversation(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new ChatConversationAction());
                subscriber.onCompleted();
            }

            private void updateMarketApp(final Subscriber<? super Action> subscriber) {
                subscriber.onNext(new UpdateMarketAppTarget());
                subscriber.onCompleted();
            }

        });
    }

    public static String adsCategoryUrl(int categoryId) {
        return "marketapp://ads?category=" + categoryId;

    }

}
