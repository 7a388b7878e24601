/*
 * Builds Android chooser intents from base intents using RxJava Observables. resolveIntents asks
 * the PackageManager which activities handle each base intent, keeps those the filter accepts, can
 * sort them by label, and turns each into an intent aimed at that activity's package and class.
 * createChooserForIntents gathers the resulting intents into a list, and createChooserIntent wraps
 * them: one intent is returned as is, several become a system chooser. When nothing resolves, no
 * chooser is emitted at all.
 */
package se.bratato.lifecycle;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ChooserIntents {

    public static Observable<ResolveInfo> queryActivities(final PackageManager packageManager, final Intent intent) {
        final List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        // Flags 0 asks for no extra match options; a null query result becomes an empty stream
        // instead of a null passed to Observable.from.
        return infos == null ? Observable.<ResolveInfo>empty() : Observable.from(infos);
    }

    public static Observable<Intent> toComponentIntents(final Intent source, final Observable<ResolveInfo> resolveInfos) {
        return resolveInfos.map(new Func1<ResolveInfo, Intent>() {
            public Intent call(final ResolveInfo resolveInfo) {
                // The source is cloned per activity so that setting the package and class on one
                // copy leaves the source and the other copies untouched.
                final Intent intent = (Intent) source.clone();
                intent.setPackage(resolveInfo.activityInfo.packageName);
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                return intent;
            }
        });
    }

    /**
     * Constructs intents, one for each activity that can handle the input intent.
     *
     * @param packageManager PackageManager
     * @param source Intents to resolve
     * @param sort Whether to sort intents by label
     * @param filter Filters out resolved activities
     * @param transform Transforms each resolved intent
     *
     * @return All resolved intents
     */
    public static Observable<Intent> resolveIntents(final PackageManager packageManager, final Observable<Intent> source,
            final boolean sort, final Func1<ResolveInfo, Boolean> filter, final Func1<Intent, Observable<Intent>> transform) {

        // Find activities for each base intent and merge them.
        final Observable<ResolvedIntent> infos = Observable.concat(source
                .map(new Func1<Intent, Observable<ResolvedIntent>>() {
                    @Override
                    public Observable<ResolvedIntent> call(final Intent intent) {
                        // concat keeps the base intents' order, so all matches of the first intent
                        // come before those of the second; each match is paired with the intent it
                        // answered so the later step knows which intent to clone.
                        return queryActivities(packageManager, intent)
                                .map(new Func1<ResolveInfo, ResolvedIntent>() {
                                    @Override
                                    public ResolvedIntent call(final ResolveInfo resolveInfo) {
                                        return new ResolvedIntent(resolveInfo, intent);
                                    }
                                });
                    }
                }));

        // A null filter keeps every resolved activity; the filter sees only the ResolveInfo, not
        // the base intent.
        final Observable<ResolvedIntent> filtered = filter != null
                ? infos.filter(new Func1<ResolvedIntent, Boolean>() {
                    @Override
                    public Boolean call(final ResolvedIntent intent) {
                        return filter.call(intent.info);
                    }
                })
                : infos;

        // Optionally sort by label
        final Observable<ResolvedIntent> sorted = !sort ? filtered : filtered
                .toSortedList(new Func2<ResolvedIntent, ResolvedIntent, Integer>() {
                    @Override
                    public Integer call(final ResolvedIntent lhs, final ResolvedIntent rhs) {
                        // Labels compare ignoring case, so "maps" sorts before "Notes" even though
                        // 'N' precedes 'm' in a plain comparison; loadLabel runs again on every
                        // comparison.
                        return lhs.info.loadLabel(packageManager).toString()
                                .compareToIgnoreCase(rhs.info.loadLabel(packageManager).toString());
                    }
                    // Flatten sorted infos
                }).flatMap(new Func1<List<ResolvedIntent>, Observable<? extends ResolvedIntent>>() {
                    @Override
                    public Observable<? extends ResolvedIntent> call(final List<ResolvedIntent> infos) {
                        // toSortedList waits for the whole stream to complete, so nothing is
                        // emitted until then; the sorted list is flattened back into single items
                        // here.
                        return Observable.from(infos);
                    }
                });

        // Convert ResolvedIntent to component intents
        final Observable<Intent> components = sorted
                .flatMap(new Func1<ResolvedIntent, Observable<? extends Intent>>() {
                    @Override
                    public Observable<? extends Intent> call(final ResolvedIntent resolvedIntent) {
                        // Reuses toComponentIntents with a one-item stream to build the targeted
                        // intent for this activity.
                        return toComponentIntents(resolvedIntent.intent, Observable.just(resolvedIntent.info));
                    }
                });

        // transform may turn one intent into zero, one or several; flatMap merges all of its
        // outputs.
        return transform != null ? components.flatMap(transform) : components;
    }

    public static Observable<Intent> createChooser(final CharSequence title, final PackageManager packageManager,
            final Func1<Intent, Observable<Intent>> transform,
            final Intent... intents) {
        // Always resolves against installed activities; a null varargs array counts as no intents.
        return createChooserForIntents(title, packageManager, true, transform, intents != null ? Arrays.asList(intents)
                : Collections.<Intent>emptyList());
    }

    public static Observable<Intent> createChooserForIntents(final CharSequence title, final PackageManager packageManager,
            final boolean resolve, final Func1<Intent, Observable<Intent>> transform, final List<Intent> intents) {
        final Observable<Intent> source = Observable.from(intents);
        // With resolve false the intents are used as given and only passed through transform if
        // one is supplied; the resolve path sorts by label and applies no filter.
        final Observable<Intent> resolvedIntents = resolve ? resolveIntents(packageManager, source, true, null, transform)
                : transform != null ? source.flatMap(transform) : source;

        return resolvedIntents.toList()
                .flatMap(new Func1<List<Intent>, Observable<? extends Intent>>() {
                    @Override
                    public Observable<? extends Intent> call(final List<Intent> intents) {
                        // All intents are gathered first so the chooser sees the full list; an
                        // empty list emits nothing rather than a null chooser.
                        return intents != null && !intents.isEmpty()
                                ? Observable.just(createChooserIntent(title, intents))
                                : Observable.<Intent>empty();
                    }
                });
    }

    public static Intent createChooserIntent(final CharSequence title, final List<Intent> intents) {
        if (intents != null && !intents.isEmpty()) {
            if (intents.size() == 1) {
                // A single intent is returned unwrapped, so no chooser appears for one target.
                return intents.get(0);
            } else {
                // The copy keeps the remove below from changing the caller's list.
                final ArrayList<Intent> list = new ArrayList<Intent>(intents);
                // The last intent becomes the chooser's main target and the rest become initial
                // intents; for A, B, C the chooser targets C and adds A and B as extra choices.
                final Intent chooser = Intent.createChooser(list.remove(list.size() - 1), title);
                final Parcelable[] initials = list.toArray(new Parcelable[0]);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initials);
                return chooser;
            }
        } else {
            // createChooserForIntents never reaches this branch, because it passes only non-empty
            // lists.
            return null;
        }
    }
}
