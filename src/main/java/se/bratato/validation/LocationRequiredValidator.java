/*
 * Requires a chosen location on a form field view. A null location from the wrapped view fails;
 * the field view's message and error mode are set or cleared to match.
 */
package se.bratato.validation;

import se.bratato.widget.adform.LocationFieldView;
import se.bratato.widget.fieldview.BaseFieldView;

public class LocationRequiredValidator extends Validator<BaseFieldView<LocationFieldView>> {
    public LocationRequiredValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(BaseFieldView<LocationFieldView> view) {
        boolean valid = view.getView().getLocation() != null;
        if (!valid) {
            view.setErrorMessage(getErrorMessage());
            view.setErrorMode(true);
        } else {
            view.setErrorMessage(null);
            view.setErrorMode(false);
        }
        return valid;
    }
}
