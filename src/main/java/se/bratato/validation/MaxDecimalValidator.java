/*
 * Enforces an upper bound on a decimal number typed into a text input. Empty text passes,
 * unparsable text fails, and the error is set on or cleared from the layout.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;

public class MaxDecimalValidator extends Validator<TextInputLayout> {
    private final double maxValue;

    public MaxDecimalValidator(CharSequence errorMessage, double maxValue) {
        super(errorMessage);
        this.maxValue = maxValue;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid = true;
        // The text is not trimmed here, but Double.valueOf itself ignores surrounding whitespace.
        String value = view.getEditText().getText().toString();

        if (!isEmpty(value)) {
            try {
                // Example with maxValue 100: "99.5" passes, "1e3" parses to 1000 and fails, and
                // "NaN" fails because NaN compares false.
                valid = Double.valueOf(value) <= maxValue;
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
