package se.bratato.api.http;

import java.io.IOException;

/**
 * Thrown when a request does not get a successful response. The code is the HTTP status, or 0 when
 * no response came at all.
 */
public class HttpException extends RuntimeException {

    private final int code;

    public HttpException(int code, String body, String method, String url) {
        super(String.format("%s %s returned %d: %s", method, url, code, body));
        this.code = code;
    }

    private HttpException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }

    public static class HttpIOException extends HttpException {

        public HttpIOException(IOException cause, String method, String url) {
            super(String.format("%s %s failed: %s", method, url, cause.getMessage()), cause);
        }
    }
}
