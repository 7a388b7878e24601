/*
 * Requires non-blank text in a text input. Text is trimmed before the isNotEmpty check, so
 * whitespace alone fails, and the layout's error is set or cleared to match.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import android.support.design.widget.TextInputLayout;

public class RequiredTextValidator extends Validator<TextInputLayout> {
    public RequiredTextValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String text = view.getEditText().getText().toString().trim();
        boolean valid = isNotEmpty(text);

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
