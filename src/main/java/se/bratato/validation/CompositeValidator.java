/*
 * Combines several text input validators with OR. validate runs them in array order and returns
 * true as soon as one passes, without running the rest.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

public class CompositeValidator extends Validator<TextInputLayout> {
    private final Validator<TextInputLayout>[] validators;

    @SafeVarargs
    public CompositeValidator(Validator<TextInputLayout>... validators) {
        // This validator has no message of its own; each sub-validator that runs sets or clears
        // its own error on the layout.
        super(null);
        this.validators = validators;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid = false;
        for (Validator<TextInputLayout> subValidator : validators) {
            if (subValidator.validate(view) == true) {
                valid = true;
                break;
            }
        }
        // An empty array of validators returns false.
        return valid;
    }
}
