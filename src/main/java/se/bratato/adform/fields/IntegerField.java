/*
 * Builds a single-line numeric text input for an integer ad-form field from the server's field
 * description, then fills in its hint, helper text and any existing value. Validators are created
 * once in the constructor, in the order required check, maximum, minimum, and collectErrors
 * reports only the first one that fails. getProperty reads the trimmed text back as an integer
 * property under the field's key, or returns null when the text is blank. The values listener and
 * state hooks do nothing here.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.IntegerProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldInteger;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxIntValidator;
import se.bratato.validation.MinIntValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;

public class IntegerField implements FormField {

    /**
     * Run in insertion order, so the order of the add calls in the constructor decides which
     * message is reported when more than one check would fail.
     */
    private final List<Validator<TextInputLayout>> validators = new ArrayList<>();
    private final String key;
    private final TextInputLayout inputLayout;

    @Override
    public View getView() {
        return getFieldView();
    }

    public IntegerField(final Context context, final AdFormFieldInteger field) {
        key = field.getKey();
        inputLayout = (TextInputLayout) LayoutInflater.from(context).inflate(R.layout.standard_textinputlayout, null, false);
        inputLayout.setContentDescription(key);
        inputLayout.getEditText().setSingleLine();
        inputLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // Missing bounds default to 0 and Integer.MAX_VALUE, so a field that only declares a
        // maximum of 500 accepts 0 through 500.
        final int min = field.getMinimum() != null ? field.getMinimum() : 0;
        final int max = field.getMaximum() != null ? field.getMaximum() : Integer.MAX_VALUE;

        final StringBuilder labelBuilder = new StringBuilder(field.getLabel());
        // Only required fields get the required-text check, placed first in the list; optional
        // fields get no such check and instead have the localized optional suffix appended to
        // their label after a space.
        if (field.isRequired()) {
            validators.add(new RequiredTextValidator(StringResources.formatPhrase(R.string.error_type_2a, new String[]{"field", field.getLabel().toLowerCase(), "min", String.format("%d", min)})));
        } else {
            labelBuilder.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        inputLayout.setHint(labelBuilder.toString());
        // formatPhrase takes alternating placeholder names and values, here the lowercased label
        // under "field" and the bound under "max"; the minimum message uses the same pattern with
        // "min".
        validators.add(new MaxIntValidator(StringResources.formatPhrase(R.string.error_type_2b, new String[]{"field", field.getLabel().toLowerCase(), "max", String.format("%d", max)}), max));
        validators.add(new MinIntValidator(StringResources.formatPhrase(R.string.error_type_2a, new String[]{"field", field.getLabel().toLowerCase(), "min", String.format("%d", min)}), min));

        // The tooltip is shown only when the inflated layout is the helper subclass; any other
        // layout type simply skips it.
        if (field.hasTooltip() && inputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) inputLayout).setHelperText(field.getTooltip());
        }

        // Prefills the input with the ad's existing value as decimal text, leaving it empty when
        // the data has no value.
        if (field.getData().getValue() != null) {
            inputLayout.getEditText().setText(String.valueOf(field.getData().getValue()));
        }
    }

    @Override
    public void collectErrors(final Queue errorQueue) {
        for (Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(inputLayout)) {
                errorQueue.add(new ValidationError(inputLayout, validator.getErrorMessage()));
                return;
            }
        }
    }

    public TextInputLayout getFieldView() {
        return inputLayout;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Property getProperty() {
        // Trimming makes whitespace-only input count as empty, which gives null and means no
        // property is produced for this field.
        final String value = inputLayout.getEditText().getText().toString().trim();
        return StringUtils.isNotEmpty(value) ? new IntegerProperty(key, Integer.valueOf(value)) : null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {

    }

    @Override
    public void setState(final int state) {

    }
}
