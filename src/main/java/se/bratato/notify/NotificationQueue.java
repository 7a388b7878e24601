/*
 * A single subscriber on the static subject shows one notification at a time as an overlay window,
 * and queues any that arrive while one is visible. The window goes away after six seconds or when
 * its close view is tapped. Either way, busy is cleared and the next queued notification is
 * republished through the subject, so it goes through the same show path. The showing flag is
 * checked only at show time, so turning it off drops both new and republished notifications.
 */
package se.bratato.notify;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.efritin.R;

import rx.Subscription;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Internal class that takes care of showing and removing notifications.
 */
class NotificationQueue {

    /**
     * Notification.setMessage publishes here, and every notification in the process shares this
     * one subscriber, queue and busy flag.
     */
    static final rx.subjects.PublishSubject<Notification> subject = rx.subjects.PublishSubject.create();
    /**
     * When false, show returns before queuing, so notifications published meanwhile are discarded,
     * not held back.
     */
    static boolean showing = true;

    static {
        subject.asObservable().subscribe(new rx.functions.Action1<Notification>() {

            // Waiting notifications in arrival order; polled one at a time only by the removal
            // callback.
            final Queue<Notification> queue = new ArrayDeque<>();

            // True from the moment a window is set up until the removal callback runs.
            boolean busy;

            @Override
            public void call(Notification notification) {
                show(notification);
            }

            public void show(final Notification notification) {
                if (!showing) {
                    return;
                }
                if (busy) {
                    queue.add(notification);
                } else {
                    busy = true;
                    // The application context supplies the window manager, while the view below is
                    // inflated from the notification's own context.
                    final Context context = notification.context.getApplicationContext();
                    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    layoutParams.x = 0;

                    Display display = windowManager.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The vertical offset is set to the display height, for example 1920 on a
                    // 1080x1920 display.
                    layoutParams.y = size.y;

                    final View view = LayoutInflater.from(notification.context).inflate(notification.color.layoutRes, null);

                    final TextView message = (TextView) view.findViewById(R.id.notification_message);
                    message.setText(notification.message);

                    // An empty observable emits nothing and completes after six seconds, which
                    // ends the subscription and runs the removal action. Unsubscribing early runs
                    // the same action, so the timeout and the close button share one cleanup path.
                    final Subscription subscription = rx.Observable
                            .empty()
                            .delay(6, TimeUnit.SECONDS)
                            .doOnUnsubscribe(new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    windowManager.removeView(view);
                                    busy = false;
                                    if (!queue.isEmpty()) {
                                        Notification nextNotification = queue.poll();
                                        // Republishing instead of calling show directly makes the
                                        // next notification pass the showing check again.
                                        subject.onNext(nextNotification);
                                    }
                                }
                            })
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe();

                    View close = view.findViewById(R.id.notification_close);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels the pending delay and runs the removal action immediately.
                            subscription.unsubscribe();
                        }
                    });
                    windowManager.addView(view, layoutParams);
                }
            }
        });
    }
}
