/*
 * Makes a field view invalid while another text input layout is empty. The text of that layout is
 * checked, and the error message and error mode are shown on the field view passed to validate.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import se.bratato.widget.fieldview.BaseFieldView;

public class ReferenceFieldRequiredValidator extends Validator<BaseFieldView<View>> {
    private TextInputLayout otherLayout;

    public ReferenceFieldRequiredValidator(CharSequence errorMessage, TextInputLayout otherLayout) {
        super(errorMessage);
        this.otherLayout = otherLayout;
    }

    @Override
    public boolean validate(BaseFieldView<View> view) {
        boolean valid;

        String text = otherLayout.getEditText().getText().toString();
        // isEmpty checks only for zero length, without trimming, so text of just spaces passes.
        valid = !isEmpty(text);

        // Error mode is updated on every call, so filling the other layout clears the error on the
        // next validation.
        view.setErrorMode(!valid);

        if (!valid) {
            view.setErrorMessage(getErrorMessage());
        } else {
            view.setErrorMessage(null);
        }

        return valid;
    }
}
