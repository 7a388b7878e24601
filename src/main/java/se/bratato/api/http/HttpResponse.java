/*
 * Result of a sent request: status, case-insensitive headers, and the body parsed into a model.
 */
package se.bratato.api.http;

import java.util.Map;

public interface HttpResponse {

    Map<String, String> getHeaders();

    String getHeader(String key);

    int getStatusCode();

    <T> T getModel(Class<T> cls);
}
