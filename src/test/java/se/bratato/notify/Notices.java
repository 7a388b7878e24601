package se.bratato.notify;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Records the texts of the app's notices (Notification) while a test runs, in the order the app gives them. The
 * notice queue shows none meanwhile, so none waits in it to be given again.
 */
public class Notices extends ExternalResource {

    private final List<String> texts = new ArrayList<>();
    private Subscription subscription;

    @Override
    protected void before() {
        Notification.disable();
        subscription = NotificationQueue.subject.subscribe(new Action1<Notification>() {
            @Override
            public void call(Notification notification) {
                texts.add(notification.message.toString());
            }
        });
    }

    @Override
    protected void after() {
        subscription.unsubscribe();
        Notification.enable();
    }

    /**
     * The notices given since the last call.
     */
    public List<String> take() {
        List<String> taken = new ArrayList<>(texts);
        texts.clear();
        return taken;
    }
}
