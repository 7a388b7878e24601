/*
 * Rejects text that is empty or only whitespace, and shows or clears this validator's error on the
 * layout.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

public class NonEmptyTextValidator extends Validator<TextInputLayout> {
    public NonEmptyTextValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {

        boolean valid;

        // Trimming first means "   " counts as empty and fails.
        if (view.getEditText().getText().toString().trim().length() != 0)
        {
            valid = true;
        } else {
            valid = false;
        }

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
