/*
 * Validates one field view wrapping a MultiView by running its rules in the order passed to the
 * constructor. collectErrors stops at the first rule that fails and queues one ValidationError for
 * the field view with that rule's message, so each field reports at most one error per pass.
 */
package se.bratato.form.field;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import se.bratato.form.ValidationError;
import se.bratato.validation.Validator;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class MultiViewValidatable implements Validatable {

    private final BaseFieldView<MultiView> fieldView;
    private final List<Validator<BaseFieldView<MultiView>>> rules = new ArrayList<>();

    /**
     * With no validators the rule list stays empty and collectErrors adds nothing.
     */
    public MultiViewValidatable(final BaseFieldView<MultiView> fieldView, final Validator<BaseFieldView<MultiView>>... validators) {
        this.fieldView = fieldView;
        this.rules.addAll(Arrays.asList(validators));
    }

    public BaseFieldView<MultiView> getFieldView() {
        return fieldView;
    }

    @Override
    public void collectErrors(final Queue errors) {
        for (Validator<BaseFieldView<MultiView>> rule : rules) {
            if (!rule.validate(fieldView)) {
                errors.add(new ValidationError(fieldView, rule.getErrorMessage()));
                // Stopping here keeps later rules from adding more errors for the same field.
                break;
            }
        }
    }

    @Override
    public View getView() {
        return getFieldView();
    }
}
