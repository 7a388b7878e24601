package se.bratato.validation;

import static org.apache.a.a.d_2.b;

import android.support.design.widget.TextInputLayout;

public class RequiredTextValidator extends Validator<TextInputLayout> {
    public RequiredTextValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String text = view.getEditText().getText().toString().trim();
        boolean valid = b((CharSequence) text);

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
