/*
 * Checks a lower bound on an integer typed into a separate text input layout, and reports the
 * result on the field view passed to validate, not on that layout. Empty text passes; otherwise
 * the text must parse as an int at least minValue.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import se.bratato.widget.fieldview.BaseFieldView;

public class MinIntIfFilledValidator extends Validator<BaseFieldView<View>> {
    /**
     * The layout whose text is checked; the error appears on the field view instead.
     */
    private TextInputLayout layout;
    private int minValue;

    public MinIntIfFilledValidator(CharSequence errorMessage, int minValue, TextInputLayout layout) {
        super(errorMessage);
        this.layout = layout;
        this.minValue = minValue;
    }

    @Override
    public boolean validate(BaseFieldView<View> view) {
        boolean valid;
        String first = layout.getEditText().getText().toString();

        if (isEmpty(first)) {
            valid = true;
        } else {
            try {
                // Integer.valueOf does not trim, so " 2", "2.0" and out-of-range digits fail
                // through NumberFormatException. With minValue 2, "2" passes and "1" fails.
                valid = Integer.valueOf(first) >= minValue;
            } catch (NumberFormatException nfe) {
                valid = false;
            }
        }

        // Error mode is set on every call, so a passing value clears an earlier error.
        view.setErrorMode(!valid);

        if (!valid) {
            view.setErrorMessage(getErrorMessage());
        } else {
            view.setErrorMessage(null);
        }

        return valid;
    }
}
