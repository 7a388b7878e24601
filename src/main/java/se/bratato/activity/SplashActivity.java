/*
 * Launch screen that plays a logo animation while app data is prepared, then opens the main
 * screen. handleIntent, called from onCreate and onNewIntent, zips three sources:
 * createInitObservable, a subject fired when the animation ends, and the intent's deep-link
 * resolution. Once all three have emitted, it picks a MainActivity intent, starts it and finishes;
 * any error falls back to Main or the intro instead. The subscription field holds this single
 * wait; it is replaced for each intent and ended in onDestroy. The lifecycle methods report
 * foreground, idle and session start and end to visibilityTracker and the analytics services.
 */
package se.bratato.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.analytics.screen.ScreenTracker;
import com.adjust.sdk.Adjust;
import com.efritin.BuildConfig;
import com.efritin.R;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

import java.util.ArrayList;
import java.util.List;

import se.bratato.BratatoApplication;
import se.bratato.action.Action;
import se.bratato.action.DeepLinks;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.MixpanelEvents;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.animation.AnimationEndListener;
import se.bratato.api.error.ErrorHandler;
import se.bratato.category.CategoryManager;
import se.bratato.locations.LocationManager;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.memberships.MembershipManager;
import se.bratato.ui.LocaleHelper;
import se.bratato.ui.PhotoFiles;

/**
 * This is the activity that is shown when the app starts.
 * <p>
 * Essentially it is a shell to allow for some animation to happen upon the launch of the application, as well as to
 * initialize certain required data.
 */
public class SplashActivity extends Activity {

    /**
     * Waits for the initialisation, the logo animation and the intent's deep link; ended when the screen goes.
     */
    private Subscription subscription = Subscriptions.unsubscribed();

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPause: resume marks the app foreground and resumes Adjust, pause marks it
        // idle.
        BratatoApplication.visibilityTracker.onAppForeground();
        Adjust.onResume();
        GoogleAnalyticsTracker.sendScreenView("Splash");
        SnowplowTracker.trackPageView("Splash");
        MixpanelEvents.track("Splash", MixpanelEvents.EventType.USER_VISIT, "Unique Sessions");
    }

    @Override
    protected void onPause() {
        super.onPause();

        BratatoApplication.visibilityTracker.onAppIdle();
        Adjust.onPause();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with onSessionEnded in onDestroy.
        BratatoApplication.visibilityTracker.onSessionStarted();
        ScreenTracker.trackScreen("Splash");

        setContentView(R.layout.activity_splash);

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BratatoApplication.visibilityTracker.onSessionEnded();
        // Ending the zip here means no screen is started after this one is destroyed, and the io
        // worker added to the init subscriber is cancelled too.
        subscription.unsubscribe();
    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        // A new intent restarts the animation and the wait, using the new intent's deep link.
        handleIntent(newIntent);
    }

    void handleIntent(final Intent intent) {
        final ImageView logo = (ImageView) findViewById(R.id.img_logo);
        // Starting fully transparent keeps the logo hidden during the 200 ms start delay.
        logo.setAlpha(0.0f);
        // All three animations run together for 500 ms after the 200 ms delay: the logo shrinks
        // from twice its size to normal and fades in, finishing about 700 ms after start.
        final ObjectAnimator animationX = ObjectAnimator.ofFloat(logo, "scaleX", 2.0f, 1.0f);
        final ObjectAnimator animationY = ObjectAnimator.ofFloat(logo, "scaleY", 2.0f, 1.0f);
        final ObjectAnimator animationAlpha = ObjectAnimator.ofFloat(logo, "alpha", 0.0f, 1.0f);
        animationX.setDuration(500);
        animationY.setDuration(500);
        animationAlpha.setDuration(500);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setStartDelay(200);
        animatorSet.playTogether(animationX, animationY, animationAlpha);


        // TODO: Use object to pass values.
        final PublishSubject<Void> notifier = PublishSubject.create();

        //Get the action if we come from a deeplink; a newer intent replaces an earlier one's wait.
        subscription.unsubscribe();
        // The subscription is made before animatorSet.start, so the PublishSubject already has its
        // subscriber when the end event fires; zip emits once, after each source has given one
        // value.
        subscription = Observable.zip(
                createInitObservable(),
                notifier.asObservable(),
                DeepLinks.resolve(intent),
                new Func3<Void, Void, Action, Intent>() {
                    @Override
                    public Intent call(final Void animationEnded, final Void instructionsReceived,
                                    final Action action) {
                        // A resolved deep-link action wins; otherwise a user who saw the intro
                        // gets the plain main screen, and anyone else gets Main with the intro on
                        // the SETTINGS tab.
                        if (action != null) {
                            return MainActivity.createDeeplinkIntent(SplashActivity.this, action);
                        } else if (AccountManager.INSTANCE.isSeenIntro()) {
                            return MainActivity.createIntent(SplashActivity.this);
                        } else {
                            return MainActivity.createIntentWithIntro(SplashActivity.this, MainTab.SETTINGS, true);
                        }
                    }
                }
        ).subscribe(new Action1<Intent>() {

            @Override
            public void call(final Intent intent) {
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, new ErrorHandler() {

            @Override
            protected void onCode(final int code) {
                // On error the intro goes through IntroActivity rather than MainActivity's intro
                // intent; the deep link, if any, is dropped.
                final Intent intent =
                        AccountManager.INSTANCE.isSeenIntro() ? MainActivity.createIntent(SplashActivity.this) : IntroActivity
                                .createIntent(SplashActivity.this);


                startActivity(intent);
                SplashActivity.this.finish();
            }
        });

        animatorSet.addListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(final Animator animation) {
                animatorSet.removeAllListeners();
                // The one value zip waits for from the animation; completing afterwards ends this
                // source.
                notifier.onNext(null);
                notifier.onCompleted();
            }
        });

        animatorSet.start();
    }

    /**
     * Creates an Observable that will complete once the application initialization is done: the language is set from
     * the current locale, the version migrations are run and missing locations, categories and memberships are
     * fetched.
     *
     * @return An Observable that, once subscribed, will complete once the initialization is done.
     */
    public static Observable<Void> createInitObservable() {
        return Observable.create(new Observable.OnSubscribe() {

            @Override
            public void call(final Object o) {
                // The raw OnSubscribe hands over an untyped object, so it is cast back to a
                // Subscriber here.
                subscribeTo((Subscriber) o);
            }

            public void subscribeTo(final Subscriber<? super Void> subscriber) {
                Scheduler.Worker worker = Schedulers.io().createWorker();
                // Adding the worker to the subscriber means unsubscribing cancels the scheduled
                // work if it has not run yet.
                subscriber.add(worker);
                worker.schedule(new Action0() {

                    @Override
                    public void call() {
                        // Runs on the io thread: the language is set first, then migrations, then
                        // the singletons are touched, then the missing data is fetched.
                        SettingsManager.INSTANCE.setLanguage(LocaleHelper.toLocaleTag(SettingsManager.INSTANCE.getLocale()));

                        runVersionMigrations();
                        // Referenced so the singletons are initialized here
                        PhotoFiles photoFiles = PhotoFiles.INSTANCE;
                        AccountManager accountManager = AccountManager.INSTANCE;

                        final List<Observable<?>> observables = new ArrayList<>();

                        // Only data not yet present is fetched; when all three are loaded no
                        // request is made and the value is emitted at once.
                        if (!LocationManager.INSTANCE.isLoaded()) {
                            observables.add(LocationManager.INSTANCE.getOrFetchLocations());
                        }

                        if(!CategoryManager.INSTANCE.hasCategories()) {
                            observables.add(CategoryManager.INSTANCE.fetchCategories());
                        }

                        if(!MembershipManager.INSTANCE.hasMemberships()) {
                            observables.add(MembershipManager.INSTANCE.requestMemberships());
                        }

                        if (!observables.isEmpty()) {
                            try {
                                // merge subscribes to all fetches together, and
                                // toBlocking().last() holds the io thread until they all finish,
                                // rethrowing a failure as a RuntimeException.
                                Observable.merge(observables).toBlocking().last();
                            } catch (RuntimeException e) {
                                // A failed fetch goes to the subscriber, which opens Main or the intro;
                                // once the subscriber has left, the wait was only interrupted.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                                return;
                            }
                        }

                        // Emits a single null and completes, which is the init value zip waits
                        // for.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                });
            }
        });
    }

    private static void runVersionMigrations() {
        // Mode 0 is MODE_PRIVATE; a stored version of 0 means the key was never written, as on a
        // first install.
        final SharedPreferences preferences = BratatoApplication.appContext.getSharedPreferences("preferencesName", 0);
        final int version = preferences.getInt("versionKey", 0);
        // Below version 72 the user is logged out. Example: stored 70, current 80: logout, refresh
        // all three managers, store 80; the next launch reads 80 and does nothing.
        if (version < 72) {
            AccountManager.INSTANCE.logout();
        }
        // Any version change, including a first run reading 0, refreshes the managers before
        // createInitObservable checks what is loaded, and then records the current code.
        if(version != BuildConfig.VERSION_CODE) {
            LocationManager.INSTANCE.refresh();
            CategoryManager.INSTANCE.refresh();
            MembershipManager.INSTANCE.refresh();
            preferences.edit().putInt("versionKey", BuildConfig.VERSION_CODE).apply();
        }
    }

}
