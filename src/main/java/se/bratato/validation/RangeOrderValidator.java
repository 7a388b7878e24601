/*
 * Checks that two integer inputs form an ordered range, first no greater than second, and reports
 * on the field view passed to validate. Both inputs come from the two layouts given at
 * construction.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import se.bratato.widget.fieldview.BaseFieldView;

public class RangeOrderValidator extends Validator<BaseFieldView<View>> {
    private TextInputLayout layoutA;
    private TextInputLayout layoutB;

    public RangeOrderValidator(CharSequence errorMessage, TextInputLayout layoutA, TextInputLayout layoutB) {
        super(errorMessage);
        this.layoutA = layoutA;
        this.layoutB = layoutB;
    }

    @Override
    public boolean validate(BaseFieldView<View> view) {
        boolean valid;

        String first = layoutA.getEditText().getText().toString();
        String second = layoutB.getEditText().getText().toString();

        // Only the case where both inputs are empty passes without parsing.
        if (isEmpty(first) && isEmpty(second)) {
            valid = true;
        } else {
            try {
                // If just one input is empty, Integer.valueOf("") throws and the check fails.
                // Examples: "5" and "10" pass, "10" and "5" fail, "5" and "" fail. Equal values
                // pass.
                valid = Integer.valueOf(first) <= Integer.valueOf(second);
            } catch (NumberFormatException nfe) {
                valid = false;
            }
        }

        // Error mode follows the result on every call, so a valid range clears an earlier error.
        view.setErrorMode(!valid);

        if (!valid) {
            view.setErrorMessage(getErrorMessage());
        } else {
            view.setErrorMessage(null);
        }

        return valid;
    }
}
