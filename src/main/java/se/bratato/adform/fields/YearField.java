/*
 * Builds a numeric single-line input for a year from a server-sent form field. It checks the value
 * against an optional minimum and maximum and turns the text into an integer property. The
 * constructor derives the bounds, builds the hint and the ordered validators, and restores a saved
 * year. collectErrors runs those validators on the same layout that getProperty later parses.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.YearProperty;
import se.bratato.api.models.response.AdFormFieldYear;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxIntValidator;
import se.bratato.validation.MinIntValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;

public class YearField implements FormField<View> {

    private final TextInputLayout inputLayout;
    private final String key;
    /**
     * Run in insertion order: the required validator (required fields only), then the minimum
     * validator, then the maximum validator.
     */
    private final List<Validator<TextInputLayout>> validators;

    @Override
    public View getView() {
        return getInputLayout();
    }

    public YearField(Context ctx, AdFormFieldYear adFormField) {
        validators = new ArrayList<Validator<TextInputLayout>>();
        this.key = adFormField.getKey();

        inputLayout = (TextInputLayout) LayoutInflater.from(ctx).inflate(R.layout.standard_textinputlayout, null, false);
        inputLayout.setContentDescription(key);
        // The number class without the signed or decimal flags asks for a keyboard of unsigned
        // whole numbers.
        inputLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        inputLayout.getEditText().setSingleLine();

        // Range defaults when the form gives no bounds
        int minValue = 0;
        // Missing bounds fall back to 0 and Integer.MAX_VALUE. A form giving only a maximum of
        // 2030 checks the range 0 to 2030 and shows 0 in the minimum message.
        int maxValue = Integer.MAX_VALUE;

        if (adFormField.getMinimum() != null) {
            minValue = adFormField.getMinimum();
        }
        if (adFormField.getMaximum() != null) {
            maxValue = adFormField.getMaximum();
        }
        StringBuilder hintBuilder = new StringBuilder(adFormField.getLabel());

        if (adFormField.isRequired()) {
            // The required validator reuses the minimum-bound phrase, so an empty required year
            // shows the same message as a too-small one.
            validators.add(new RequiredTextValidator(StringResources.formatPhrase(R.string.error_type_2a, new String[] {"field", adFormField.getLabel().toLowerCase(), "min", String.format("%d", minValue)})));
        } else {
            hintBuilder.append(" ").append(ctx.getString(R.string.post_edit_ad_form_optional));
        }

        // Set hint
        inputLayout.setHint(hintBuilder.toString());


        // Set validators
        validators.add(new MinIntValidator(
                StringResources.formatPhrase(R.string.error_type_2a, new String[] {"field", adFormField.getLabel().toLowerCase(), "min", String.format("%d", minValue)}),
                minValue
        ));
        // Bounds are put into the messages with %d. When the form gives no maximum, the message
        // shows 2147483647.
        validators.add(new MaxIntValidator(
                StringResources.formatPhrase(R.string.error_type_2b, new String[] {"field", adFormField.getLabel().toLowerCase(), "max", String.format("%d", maxValue)}),
                maxValue
        ));


        // Set helper text
        if (adFormField.hasTooltip() && inputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) inputLayout).setHelperText(adFormField.getTooltip());
        }

        // A saved year is written with %d, so 1999 becomes the text 1999. A missing data object or
        // a null value leaves the field empty.
        if (adFormField.getData() != null && adFormField.getData().getValue() != null) {
            inputLayout.getEditText().setText(String.format("%d", adFormField.getData().getValue()));
        }
    }

    @Override
    public void setValuesListener(ValuesCallback valuesListener) {

    }

    @Override
    public void setState(int state) {}

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(final Queue<ValidationError> validationErrors) {
        // Stops at the first failing validator, so at most one error is queued per call.
        for (Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(inputLayout)) {
                validationErrors.add(new ValidationError(inputLayout, validator.getErrorMessage()));
                return;
            }
        }
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    @Override
    public Property getProperty() {
        // Empty or whitespace-only text yields null. Otherwise the trimmed text is parsed with
        // Integer.valueOf, so " 1999 " becomes 1999.
        String valueString = inputLayout.getEditText().getText().toString().trim();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueString)) {
            int value = Integer.valueOf(valueString);
            return new YearProperty(key, value);
        } else {
            return null;
        }
    }
}
