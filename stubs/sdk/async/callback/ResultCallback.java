/*
 * Stand-in for the async library's ResultCallback, which no registry serves: a small working version, the
 * callback that gets a request's result.
 */
package async.callback;

public interface ResultCallback<T> {
    void call(T result);
}
