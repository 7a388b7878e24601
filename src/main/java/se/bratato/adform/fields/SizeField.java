/*
 * Builds a value-plus-unit field on a ValueUnitFieldView. For required fields the validator lists
 * are fixed at construction. For optional fields, collectErrors rebuilds them on every call: once
 * a value is typed a unit is required, and once a visible unit is chosen a value is required. The
 * two conditional validators are kept as fields so they can be removed and re-added across calls.
 * getProperty sends a SizeProperty when either the value or the unit is present.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.SizeProperty;
import se.bratato.api.models.response.AdFormFieldSize;
import se.bratato.form.ValidationError;
import se.bratato.validation.NumberPatternValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;
import se.bratato.widget.adform.ValueUnitFieldView;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class SizeField implements FormField {

    private final ValueUnitFieldView fieldView;
    private final String key;
    private final boolean required;
    private final List<Validator<TextInputLayout>> validators = new ArrayList<>();
    private final List<Validator<BaseFieldView<MultiView>>> multiValidators = new ArrayList<>();
    private final RequiredTextValidator requiredError;
    private final SelectionRequiredValidator unitError;

    public SizeField(Context context, AdFormFieldSize field) {
        key = field.getKey();

        fieldView = new ValueUnitFieldView(context);
        fieldView.setContentDescription(key);

        required = field.isRequired();

        // Build the label
        final StringBuilder label = new StringBuilder(field.getLabel());

        // With exactly one unit, it is preselected and the picker is hidden, and the unit's label
        // is appended to the field label.
        if (field.getUnits() != null) {
            for (AdFormFieldSize.Unit unit : field.getUnits()) {
                fieldView.getUnitFieldView().getView().addOption(unit.getKey(), unit.getLabel());
            }
            if (field.getUnits().size() == 1) {
                fieldView.getUnitFieldView().getView().setSelected(0);
                fieldView.getUnitFieldView().setVisibility(View.GONE);
                label.append(" ").append(StringResources.formatPhrase(R.string.single_enum_postfix,
                        "value", field.getUnits().get(0).getLabel()));
            }
        }

        // The value check shares the error_type_11 message with the number pattern check added
        // later.
        requiredError = new RequiredTextValidator(context.getString(R.string.error_type_11));
        unitError = new SelectionRequiredValidator(context.getString(R.string.error_type_10));

        if (required) {
            validators.add(requiredError);
            // A required field checks the unit only when at least one unit exists.
            if (field.getUnits() != null && field.getUnits().size() > 0) {
                multiValidators.add(unitError);
            }
        } else {
            label.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }

        fieldView.getValueInputLayout().setHint(label.toString());
        fieldView.getUnitFieldView().setLabel(StringResources.formatPhrase(
                R.string.post_edit_ad_form_select_unit,
                "label", field.getLabel()));

        // The pattern check applies to all fields. For an optional field, requiredError may be
        // appended after it in collectErrors, so there the pattern check runs first.
        validators.add(new NumberPatternValidator(context.getString(R.string.error_type_11)));

        // Helper text is set only when the value input is a HelperTextInputLayout.
        if (field.hasTooltip() && fieldView.getValueInputLayout() instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) fieldView.getValueInputLayout()).setHelperText(field.getTooltip());
        }

        // Empty saved strings are skipped, so they do not overwrite the view's defaults.
        if (field.getData() != null) {
            if (StringUtils.isNotEmpty(field.getData().getUnit())) {
                fieldView.setSelectedUnit(field.getData().getUnit());
            }
            if (StringUtils.isNotEmpty(field.getData().getValue())) {
                fieldView.setValue(field.getData().getValue());
            }
        }
    }

    @Override public String getKey() {
        return key;
    }

    @Override public void collectErrors(Queue queue) {
        // To handle fields that aren't required but still has validation if units or values is set, we override
        // them here in case required.
        if (!required) {
            // The conditional validators are removed first so that repeated calls do not stack
            // duplicate entries in the lists.
            if (multiValidators.contains(unitError)) {
                multiValidators.remove(unitError);
            }
            if (validators.contains(requiredError)) {
                validators.remove(requiredError);
            }
            // For example, on an optional field with "12" typed and no unit chosen, unitError is
            // added and the unit picker reports error_type_10.
            if (StringUtils.isNotEmpty(fieldView.getValueInputLayout().getEditText().getText())) {
                multiValidators.add(unitError);
            }
            // The visibility test matters because a single unit is auto-selected but hidden;
            // without it, every optional single-unit field would demand a value.
            if (StringUtils.isNotEmpty(fieldView.getUnitFieldView().getView().getSelectedKey())
                    && fieldView.getUnitFieldView().getVisibility() == View.VISIBLE) {
                validators.add(requiredError);
            }
        }

        // The two lists are checked independently, so one call can queue up to two errors: one for
        // the value and one for the unit.
        for (Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(fieldView.getValueInputLayout())) {
                queue.add(new ValidationError(fieldView.getValueInputLayout(), validator.getErrorMessage()));
                break;
            }
        }
        for (Validator<BaseFieldView<MultiView>> validator : multiValidators) {
            if (!validator.validate(fieldView.getUnitFieldView())) {
                queue.add(new ValidationError(fieldView.getUnitFieldView(), validator.getErrorMessage()));
                break;
            }
        }
    }

    @Override public View getView() {
        return getFieldView();
    }

    public ValueUnitFieldView getFieldView() {
        return fieldView;
    }

    @Override public Property getProperty() {
        final String value = fieldView.getValue().trim();
        final String unit = fieldView.getSelectedUnit();
        // For example, an empty value with unit "cm" gives SizeProperty(key, null, "cm"), while an
        // empty value with a null unit gives no property at all.
        return StringUtils.isNotEmpty(value)
                || unit != null ? new SizeProperty(key, StringUtils.isNotEmpty(value) ? value : null,
                unit)
                : null;
    }

    @Override public void setValuesListener(ValuesCallback listener) {
        // No implementation needed.
    }

    @Override public void setState(int state) {
        // No implementation needed.
    }
}
