/*
 * Handles errors from Rx streams as an Action1. An HttpException is routed by status code to a
 * user notification, a logout, a shared 503 stream, or nothing. Any other throwable is logged and
 * rethrown wrapped in IllegalStateException. call stores the throwable in an instance field before
 * onCode runs, so the default branch can attach it to a Bugsnag report.
 */
package se.bratato.api.error;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Callback;
import com.bugsnag.android.Report;
import com.efritin.R;

import rx.Observable;
import rx.functions.Action1;

import se.bratato.BratatoApplication;
import se.bratato.account.AccountManager;
import se.bratato.api.http.HttpException;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;

public class ErrorHandler implements Action1<Throwable> {

    /**
     * Static, so every ErrorHandler instance feeds one stream that all subscribers of
     * getError503Observable share; events are null because the type is Void.
     */
    private static final rx.subjects.PublishSubject<Void> s503Subject = rx.subjects.PublishSubject.create();

    private Throwable mThrowable;

    public static Observable<Void> getError503Observable() {
        // asObservable hides the subject, so subscribers cannot push events themselves.
        return s503Subject.asObservable();
    }

    @Override
    public void call(Throwable throwable) {
        mThrowable = throwable;

        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            onCode(httpException.getCode());
        } else {
            Log.e(ErrorHandler.class.getSimpleName(), "Exception with throwable: ", throwable);
            // Non-HTTP errors are rethrown, not swallowed.
            throw new IllegalStateException(throwable);
        }
    }

    /**
     * Protected, so subclasses can change how a status is handled.
     */
    protected void onCode(int code) {
        switch (code) {
            case 426:
                // Ignored
                break;
            case 503:
                // Service unavailable
                s503Subject.onNext(null);
                break;
            case 401:
                // Not authorized. Log out.
                AccountManager.INSTANCE.logout();
                new Notification(BratatoApplication.appContext).setMessageRes(
                        R.string.default_notification_error_unauthorized);
                break;
            // A code of 0 shows the no-internet message and is not reported.
            case 0:
                new Notification(BratatoApplication.appContext).setMessageRes(
                        R.string.default_notification_no_internet_connection);
                break;
            default:
                // For example, code 404 puts "404" in the phrase's code placeholder. This is the
                // only branch that reports to Bugsnag.
                String message = StringResources.formatPhrase(R.string.default_notification_error_code,
                        "code", String.valueOf(code));
                new Notification(BratatoApplication.appContext).setMessage(message);
                reportExceptionToBugsnag();
                break;
        }
    }

    private void reportExceptionToBugsnag() {
        if (mThrowable instanceof HttpException) {
            Bugsnag.notify(mThrowable, new Callback() {
                @Override
                public void beforeNotify(Report report) {
                    // Adds the status code to the report metadata under the APP tab.
                    report.getError().getMetaData().addToTab("APP", "errorCode", ((HttpException) mThrowable).getCode());
                }
            });
        }
    }
}
