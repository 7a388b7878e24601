/*
 * Async HttpRequest results: onSuccess or onError, then onCompleted, all run on the caller's
 * Handler thread.
 */
package se.bratato.api.http;

public interface HttpCallback {

    void onCompleted();

    void onSuccess(HttpResponse response);

    void onError(HttpException exception);
}
