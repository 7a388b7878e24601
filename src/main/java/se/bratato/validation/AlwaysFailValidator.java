/*
 * Marks the layout invalid on every call: validate puts this validator's error message on the
 * layout and returns false, whatever the text holds.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

/**
 * Always shows the error message and fails.
 */
public class AlwaysFailValidator extends Validator<TextInputLayout> {
    public AlwaysFailValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        view.setError(getErrorMessage());
        return false;
    }
}
