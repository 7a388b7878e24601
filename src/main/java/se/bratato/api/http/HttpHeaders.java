/*
 * Receives each response's headers from HttpRequest, keyed case-insensitively, before the body is
 * read or its status checked.
 */
package se.bratato.api.http;

import java.util.Map;

public interface HttpHeaders {

    void headers(Map<String, String> headers);
}
