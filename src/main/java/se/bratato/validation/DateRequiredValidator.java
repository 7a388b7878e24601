/*
 * Requires a date on a form field view. It passes when the wrapped date view reports a non-empty
 * date, and shows or clears the error through the field view's error message and error mode.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import se.bratato.widget.adform.DateFieldView;
import se.bratato.widget.fieldview.BaseFieldView;

public class DateRequiredValidator extends Validator<BaseFieldView<DateFieldView>> {
    public DateRequiredValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(BaseFieldView<DateFieldView> view) {
        boolean valid = false;

        // isNotEmpty counts null as empty, so a date that was never set fails.
        if (isNotEmpty(view.getView().getDate())) {
            valid = true;
            view.setErrorMessage(null);
            view.setErrorMode(false);
        } else {
            view.setErrorMessage(getErrorMessage());
            view.setErrorMode(true);
        }
        return valid;
    }
}
