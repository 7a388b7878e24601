/*
 * Enforces an upper bound on a whole number in a text input. Empty text passes, and the layout's
 * error is set or cleared after each check.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;

public class MaxIntValidator extends Validator<TextInputLayout> {
    private final int maxValue;

    public MaxIntValidator(CharSequence errorMessage, int maxValue) {
        super(errorMessage);
        this.maxValue = maxValue;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid = true;
        String value = view.getEditText().getText().toString();

        if (!isEmpty(value)) {
            try {
                // Integer.valueOf rejects surrounding spaces, decimals and values outside int
                // range, all of which fail. With maxValue 3, "3" passes and "4" fails.
                valid = Integer.valueOf(value) <= maxValue;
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
