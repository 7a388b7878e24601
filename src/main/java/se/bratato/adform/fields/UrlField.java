/*
 * Builds a single-line text input for a web address from a server-sent form field, validates it
 * and turns the trimmed text into a URL property. The constructor inflates the layout, sets the
 * URI input type, the hint and the ordered validators, and restores any saved value. collectErrors
 * and getProperty then both work on that same layout.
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
import se.bratato.api.models.request.property.UrlProperty;
import se.bratato.api.models.response.AdFormFieldUrl;
import se.bratato.form.ValidationError;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.UrlValidator;
import se.bratato.validation.Validator;
import se.bratato.widget.HelperTextInputLayout;

public class UrlField implements FormField<View> {

    private final TextInputLayout inputLayout;
    private final String key;
    /**
     * Run in insertion order: the required validator, added for required fields only, then the URL
     * validator, which every field gets.
     */
    private final List<Validator<TextInputLayout>> validators;

    @Override
    public View getView() {
        return getInputLayout();
    }

    public UrlField(Context ctx, AdFormFieldUrl adFormField) {
        validators = new ArrayList<Validator<TextInputLayout>>();
        this.key = adFormField.getKey();

        inputLayout = (TextInputLayout) LayoutInflater.from(ctx).inflate(R.layout.standard_textinputlayout, null, false);
        // Combining the text class with the URI variation requests an address-style keyboard.
        inputLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        inputLayout.setContentDescription(key);
        inputLayout.getEditText().setSingleLine();

        StringBuilder hintBuilder = new StringBuilder(adFormField.getLabel());

        // Configure required mark
        if (adFormField.isRequired()) {
            // The required and URL validators share one message, so the user sees the same text
            // whether the field is empty or the address is malformed.
            validators.add(new RequiredTextValidator(ctx.getString(R.string.error_type_9)));
        } else {
            hintBuilder.append(" ").append(ctx.getString(R.string.post_edit_ad_form_optional));
        }

        // Set hint
        inputLayout.setHint(hintBuilder.toString());

        // Set validators
        validators.add(new UrlValidator(ctx.getString(R.string.error_type_9)));

        // Set helper text
        if (adFormField.hasTooltip() && inputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) inputLayout).setHelperText(adFormField.getTooltip());
        }

        // Prefills the address when a saved value is supplied. The value is set as given, not
        // trimmed.
        if (adFormField.getData() != null) {
            inputLayout.getEditText().setText(adFormField.getData().getValue());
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
        // Returns after the first failure, so at most one error is queued per call.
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
        // Whitespace-only input trims to empty and yields null instead of a property.
        final String value = inputLayout.getEditText().getText().toString().trim();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
            return new UrlProperty(key, value);
        } else {
            return null;
        }
    }
}
