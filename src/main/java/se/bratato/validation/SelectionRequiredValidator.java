/*
 * Requires a selected key on a multi-choice field view. A null or empty key fails.
 */
package se.bratato.validation;

import android.text.TextUtils;

import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class SelectionRequiredValidator extends Validator<BaseFieldView<MultiView>> {
    public SelectionRequiredValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(BaseFieldView<MultiView> view) {
        boolean valid = !TextUtils.isEmpty(view.getView().getSelectedKey());

        // Error mode follows the result; on a pass, only error mode is switched off and the
        // message is left as it was.
        view.setErrorMode(!valid);
        if (!valid) {
            view.setErrorMessage(getErrorMessage());
        }

        return valid;
    }
}
