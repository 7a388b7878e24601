/*
 * Combines a decimal value input with a unit selector for a measurement ad-form field and submits
 * both as one measurement property. The constructor fills the unit options, hides the selector and
 * names the unit in the label when there is exactly one, works out the minimum and maximum, and
 * builds the validators. Required fields always need a value, and a unit when units exist; for
 * optional fields collectErrors rebuilds those two checks on every call from the current input, so
 * filling in one half makes the other half required. Value errors and unit errors are checked in
 * two separate passes, so one call can queue up to two errors.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.MeasurementProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldMeasurement;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxDoubleValidator;
import se.bratato.validation.MinDoubleValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.ui.NumberFormatter;
import se.bratato.widget.HelperTextInputLayout;
import se.bratato.widget.adform.ValueUnitFieldView;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class MeasurementField implements FormField {

    /**
     * Checks run against the value input layout; for optional fields collectErrors adds and
     * removes the required-text check here.
     */
    private final List<Validator<TextInputLayout>> validators = new ArrayList<>();
    /**
     * Checks run against the unit selector view; for optional fields collectErrors adds and
     * removes the unit check here.
     */
    private final List<Validator<BaseFieldView<MultiView>>> unitValidators = new ArrayList<>();
    private final String key;
    private final ValueUnitFieldView measurementView;
    private final boolean required;
    /**
     * Kept as a field, as is the unit check below, so collectErrors can add and remove this exact
     * instance; it checks that the value text is filled in.
     */
    private final RequiredTextValidator minValidator;
    private final SelectionRequiredValidator unitValidator;

    @Override
    public View getView() {
        return getFieldView();
    }

    public MeasurementField(final Context context, final AdFormFieldMeasurement field, final boolean floor) {
        key = field.getKey();
        measurementView = new ValueUnitFieldView(context);
        measurementView.setContentDescription(key);
        measurementView.getValueInputLayout().getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        required = field.isRequired();

        final StringBuilder labelBuilder = new StringBuilder(field.getLabel());
        if (field.getUnits() != null) {
            for (AdFormFieldMeasurement.Unit unit : field.getUnits()) {
                measurementView.getUnitFieldView().getView().addOption(unit.getKey(), unit.getLabel());
            }

            // With exactly one unit it is preselected and the selector hidden, and the label gets
            // that unit's name through the single-option phrase, so the user only types the
            // number.
            if (field.getUnits().length == 1) {
                measurementView.getUnitFieldView().getView().setSelected(0);
                measurementView.getUnitFieldView().setVisibility(View.GONE);
                labelBuilder.append(" ").append(StringResources.formatPhrase(R.string.single_enum_postfix, new String[]{"value", field.getUnits()[0].getLabel()}));
            }
        }

        // A missing minimum defaults to 0, and when floor is true any minimum below 1 is raised to
        // 1: a minimum of 0.5 becomes 1, while 2 stays 2. A missing maximum defaults to
        // Double.MAX_VALUE.
        double min = field.getMinimum() != null ? field.getMinimum() : 0;
        if (floor && min < 1) {
            min = 1;
        }
        final double max = field.getMaximum() != null ? field.getMaximum() : Double.MAX_VALUE;

        minValidator = new RequiredTextValidator(StringResources.formatPhrase(R.string.error_type_2a,
                        new String[]{"field", field.getLabel().toLowerCase(), "min", NumberFormatter.formatWithDigits(min, field.getDecimalPlaces())})
        );
        unitValidator = new SelectionRequiredValidator(context.getString(R.string.error_type_10));
        // A required field with no units or an empty unit array gets only the value check, since
        // there is nothing to select.
        if (required) {
            validators.add(minValidator);
            if (field.getUnits() != null && field.getUnits().length > 0) {
                unitValidators.add(unitValidator);
            }
        } else {
            labelBuilder.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        measurementView.getValueInputLayout().setHint(labelBuilder.toString());
        measurementView.getUnitFieldView().setLabel(StringResources.formatPhrase(R.string.post_edit_ad_form_select_unit, new String[]{"label", field.getLabel()}));
        // The range bounds in both messages are formatted with the field's decimal places, the
        // same formatting the prefilled value uses below.
        validators.add(new MinDoubleValidator(StringResources.formatPhrase(R.string.error_type_2a, new String[]{"field", field.getLabel().toLowerCase(), "min", NumberFormatter.formatWithDigits(min, field.getDecimalPlaces())}), min));
        validators.add(new MaxDoubleValidator(StringResources.formatPhrase(R.string.error_type_2b, new String[]{"field", field.getLabel().toLowerCase(), "max", NumberFormatter.formatWithDigits(max, field.getDecimalPlaces())}), max));

        if (field.hasTooltip() && measurementView.getValueInputLayout() instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) measurementView.getValueInputLayout()).setHelperText(field.getTooltip());
        }

        // Unit and value are prefilled independently, so the ad data may supply either one alone.
        if (field.getData() != null) {
            if (field.getData().getUnit() != null) {
                measurementView.setSelectedUnit(field.getData().getUnit());
            }
            if (field.getData().getValue() != null) {
                measurementView.setValue(NumberFormatter.formatWithDigits(field.getData().getValue().doubleValue(), field.getDecimalPlaces()));
            }
        }
    }

    @Override
    public void collectErrors(final Queue errorQueue) {
        // For optional fields both conditional checks are removed and then re-added from the
        // current input, so none piles up over repeated calls. Typed text makes the unit check
        // apply; a selected unit makes the value check apply only while the selector is visible.
        // That excludes the single-unit case, where the unit was preselected and hidden, from
        // demanding a value.
        if (!required) {
            if (unitValidators.contains(unitValidator)) {
                unitValidators.remove(unitValidator);
            }

            if (validators.contains(minValidator)) {
                validators.remove(minValidator);
            }

            if (StringUtils.isNotEmpty(measurementView.getValueInputLayout().getEditText().getText())) {
                unitValidators.add(unitValidator);
            }

            if (StringUtils.isNotEmpty(measurementView.getUnitFieldView().getView().getSelectedKey())
                    && measurementView.getUnitFieldView().getVisibility() == View.VISIBLE) {
                // Re-added at the end of the list, so for optional fields the range checks run
                // before this one.
                validators.add(minValidator);
            }
        }
        for (Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(measurementView.getValueInputLayout())) {
                errorQueue.add(new ValidationError(measurementView.getValueInputLayout(), validator.getErrorMessage()));
                // break rather than return, so the unit checks still run and a unit error can be
                // queued beside a value error.
                break;
            }
        }
        for (Validator<BaseFieldView<MultiView>> validator : unitValidators) {
            if (!validator.validate(measurementView.getUnitFieldView())) {
                errorQueue.add(new ValidationError(measurementView.getUnitFieldView(), validator.getErrorMessage()));
                return;
            }
        }
    }

    public ValueUnitFieldView getFieldView() {
        return measurementView;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Property getProperty() {
        final String value = measurementView.getValue().trim();
        // This local shadows the key field and holds the unit key; the property itself is created
        // under this.key.
        final String key = measurementView.getSelectedUnit();
        // A property is made when either half is present: a unit with empty text gives a property
        // with a null value, and both empty gives null.
        return (StringUtils.isNotEmpty(value) || key != null) ? new MeasurementProperty(this.key, StringUtils.isNotEmpty(value) ? Double.valueOf(value) : null, key) : null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {

    }

    @Override
    public void setState(final int state) {
    }
}
