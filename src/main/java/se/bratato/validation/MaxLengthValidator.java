/*
 * Limits the trimmed length of a text input and sets or clears the layout's error to match.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

public class MaxLengthValidator extends Validator<TextInputLayout> {
    private final int maxLength;

    public MaxLengthValidator(CharSequence errorMessage, int maxLength) {
        super(errorMessage);
        this.maxLength = maxLength;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String text = view.getEditText().getText().toString().trim();

        boolean valid;

        // Example with maxLength 5: "  abcdef " trims to 6 characters and fails. Empty text has
        // length 0 and always passes.
        if (text.trim().length() <= maxLength) {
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
