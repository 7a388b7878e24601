/*
 * Subclass of SignInForm that adds only constructors: one forwards the given listener, and the
 * other passes null in its place.
 */
package se.bratato.widget;

import android.app.Activity;
import android.view.View;

public class ActivityViewHelper extends SignInForm {

    ActivityViewHelper(final Activity activity, final View formView, final SignInListener listener) {
        super(activity, formView, listener);
    }

    ActivityViewHelper(final Activity activity, final View formView) {
        super(activity, formView, null);
    }
}
