package se.bratato.lifecycle;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import f.c.e_2;
import f.c.f_2;
import f.c_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ChooserIntents {

    public static c_2<ResolveInfo> queryActivities(final PackageManager packageManager, final Intent intent) {
        final List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
        return infos == null ? c_2.<ResolveInfo>a() : c_2.a(infos);
    }

    public static c_2<Intent> toComponentIntents(final Intent source, final c_2<ResolveInfo> resolveInfos) {
        return resolveInfos.c(new e_2<ResolveInfo, Intent>() {
            public Intent call(final ResolveInfo resolveInfo) {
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
    public static c_2<Intent> resolveIntents(final PackageManager packageManager, final c_2<Intent> source,
            final boolean sort, final e_2<ResolveInfo, Boolean> filter, final e_2<Intent, c_2<Intent>> transform) {

        // Find activities for each base intent and merge them.
        final c_2<ResolvedIntent> infos = c_2.a(source
                .c(new e_2<Intent, c_2<ResolvedIntent>>() {
                    @Override
                    public c_2<ResolvedIntent> call(final Intent intent) {
                        return queryActivities(packageManager, intent)
                                .c(new e_2<ResolveInfo, ResolvedIntent>() {
                                    @Override
                                    public ResolvedIntent call(final ResolveInfo resolveInfo) {
                                        return new ResolvedIntent(resolveInfo, intent);
                                    }
                                });
                    }
                }));

        final c_2<ResolvedIntent> filtered = filter != null
                ? infos.a(new e_2<ResolvedIntent, Boolean>() {
                    @Override
                    public Boolean call(final ResolvedIntent intent) {
                        return filter.call(intent.info);
                    }
                })
                : infos;

        // Optionally sort by label
        final c_2<ResolvedIntent> sorted = !sort ? filtered : filtered
                .a(new f_2<ResolvedIntent, ResolvedIntent, Integer>() {
                    @Override
                    public Integer a(final ResolvedIntent lhs, final ResolvedIntent rhs) {
                        return lhs.info.activityInfo.loadLabel(packageManager).toString()
                                .compareToIgnoreCase(rhs.info.loadLabel(packageManager).toString());
                    }
                    // Flatten sorted infos
                }).b(new e_2<List<ResolvedIntent>, c_2<? extends ResolvedIntent>>() {
                    @Override
                    public c_2<? extends ResolvedIntent> call(final List<ResolvedIntent> infos) {
                        return c_2.a(infos);
                    }
                });

        // Convert ResolvedIntent to component intents
        final c_2<Intent> components = sorted
                .b(new e_2<ResolvedIntent, c_2<? extends Intent>>() {
                    @Override
                    public c_2<? extends Intent> call(final ResolvedIntent resolvedIntent) {
                        return toComponentIntents(resolvedIntent.intent, c_2.a(resolvedIntent.info));
                    }
                });

        return transform != null ? components.b(transform) : components;
    }

    public static c_2<Intent> createChooser(final CharSequence title, final PackageManager packageManager,
            final e_2<Intent, c_2<Intent>> transform,
            final Intent... intents) {
        return createChooserForIntents(title, packageManager, true, transform, intents != null ? Arrays.asList(intents)
                : Collections.<Intent>emptyList());
    }

    public static c_2<Intent> createChooserForIntents(final CharSequence title, final PackageManager packageManager,
            final boolean resolve, final e_2<Intent, c_2<Intent>> transform, final List<Intent> intents) {
        final c_2<Intent> source = c_2.a(intents);
        final c_2<Intent> resolvedIntents = resolve ? resolveIntents(packageManager, source, true, null, transform)
                : transform != null ? source.b(transform) : source;

        return resolvedIntents.k()
                .b(new e_2<List<Intent>, c_2<? extends Intent>>() {
                    @Override
                    public c_2<? extends Intent> call(final List<Intent> intents) {
                        return intents != null && !intents.isEmpty()
                                ? c_2.a(createChooserIntent(title, intents))
                                : c_2.<Intent>a();
                    }
                });
    }

    public static Intent createChooserIntent(final CharSequence title, final List<Intent> intents) {
        if (intents != null && !intents.isEmpty()) {
            if (intents.size() == 1) {
                return intents.get(0);
            } else {
                final ArrayList<Intent> list = new ArrayList<Intent>(intents);
                final Intent chooser = Intent.createChooser(list.remove(list.size() - 1), title);
                final Parcelable[] initials = list.toArray(new Parcelable[0]);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initials);
                return chooser;
            }
        } else {
            return null;
        }
    }
}
