/*
 * Builds and sends one HTTP request through a shared OkHttp client, using chained calls. The
 * constructor resolves the URL and copies the global HEADERS. header and the verb methods then
 * configure the request, and execute sends it. With a callback set, execute runs the call on a new
 * thread, posts the result back through a Handler on the calling thread, and returns null; without
 * one it blocks and returns the response. A static counter of in-flight requests drives isIdle and
 * the IdleListener.
 */
package se.bratato.api.http;

import android.os.Handler;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import se.bratato.api.HttpHeader;
import se.bratato.api.models.response.AdFormField;
import se.bratato.api.models.response.AdFormFieldDeserializer;
import se.bratato.api.models.response.CategoryTypeDeserializer;
import se.bratato.api.models.response.Filter;
import se.bratato.api.models.response.FilterDeserializer;
import se.bratato.api.models.response.FormFieldValue;
import se.bratato.api.models.response.FormFieldValueDeserializer;
import se.bratato.api.models.response.GetAccountSubscriptions;
import se.bratato.api.models.response.GetCategories;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.api.models.response.SimpleAdRejectionReasonDeserializer;
import se.bratato.api.models.response.SimpleAdStatusDeserializer;
import se.bratato.api.models.response.SortOption;
import se.bratato.api.models.response.SortOptionDeserializer;
import se.bratato.api.models.response.SubscriptionStatusDeserializer;
import se.bratato.ui.AtomicCounter;

public class HttpRequest {

    /**
     * Must be set before any relative URL is built. initialize joins it to the path with exactly
     * one slash, e.g. "x/api/" plus "/ads" gives "x/api/ads".
     */
    public static String BASE_URL;
    /**
     * Global default headers, copied into each request when it is constructed, so a change affects
     * only requests created afterwards. ConcurrentHashMap allows updates while another thread
     * iterates the map.
     */
    public static Map<String, String> HEADERS = new ConcurrentHashMap<>();

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

    /**
     * One client serves every request, so connections are pooled; connect, read and write each
     * time out after 90 seconds.
     */
    private static final OkHttpClient OK_HTTP =
            new OkHttpClient.Builder()
                            .connectTimeout(90, TimeUnit.SECONDS)
                            .readTimeout(90, TimeUnit.SECONDS)
                            .writeTimeout(90, TimeUnit.SECONDS)
                            .build();

    /**
     * LOWER_CASE_WITH_UNDERSCORES maps a field such as adId to the JSON key ad_id. The listed
     * types are read by their custom deserializers.
     */
    private static final Gson GSON =
            new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                             .registerTypeAdapter(AdFormField.class,
                                                  new AdFormFieldDeserializer())
                             .registerTypeAdapter(FormFieldValue.class,
                                                  new FormFieldValueDeserializer())
                             .registerTypeAdapter(GetCategories.Category.Type.class,
                                                  new CategoryTypeDeserializer())
                             .registerTypeAdapter(
                                     GetAccountSubscriptions.Subscription.Status.class,
                                     new SubscriptionStatusDeserializer())
                             .registerTypeAdapter(SimpleAd.Rejection.Reason.class,
                                                  new SimpleAdRejectionReasonDeserializer())
                             .registerTypeAdapter(SimpleAd.Status.class,
                                                  new SimpleAdStatusDeserializer())
                             .registerTypeAdapter(SortOption.class,
                                                  new SortOptionDeserializer())
                             .registerTypeAdapter(Filter.class,
                                                  new FilterDeserializer())
                             .create();

    /**
     * Counts requests in flight across all instances. An async request is counted twice while it
     * runs: once by execute and once by request.
     */
    private static final AtomicCounter THREAD_COUNTER = new AtomicCounter();
    private static IdleListener sIdleListener;

    /**
     * Volatile because cancel reads it from the caller's thread while request sets and clears it
     * on the sending thread.
     */
    private volatile Call mCall;

    private final Request.Builder mBuilder;
    /**
     * Accumulates the values of cache-relevant headers in the order they are set; get replaces
     * them with their hex digest.
     */
    private final StringBuilder mCacheKeyValue;

    private HttpCallback mHttpCallback;
    private HttpHeaders mHttpHeaders;

    public HttpRequest(String url) {
        mBuilder = new Request.Builder();
        mCacheKeyValue = new StringBuilder();

        initialize(url);
    }

    public HttpRequest(String url, Object... args) {
        mBuilder = new Request.Builder();
        mCacheKeyValue = new StringBuilder();

        // The URL is a format pattern, e.g. ("ads/%d", 42) gives "ads/42"; Locale.ENGLISH keeps
        // the digits ASCII.
        String formattedUrl = String.format(Locale.ENGLISH, url, args);
        initialize(formattedUrl);
    }

    public static void setIdleListener(IdleListener listener) {
        sIdleListener = listener;
    }

    public static boolean isIdle() {
        return THREAD_COUNTER.getCount() == 0;
    }

    private void initialize(String url) {
        // A URL starting with "http" is used as-is. Otherwise one trailing slash of BASE_URL and
        // one leading slash of the path are stripped, and a single slash joins them.
        mBuilder.url(url.startsWith("http") ? url : BASE_URL.replaceAll("/$", "") + "/" +
                url.replaceAll("^/", ""));
        for (Map.Entry<String, String> entry : HEADERS.entrySet()) {
            // Going through header() lets the global headers feed the cache key too.
            header(entry.getKey(), entry.getValue());
        }
    }

    public HttpRequest callback(HttpCallback httpCallback) {
        mHttpCallback = httpCallback;
        return this;
    }

    public HttpRequest headerHandler(HttpHeaders headerHandler) {
        mHttpHeaders = headerHandler;
        return this;
    }

    /**
     * OkHttp's header replaces any earlier value for the key, but the cache key only appends.
     * Setting a header twice therefore puts both values in the digest input, and a header set
     * after get() is not hashed.
     */
    public HttpRequest header(String key, String value) {
        mBuilder.header(key, value);
        switch (key) {
            case HttpHeader.APPLICATION_NAME:
            case HttpHeader.APPLICATION_VERSION:
            case HttpHeader.ACCEPT_LANGUAGE:
            case HttpHeader.LOCATIONS_VERSION:
            case HttpHeader.CATEGORIES_VERSION:
            case HttpHeader.MEMBERSHIPS_VERSION:
                // Values are concatenated with no separator.
                mCacheKeyValue.append(value);
                break;
            default:
                break;
        }
        return this;
    }

    public HttpRequest post() {
        // An empty body with no content type, because OkHttp's post needs a body.
        mBuilder.post(RequestBody.create(null, new byte[0]));
        return this;
    }

    public HttpRequest post(HttpFileBody fileBody) {
        mBuilder.post(fileBody.requestBody);
        return this;
    }

    public HttpRequest post(Object data) {
        // getBytes uses the platform charset, which is UTF-8 on Android.
        mBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, GSON.toJson(data).getBytes()));
        return this;
    }

    public HttpRequest get() {
        mBuilder.get();
        try {
            // The key is the SHA-1 of the collected header values, written as 40 lowercase hex
            // digits.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(mCacheKeyValue.toString().getBytes());
            byte[] digestbytes = digest.digest();
            mCacheKeyValue.setLength(0);
            for (byte b : digestbytes) {
                // Adding 0x100 and dropping the first character zero-pads each byte, e.g. 0x0a
                // becomes "10a" and then "0a".
                mCacheKeyValue.append(
                        Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            mBuilder.header(HttpHeader.CF_CACHE_KEY, mCacheKeyValue.toString());
        } catch (NoSuchAlgorithmException nsae) {
            // The request is sent without a cache key.
        }
        return this;
    }

    public HttpRequest put(Object data) {
        mBuilder.put(RequestBody.create(MEDIA_TYPE_JSON, GSON.toJson(data).getBytes()));
        return this;
    }

    public HttpRequest put() {
        mBuilder.put(RequestBody.create(null, new byte[0]));
        return this;
    }

    public HttpRequest delete() {
        mBuilder.delete();
        return this;
    }

    public HttpRequest delete(Object data) {
        // method("DELETE", ...) attaches the JSON body to a DELETE request.
        mBuilder.method("DELETE", RequestBody.create(MEDIA_TYPE_JSON, GSON.toJson(data).getBytes()));
        return this;
    }

    public void cancel() {
        if (mCall != null && !mCall.isCanceled()) {
            // Cancels on a new thread so the caller never waits. The thread re-reads mCall because
            // request may have finished and cleared it in the meantime.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Call call = mCall;
                    if (call != null) {
                        call.cancel();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the callback form must be started
     * from a thread that has one, such as the main thread. The blocking form throws HttpException
     * on failure.
     */
    public HttpResponse execute() {
        if (mHttpCallback != null) {
            // With no other requests running, the count goes 0 to 1 here and 2 inside request,
            // then back to 1. It reaches 0 only at this thread's decrement, so onIdle fires once.
            THREAD_COUNTER.increment();
            final Handler handler = new Handler();
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final HttpResponse response = request();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHttpCallback.onSuccess(response);
                                mHttpCallback.onCompleted();
                            }
                        });
                    } catch (final HttpException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHttpCallback.onError(e);
                                mHttpCallback.onCompleted();
                            }
                        });
                    } finally {
                        // onIdle runs on this worker thread, possibly before the posted callbacks
                        // have run.
                        THREAD_COUNTER.decrement();
                        if (THREAD_COUNTER.getCount() == 0 && sIdleListener != null) {
                            sIdleListener.onIdle();
                        }
                    }
                }
            });
            thread.start();
            return null;
        } else {
            return request();
        }
    }

    private HttpResponse request() {
        final Request request = mBuilder.build();
        THREAD_COUNTER.increment();
        try {
            // Stored so cancel can reach the running call; it is cleared once execute returns.
            mCall = OK_HTTP.newCall(request);
            final Response response = mCall.execute();
            mCall = null;
            // Case-insensitive keys, so getHeader("content-type") finds Content-Type. For a
            // repeated header, only the last value returned by Headers.get is kept.
            final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : response.headers().names()) {
                headers.put(name, response.headers().get(name));
            }
            // Runs before the status check, so it also sees the headers of error responses.
            if (mHttpHeaders != null) {
                mHttpHeaders.headers(headers);
            }
            // Throws HttpException for any status other than 200, 201, 202 or 204, so only those
            // statuses return a response.
            final String body = parseResponse(request, response);
            return new HttpResponse() {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }

                @Override
                public String getHeader(String key) {
                    return headers.get(key);
                }

                @Override
                public int getStatusCode() {
                    return response.code();
                }

                @Override
                public <T> T getModel(Class<T> cls) {
                    // Parses the stored body text again on each call. Malformed JSON becomes an
                    // HttpRequestException naming the body and the target class.
                    try {
                        return GSON.fromJson(body, cls);
                    } catch (JsonSyntaxException e) {
                        throw new HttpRequestException(body, cls);
                    }
                }
            };
        } catch (IOException e) {
            // Network failures become HttpIOException, which carries the method and URL.
            throw new HttpException.HttpIOException(e, request.method(), request.url().toString());
        } finally {
            THREAD_COUNTER.decrement();
            if (THREAD_COUNTER.getCount() == 0 && sIdleListener != null) {
                sIdleListener.onIdle();
            }
        }
    }

    private String parseResponse(Request request, Response response) {
        // Stays empty if reading fails. A throw from the finally block replaces the pending
        // HttpIOException, so a non-success status wins over a read failure.
        String body = "";
        try {
            body = response.body().string();
        } catch (IOException e) {
            throw new HttpException.HttpIOException(e, request.method(), request.url().toString());
        } finally {
            // Allow empty body if the status code matches.
            int statusCode = response.code();
            // Any other code throws, e.g. 206 or 304 raises an HttpException carrying the body.
            if (statusCode != 200 && statusCode != 201 && statusCode != 202 && statusCode != 204) {
                throw new HttpException(statusCode, body, request.method(),
                        request.url().toString());
            }
        }
        return body;
    }

    private class HttpRequestException extends RuntimeException {

        HttpRequestException(String body, Class cls) {
            // Embeds the raw body and the target class's canonical name in the message.
            super(String.format("Could not parse:\n%s\nas %s", body, cls.getCanonicalName()));
        }
    }

    /**
     * Notified when the in-flight count drops to zero, on whichever thread made that decrement.
     */
    public interface IdleListener {
        void onIdle();
    }
}
