/*
 * Runs the first-launch setup screen: it waits for a location fix, stores the first selectable
 * location found at that point as the default, and then hands over to MainActivity. onCreate
 * starts the wait with a timeout, builds the views and staggers three entry animations. The
 * callback from createLocationCallback decides what each location result leads to. Every exit
 * except the sign-in path goes through goToMain, which records that the intro was seen before
 * starting MainActivity and finishing. A locale change reruns setupViews, so all listeners are
 * bound again on a freshly inflated layout each time.
 */
package se.bratato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import com.analytics.screen.ScreenTracker;
import com.efritin.R;

import java.util.List;
import java.util.Locale;

import se.bratato.activity.main.MainActivity;
import se.bratato.analytics.GoogleAnalyticsTracker;
import se.bratato.analytics.SnowplowTracker;
import se.bratato.dialog.LocationConsentDialog;
import se.bratato.dialog.LocationConsentDialog.LocationConsentListener;
import se.bratato.location.SetupActivity;
import se.bratato.fragment.SignInDialog;
import se.bratato.fragment.SignInDialog.SignInDialogBuilder;
import se.bratato.fragment.SignInDialog.SignInDialogListener;
import se.bratato.action.PostAdTarget;
import se.bratato.locations.LocationManager;
import se.bratato.locations.LocationTree.LocationNode;
import se.bratato.account.AccountManager;
import se.bratato.account.SettingsManager;
import se.bratato.ui.LocaleHelper;
import se.bratato.widget.LoadingButton;
import se.bratato.widget.LocalePicker;
import se.bratato.widget.LocalePicker.OnLocaleSelectedListener;

public class IntroActivity extends SetupActivity {

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, IntroActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.trackScreen("Setup");
        // The timeout path ends the setup the same way as a failed lookup: one failure event, then
        // goToMain, with no default location set here.
        startLocationWait(15, new TimeoutListener() {
            @Override
            public void onTimeout() {
                GoogleAnalyticsTracker.sendFailure("Setup", "Timeout");
                goToMain();
            }
        });
        setupViews();
        // Start offsets of 500, 900 and 1300 ms stagger the circle, the bag and the money; each
        // animation lasts 400 ms, so the last one ends at 1700 ms.
        startScaleAnimation(findViewById(R.id.intro_circle_base), 500);
        // The slide distance scales 280 by xdpi/160 to get a pixel offset from the horizontal dpi;
        // at an xdpi of 320 the bag starts 560 px to the left of its place.
        startSlideInAnimation(findViewById(R.id.intro_money_bag), 900,
                              280.0F * getResources().getDisplayMetrics().xdpi / 160.0F);
        startSlideInAnimation(findViewById(R.id.intro_money), 1300,
                              320.0F * getResources().getDisplayMetrics().xdpi / 160.0F);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    @Override
    protected LocationResultListener createLocationCallback() {
        return new LocationResultListener() {

            @Override
            public void onLocation(float latitude, float longitude) {
                // Only the first node of the selectable list is used; an empty list means no known
                // location covers these coordinates, and the default is cleared to null instead.
                List<LocationNode> selectables = LocationManager.INSTANCE.getSelectableAt(latitude,
                        longitude);

                if (selectables.isEmpty()) {
                    GoogleAnalyticsTracker.sendFailure("Setup", "ToFind");
                    AccountManager.INSTANCE.setDefaultLocation((LocationNode) null);
                } else {
                    GoogleAnalyticsTracker.sendSuccess("Setup", "AutoSelection");
                    AccountManager.INSTANCE.setDefaultLocation(selectables.get(0));
                }

                goToMain();
            }

            @Override
            public void onNoLocation() {
                GoogleAnalyticsTracker.sendFailure("Setup", "Other");
                goToMain();
            }

            @Override
            public void onLocationUnavailable() {
                // When location is unavailable the screen stays open and asks for consent; only
                // the Not now answer ends the setup.
                GoogleAnalyticsTracker.sendFailure("Setup", "GPSDisabled");
                LocationConsentDialog dialog = new LocationConsentDialog();
                dialog.setListener(new LocationConsentListener() {

                    @Override
                    public void onOpenSettings() {
                        GoogleAnalyticsTracker.sendTap("Setup", "OpenSettings");
                        // Opening the location settings does not finish this activity, so the user
                        // comes back to the intro afterwards.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }

                    @Override
                    public void onNotNow() {
                        GoogleAnalyticsTracker.sendTap("Setup", "NotNow");
                        goToMain();
                    }
                });
                dialog.show(getSupportFragmentManager(), "locationDetectionConsentDialog");
            }

            // Rejected locations and denied permission both move on without a default location and
            // without sending an analytics event.
            @Override
            public void onLocationRejected() {
                goToMain();
            }

            @Override
            public void onPermissionDenied() {
                goToMain();
            }
        };
    }

    @Override
    protected String getTrackingLabel() {
        return "Setup";
    }

    @Override
    protected void applyLocale(Locale locale) {
        // super.applyLocale runs first so that setupViews inflates the layout with the new
        // locale's resources; the rebuilt views come back with fresh listeners and an enabled
        // picker.
        super.applyLocale(locale);
        setupViews();
    }

    private void setupViews() {
        // Inflating the layout again replaces every view, which is why each listener below is
        // attached anew on each call.
        setContentView(R.layout.activity_intro);
        final LocalePicker localePicker = (LocalePicker) findViewById(R.id.intro_locale_picker);
        // The picker offers every locale name except the current one, so any pick is a change of
        // language.
        localePicker.setLocales(LocaleHelper
                .getLocaleNamesExcept(SettingsManager.INSTANCE.getLocale()),
                new OnLocaleSelectedListener() {

                    @Override
                    public void onLocaleSelected(String locale) {
                        GoogleAnalyticsTracker.sendChangeWithLabel("Setup", "Locale", locale);
                        // The picker is disabled as soon as a choice is made, so no second choice
                        // is accepted on this layout.
                        localePicker.setEnabled(false);
                        SettingsManager.INSTANCE.setLanguage(locale);
                    }
                });

        final LoadingButton closeButton = (LoadingButton) findViewById(R.id.intro_find_ads);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("Setup", "Later");
                SnowplowTracker.trackTap("Setup", "Later");
                // Shows progress and locks the picker, because the outcome of requestLocation
                // arrives later through the callback from createLocationCallback.
                closeButton.setLoading(true);
                localePicker.setEnabled(false);
                requestLocation();
            }
        });

        final LoadingButton postAdButton = (LoadingButton) findViewById(R.id.intro_post_ad);
        postAdButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both loading and disabled are set so the button cannot open a second sign-in
                // dialog; onCancel below reverses both.
                postAdButton.setLoading(true);
                postAdButton.setEnabled(false);

                GoogleAnalyticsTracker.sendTap("Setup", "PostAd");
                SnowplowTracker.trackTap("Setup", "PostAd");

                SignInDialog signInDialog = new SignInDialogBuilder()
                        .title(getString(R.string.sign_in_post_ad_title_swap))
                        .loginTitle(getString(R.string.sign_in_post_ad_title_swap))
                        .text(getString(R.string.sign_in_post_ad_sign_up_text))
                        .loginText(getString(R.string.sign_in_post_ad_login_text))
                        .build();
                signInDialog.setListener(new SignInDialogListener() {

                    @Override
                    public void onSuccess() {
                        // A successful sign-in opens MainActivity with a post-ad deep link and
                        // finishes directly, so this path calls neither goToMain nor setSeenIntro.
                        startActivity(MainActivity.createDeeplinkIntent(getContext(),
                                new PostAdTarget()));
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        postAdButton.setLoading(false);
                        postAdButton.setEnabled(true);
                    }
                });

                signInDialog.show(getSupportFragmentManager(), "sign_in_dialog");
            }
        });

        final View closeIcon = findViewById(R.id.intro_close);
        closeIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.sendTap("Setup", "Close");
                SnowplowTracker.trackTap("Setup", "Close");
                goToMain();
                // overridePendingTransition has to follow the startActivity and finish calls made
                // in goToMain; 0 means no enter animation, and this screen slides out to the
                // bottom.
                overridePendingTransition(0, R.anim.slide_out_bottom);
            }
        });

        closeButton.addDependentViews(postAdButton, closeIcon);
    }

    private void startScaleAnimation(View view, int startOffset) {
        // The scale_up resource supplies the scaling, while the interpolator and the 400 ms
        // duration set here replace what the resource defines.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(400);
        anim.setStartOffset(startOffset);
        view.startAnimation(anim);
    }

    private void startSlideInAnimation(View view, int startOffset, float fromX) {
        // The deltas are absolute pixels: the view starts fromX to the left and ends at its
        // laid-out place, and the overshoot interpolator carries it slightly past before it
        // settles.
        Animation anim = new TranslateAnimation(-fromX, 0, 0, 0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(400);
        anim.setStartOffset(startOffset);
        view.startAnimation(anim);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsTracker.sendScreenView("Setup");
        SnowplowTracker.trackPageView("Setup");
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_FIRST_USER instead of the default canceled result, and the intro is not
        // marked as seen.
        setResult(RESULT_FIRST_USER);
        super.onBackPressed();
    }

    private void goToMain() {
        // The seen flag is stored before MainActivity starts, and finish removes the intro so that
        // back does not return to it.
        AccountManager.INSTANCE.setSeenIntro(true);
        startActivity(MainActivity.createIntent(this));
        finish();
    }
}
