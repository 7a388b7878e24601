/*
 * Holds one validation failure: the view that failed and the message to show for it, as queued by
 * field validatables.
 */
package se.bratato.form;

import android.view.View;

public class ValidationError {

    private final View view;
    private CharSequence message;

    public ValidationError(final View view, final CharSequence message) {
        this.view = view;
        this.message = message;
    }

    public View getView() {
        return view;
    }

    public CharSequence getMessage() {
        return message;
    }
}
