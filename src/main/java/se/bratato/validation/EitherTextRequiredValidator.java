package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import android.support.design.widget.TextInputLayout;

/**
 * Fails when both texts are empty.
 * Set the error message on the first layout (the one represented by the validator).
 */
public class EitherTextRequiredValidator extends Validator<TextInputLayout> {
    private final TextInputLayout otherLayout;

    public EitherTextRequiredValidator(CharSequence errorMessage, TextInputLayout other) {
        super(errorMessage);
        this.otherLayout = other;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid = false;

        String first = view.getEditText().getText().toString().trim();
        String second = otherLayout.getEditText().getText().toString().trim();

        if (isNotEmpty(first) || isNotEmpty(second)) {
            valid = true;
        }

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
