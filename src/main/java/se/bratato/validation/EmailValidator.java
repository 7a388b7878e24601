package se.bratato.validation;

import android.support.design.widget.TextInputLayout;
import android.util.Patterns;

/**
 * Accepts an empty text or an e-mail address, like its sibling validators accept an empty text or
 * their own format, and shows the error on the layout otherwise.
 */
public class EmailValidator extends Validator<TextInputLayout> {
    public EmailValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String email = view.getEditText().getText().toString().trim();
        boolean valid = email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }
        return valid;
    }
}
