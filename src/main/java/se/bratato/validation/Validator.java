/*
 * Base for all validators. Each subclass checks one kind of view and reports through a boolean and
 * the view's error display.
 */
package se.bratato.validation;

import android.view.View;

public abstract class Validator<T extends View> {
    private final CharSequence errorMessage;

    /**
     * The constructor is package-private, so only classes in this package can extend it.
     * errorMessage may be null.
     */
    Validator(CharSequence errorMessage) {
        this.errorMessage = errorMessage;
    }

    public CharSequence getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean validate(T view);
}
