/*
 * Requires a minimum trimmed length in a text input, but only when something was entered, and sets
 * or clears the layout's error.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

public class MinLengthValidator extends Validator<TextInputLayout> {
    private final int minLength;

    public MinLengthValidator(CharSequence errorMessage, int minLength) {
        super(errorMessage);
        this.minLength = minLength;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String text = view.getEditText().getText().toString().trim();

        boolean valid;

        // Example with minLength 3: "" passes, "  ab  " trims to 2 characters and fails, and "abc"
        // passes. Use a required-text check to reject blank input.
        if (text.trim().length() == 0 || text.trim().length() >= minLength) {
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
