/*
 * Builds and launches share intents for an ad. The text is tailored to each share target. On an IO
 * thread, a chooser intent is built from a plain-text ACTION_SEND intent. A function passed in
 * sets the subject and text on each target intent, based on whether its package is the one checked
 * by prefix, an email client, Twitter or something else. shareAd subscribes, keeps the intent it
 * receives, and starts it on completion unless the activity is already going away.
 */
package se.bratato.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.efritin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.bratato.api.models.response.SimpleAd;
import se.bratato.resources.StringResources;
import se.bratato.lifecycle.ChooserIntents;

public final class ShareUtils {

    public static void shareAd(final Activity activity, SimpleAd ad) {
        // The observable is observed on the IO scheduler, so these callbacks run off the main
        // thread.
        createShareIntentObservable(activity, ad).subscribe(new rx.Observer() {

            private Intent intent;

            @Override
            @TargetApi(17)
            public void onCompleted() {
                if (intent != null) {
                    // isDestroyed exists only from API 17, so older devices check only
                    // isFinishing.
                    if (activity.isFinishing()
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                        return;
                    }
                    activity.startActivity(intent);
                } else {
                    // If completion arrives without an intent, the error path is used so that the
                    // failure gets logged.
                    onError(new NullPointerException());
                }
            }

            @Override
            public void onError(Throwable e) {
                Logs.logError(ShareUtils.class, "Could not create share intent", e);
            }

            @Override
            public void onNext(Object result) {
                setIntent((Intent) result);
            }

            public void setIntent(Intent intent) {
                this.intent = intent;
            }
        });
    }

    public static rx.Observable<Intent> createShareIntentObservable(final Context context, final SimpleAd ad) {
        // createChooser receives the function built by createShareTextAction, which fills each
        // target intent's extras.
        return ChooserIntents.createChooser(context.getString(R.string.share_ad_chooser_dialog_title), context.getPackageManager(), createShareTextAction(context, ad), new Intent(Intent.ACTION_SEND).setType("text/plain"))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io());
    }

    private static rx.functions.Func1<Intent, rx.Observable<Intent>> createShareTextAction(final Context context, final SimpleAd ad) {
        final PackageManager pm = context.getPackageManager();

        // Intents with no package set are returned unchanged, without a subject or text.
        return new rx.functions.Func1<Intent, rx.Observable<Intent>>() {
            @Override
            public rx.Observable<Intent> call(Intent intent) {
                String component = intent.getPackage();

                if (component != null) {
                    String shareText;

                    // The order of checks matters. A package that counts as both an email and a
                    // Twitter target gets the email text, because email is tested first.
                    if (component.startsWith("com.facebook.katana")) {
                        // Facebook gets the plain ad URL
                        shareText = ad.getUrl();
                    } else if (isEmailTarget(pm, component)) {
                        // The pattern placeholders are given as name/value pairs in the array.
                        shareText = StringResources.formatPhrase(R.string.share_ad_text_pattern_email,
                                new String[]{"market", context.getString(R.string.market),
                                "title", ad.getTitle(), "url", ad.getUrl()});
                    } else if (isTwitterTarget(pm, component)) {
                        shareText = buildTwitterText(context, ad);
                    } else {
                        shareText = StringResources.formatPhrase(R.string.share_ad_text_pattern_default,
                                new String[]{"market", context.getString(R.string.market),
                                "title", ad.getTitle(), "url", ad.getUrl()});
                    }

                    // Every target with a package gets the ad title as its subject, whatever text
                    // was chosen.
                    intent.putExtra(Intent.EXTRA_SUBJECT, ad.getTitle());
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }

                return rx.Observable.just(intent);
            }
        };
    }

    private static boolean isTwitterTarget(PackageManager pm, String component) {
        // This collects the packages that open an ordinary web URL, which are browsers, so they
        // are not taken for Twitter when they also handle a status URL.
        Set<String> blacklisted = new HashSet<>();

        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://example.com"));

            List<ResolveInfo> blackListedBrowserResolvers = pm
                    .queryIntentActivities(browserIntent, 0);

            if (blackListedBrowserResolvers != null) {
                for (ResolveInfo resolver : blackListedBrowserResolvers) {
                    blacklisted.add(resolver.activityInfo.packageName);
                }
            }
        }

        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://twitter.com/username/status/012345"));

            // Both package queries run again on every call, so they are repeated for each share
            // target.
            List<ResolveInfo> twitterResolvers = pm.queryIntentActivities(browserIntent, 0);

            if (twitterResolvers != null) {
                for (ResolveInfo resolver : twitterResolvers) {
                    if (!blacklisted.contains(resolver.activityInfo.packageName)) {
                        // The check uses containment, not equality, so a component string that
                        // includes a resolver's package name counts as a match.
                        if (component.contains(resolver.activityInfo.packageName)) {
                            return true;
                        }
                    }
                }
            }
        }

        // This is the fallback when no non-browser handler matched: a plain substring test on the
        // component.
        return component.contains("twitter") || component.contains("tweet");
    }

    private static boolean isEmailTarget(PackageManager pm, String component) {
        // A package is taken as an email client when it resolves a mailto SENDTO intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                "example@example.com", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");

        List<ResolveInfo> emailResolvers = pm.queryIntentActivities(intent, 0);

        if (emailResolvers != null) {
            for (ResolveInfo resolver : emailResolvers) {
                if (component.contains(resolver.activityInfo.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static String buildTwitterText(Context context, SimpleAd ad) {
        String text = StringResources.formatPhrase(R.string.share_ad_text_pattern_twitter,
                new String[]{"title", ad.getTitle(), "url", ad.getUrl(),
                "market_twitter", context.getString(R.string.twitter)});

        // For example, if the title has 60 characters and the text has 170, then maxLength is 60 −
        // 30 = 30. The title is abbreviated to 30 characters ending in "...", which brings the
        // text to 140 if the pattern holds the title once.
        if (text.length() > 140) {
            int maxLength = ad.getTitle().length() - (text.length() - 140);
            // Below 4, abbreviate would throw, so in that case the text is left over the limit.
            if (maxLength > 3) {
                String shortTitle = org.apache.commons.lang3.StringUtils.abbreviate(ad.getTitle(), maxLength);
                text = StringResources.formatPhrase(R.string.share_ad_text_pattern_twitter,
                        new String[]{"title", shortTitle, "url", ad.getUrl(),
                        "market_twitter", context.getString(R.string.twitter)});
            }
        }

        return text;
    }

    public static void shareText(Context context, String text, String title) {
        // Null or empty text returns without opening a chooser.
        if (text == null || text.isEmpty()) {
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, title));
    }
}
