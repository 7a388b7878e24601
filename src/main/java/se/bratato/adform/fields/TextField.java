/*
 * Builds a single-line text field from an AdFormFieldText spec, inflated from
 * standard_textinputlayout. The constructor registers up to three validators: required (only for
 * required fields), minimum length and maximum length. It also sets the hint and restores any
 * saved value. collectErrors queues the first failing validator, and getProperty sends the trimmed
 * text, or nothing when that text is empty.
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

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.TextProperty;
import se.bratato.api.models.response.AdFormFieldText;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxLengthValidator;
import se.bratato.validation.MinLengthValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;

public class TextField implements FormField {

    private final TextInputLayout inputLayout;
    private final String key;
    private final List<Validator<TextInputLayout>> validators = new ArrayList<>();

    public TextField(Context context, AdFormFieldText field) {
        key = field.getKey();
        inputLayout = (TextInputLayout) LayoutInflater.from(context).inflate(R.layout
                                                                                     .standard_textinputlayout, null, false);
        inputLayout.setContentDescription(key);
        inputLayout.getEditText().setSingleLine();

        // When the spec omits them, the limits default to 1 and Integer.MAX_VALUE characters.
        int minCharacters = field.getMinimumLength() != null ? field.getMinimumLength() : 1;
        int maxCharacters = field.getMaximumLength() != null ? field.getMaximumLength() : Integer.MAX_VALUE;

        final StringBuilder hint = new StringBuilder(field.getLabel());
        if (field.isRequired()) {
            // The required check reuses the minimum-length plural message, so an empty required
            // field reads as too short. The count passed to formatPlural picks the plural form; a
            // minimum of 1 selects the form for one character.
            validators.add(new RequiredTextValidator(StringResources.formatPlural(R.plurals.error_type_1a,
                    minCharacters,
                    "field", field.getLabel().toLowerCase(),
                    "min", String.valueOf(minCharacters))));
        } else {
            hint.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }

        inputLayout.setHint(hint.toString());

        // The length checks are added for optional fields too, after the required check, so a
        // required field that is empty reports only the required message.
        validators.add(new MinLengthValidator(
                StringResources.formatPlural(R.plurals.error_type_1a, minCharacters, "field",
                        field.getLabel().toLowerCase(), "min", String.valueOf(minCharacters)), minCharacters));
        validators.add(new MaxLengthValidator(
                StringResources.formatPlural(R.plurals.error_type_1b, maxCharacters, "field",
                        field.getLabel().toLowerCase(), "max", String.valueOf(maxCharacters)), maxCharacters));

        // Helper text is set only when the inflated layout is a HelperTextInputLayout.
        if (field.hasTooltip() && inputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) inputLayout).setHelperText(field.getTooltip());
        }

        if (field.getData() != null) {
            inputLayout.getEditText().setText(field.getData().getValue());
        }

    }

    @Override
    public void collectErrors(Queue queue) {
        for (Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(inputLayout)) {
                queue.add(new ValidationError(inputLayout, validator.getErrorMessage()));
                break;
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public View getView() {
        return getInputLayout();
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    @Override
    public Property getProperty() {
        final String value = inputLayout.getEditText().getText().toString().trim();
        // Text that is empty or only whitespace yields null, so the field is left out of the
        // submitted properties.
        return StringUtils.isNotEmpty(value) ? new TextProperty(key, value) : null;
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
