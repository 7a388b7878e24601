/*
 * Enforces a lower bound on a whole number in a text input. Empty text passes, and the layout's
 * error is set or cleared after each check.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;

public class MinIntValidator extends Validator<TextInputLayout> {
    private final int minValue;

    public MinIntValidator(CharSequence errorMessage, int minValue) {
        super(errorMessage);
        this.minValue = minValue;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid = true;
        String value = view.getEditText().getText().toString();

        if (!isEmpty(value)) {
            try {
                // Surrounding spaces, decimals and values beyond int range throw here and fail.
                // With minValue 18, "18" passes and "17" fails.
                valid = Integer.valueOf(value) >= minValue;
            } catch (NumberFormatException nfe) {
                valid = false;
            }
        }

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
