/*
 * Pairs an activity's ResolveInfo with the base intent it was resolved from.
 */
package se.bratato.lifecycle;

import android.content.Intent;
import android.content.pm.ResolveInfo;

class ResolvedIntent {
    final ResolveInfo info;
    final Intent intent;

    ResolvedIntent(ResolveInfo info, Intent intent) {
        this.info = info;
        this.intent = intent;
    }
}
