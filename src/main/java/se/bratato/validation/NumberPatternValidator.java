/*
 * Restricts a text input to a short pattern of digits and separators, and sets or clears the
 * layout's error.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;

public class NumberPatternValidator extends Validator<TextInputLayout> {
    public NumberPatternValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String number = view.getEditText().getText().toString();
        // Non-empty text must be 1 to 20 characters, each a digit, x, X, '.', '/', '*' or
        // whitespace. "12 x 30" passes, "12-30" fails, and untrimmed "   " passes.
        boolean valid = isEmpty(number) || number.matches("^[0-9xX./*\\s]{1,20}$");
        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }
        return valid;
    }
}
