/*
 * Builds a URL-encoded query string such as "a=1&b=x+y" by appending key=value pairs in call
 * order. toString returns it without a leading question mark.
 */
package se.bratato.api.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpQuery {

    private final StringBuilder mBuilder;

    /**
     * Arguments alternate key and value, and an odd count throws. The loop advances i twice per
     * pair, so ("q","shoe","page","2") gives "q=shoe&page=2".
     */
    public HttpQuery(String... data) {
        mBuilder = new StringBuilder();
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < data.length; i++) {
            add(data[i++], data[i]);
        }
    }

    /**
     * A null value is skipped, so optional parameters can be passed unconditionally.
     */
    public HttpQuery add(String key, Object value) {
        if (value != null) {
            add(key, String.valueOf(value));
        }
        return this;
    }

    public HttpQuery add(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        if (value != null) {
            // The ampersand is added only after an earlier pair, so the string never starts with
            // one.
            if (mBuilder.length() > 0) {
                mBuilder.append('&');
            }
            try {
                mBuilder.append(URLEncoder.encode(key, "UTF-8"));
                mBuilder.append('=');
                mBuilder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch is not expected to run.
                throw new IllegalStateException();
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
