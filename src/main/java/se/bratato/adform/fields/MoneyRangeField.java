/*
 * Builds a minimum/maximum money range field: two text inputs, inflated from money_range_view, are
 * wrapped in a BaseFieldView. Currency and unit cannot be edited here; they are copied from the
 * incoming data at construction and sent back unchanged in getProperty. Every validator is given
 * the wrapping view and holds references to the min and max inputs, so collectErrors reports the
 * first failure against the whole field rather than one input. getProperty produces a
 * MoneyRangeProperty only when both bounds are filled.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.MoneyRangeProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFromFieldMoneyRange;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxIntIfFilledValidator;
import se.bratato.validation.MinIntIfFilledValidator;
import se.bratato.validation.RangeOrderValidator;
import se.bratato.validation.ReferenceFieldRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.fieldview.BaseFieldView;

public class MoneyRangeField implements FormField {

    private final BaseFieldView<View> fieldView;
    private final String key;
    private final String currency;
    private final String unit;
    private final View rangeView;
    private final TextInputLayout minInput;
    private final TextInputLayout maxInput;
    private final List<Validator<BaseFieldView<View>>> validators = new ArrayList<>();

    /**
     * Constructor for the field. The field spec should be the AdFromFieldMoneyRange.
     *
     * @param context Context to inflate view from.
     * @param field   AdFromFieldMoneyRange to create form.
     */
    public MoneyRangeField(Context context, AdFromFieldMoneyRange field) {
        key = field.getKey();
        // Currency and unit stay fixed for the life of the field and are null when the spec has no
        // data.
        currency = field.getData() != null ? field.getData().getCurrency() : null;
        unit = field.getData() != null ? field.getData().getUnit() : null;

        fieldView = new BaseFieldView<>(context);
        // The layout is inflated with no parent and is attached only through setView, after both
        // inputs have been looked up in it.
        rangeView = LayoutInflater.from(context).inflate(R.layout.money_range_view, null);
        minInput = (TextInputLayout) rangeView.findViewById(R.id.money_range_min_field);
        maxInput = (TextInputLayout) rangeView.findViewById(R.id.money_range_max_field);
        fieldView.setView(rangeView);
        minInput.setHint(field.getFloorLabel());
        maxInput.setHint(field.getCeilingLabel());

        // A required field gets two emptiness checks with the same message, min input first and
        // then max, so leaving either input empty produces the same error.
        if (field.isRequired()) {
            fieldView.setLabel(field.getLabel());
            validators.add(new ReferenceFieldRequiredValidator(StringResources.formatPhrase(
                    R.string.error_field_money_range_empty,
                    "field", field.getLabel().toLowerCase()), minInput));
            validators.add(new ReferenceFieldRequiredValidator(StringResources.formatPhrase(
                    R.string.error_field_money_range_empty,
                    "field", field.getLabel().toLowerCase()), maxInput));
        } else {
            fieldView.setLabel(new StringBuilder(field.getLabel())
                    .append(" ")
                    .append(context.getString(R.string.post_edit_ad_form_optional)).toString());
        }

        // When the spec omits them, these limits default to 0 and Integer.MAX_VALUE. They also
        // appear as text in the messages; for example, a minimum of 100 fills "min" with "100".
        int minDigits = field.getMinimum() == null ? 0 : field.getMinimum();
        int maxDigits = field.getMaximum() == null ? Integer.MAX_VALUE : field.getMaximum();

        validators.add(new MinIntIfFilledValidator(StringResources.formatPhrase(
                R.string.error_field_money_range_min_value,
                "field", field.getLabel().toLowerCase(),
                "min", String.valueOf(minDigits)), minDigits, minInput));
        validators.add(new MaxIntIfFilledValidator(StringResources.formatPhrase(
                R.string.error_field_money_range_max_value,
                "field", field.getLabel().toLowerCase(),
                "max", String.valueOf(maxDigits)), maxDigits, maxInput));
        // The order check runs last, so the per-input limit errors are reported before any
        // complaint about the order of the two values.
        validators.add(
                new RangeOrderValidator(StringResources.formatPhrase(R.string.error_field_money_range_generic,
                                                                     "field", field.getLabel().toLowerCase()), minInput,
                        maxInput));

        if (field.hasTooltip()) {
            fieldView.setTooltip(field.getTooltip());
        }

        // Saved bounds are restored independently, so data with only a floor fills just the min
        // input.
        if (field.getData() != null) {
            if (field.getData().getCeiling() != null) {
                maxInput.getEditText().setText(String.valueOf(field.getData().getCeiling()));
            }
            if (field.getData().getFloor() != null) {
                minInput.getEditText().setText(String.valueOf(field.getData().getFloor()));
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(Queue queue) {
        // At most one error is queued per call, attached to the wrapping field view.
        for (Validator<BaseFieldView<View>> validator : validators) {
            if (!validator.validate(fieldView)) {
                queue.add(new ValidationError(fieldView, validator.getErrorMessage()));
                break;
            }
        }
    }

    @Override
    public View getView() {
        return getFieldView();
    }

    public BaseFieldView<View> getFieldView() {
        return fieldView;
    }

    @Override
    public Property getProperty() {
        String max = maxInput.getEditText().getText().toString().trim();
        String min = minInput.getEditText().getText().toString().trim();

        // If either bound is empty the whole range is dropped and null is returned.
        // Integer.parseInt throws NumberFormatException on non-integer text or on values outside
        // the int range.
        return StringUtils.isNotEmpty(min) && StringUtils.isNotEmpty(max)
                ? new MoneyRangeProperty(key, Integer.parseInt(min), Integer.parseInt(max), currency, unit)
                : null;
    }

    @Override
    public void setValuesListener(ValuesCallback listener) {
        // No implementation needed.
    }

    @Override
    public void setState(int state) {
        // No implementation needed.
    }
}
