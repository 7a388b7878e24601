/*
 * Presents an enum ad-form field as a labeled radio group and reports the checked option key.
 * Options come from the field's values; the prefilled value is checked when present, otherwise a
 * required field starts with its first option checked, and collectErrors adds no errors.
 * setValuesListener calls the new listener at once, and the group's change callback calls it again
 * on each later change.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.efritin.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import se.bratato.api.models.request.property.EnumProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldEnum;
import se.bratato.widget.adform.LabeledRadioGroup;

public class RadioEnumField implements FormField {

    private final String key;
    private final LabeledRadioGroup radioField;
    private FormField.ValuesCallback listener;

    @Override
    public View getView() {
        return getFieldView();
    }

    public RadioEnumField(final Context context, final AdFormFieldEnum field) {
        key = field.getKey();
        radioField = new LabeledRadioGroup(context);
        final StringBuilder labelBuilder = new StringBuilder(field.getLabel());
        // Only optional fields get the suffix; required fields show the plain label.
        if (!field.isRequired()) {
            labelBuilder.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        radioField.setLabel(labelBuilder);
        // The callback is attached before options are checked below, but because the listener is
        // still null then, that initial check is not reported.
        radioField.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                if (listener != null) {
                    notifyChanged();
                }
            }
        });
        if (field.getValues() != null && field.getValues().length > 0) {
            for (AdFormFieldEnum.Value enumeration : field.getValues()) {
                radioField.addOption(enumeration.getKey(), enumeration.getLabel());
            }
            // Prefill and defaulting only happen when there are options; prefilled data wins over
            // the first-option default.
            if (field.getData() != null && field.getData().getValue() != null) {
                radioField.setCheckedWithKey(field.getData().getValue());
            } else if (field.isRequired()) {
                // Checking the first option up front means a required field always has a selection
                // unless its values are missing.
                radioField.setCheckedWithKey(field.getValues()[0].getKey());
            }
        }
    }

    private void notifyChanged() {
        final Map<String, String> values = new HashMap<>();
        values.put("FieldPropertyKey", key);
        // Null when nothing is checked, as with an optional field that has no prefilled value.
        values.put("SelectedValueKey", radioField.getSelectedKey());
        listener.onValues(values);
    }

    public LabeledRadioGroup getFieldView() {
        return radioField;
    }

    @Override
    public void collectErrors(final Queue errorQueue) {
        // This validation always succeeds.
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Property getProperty() {
        final String selectedKey = radioField.getSelectedKey();
        // Nothing checked gives null, so the field is left out of the submitted properties.
        return selectedKey != null ? new EnumProperty(key, selectedKey) : null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {
        this.listener = listener;
        notifyChanged();
    }

    @Override
    public void setState(final int state) {
        // Do nothing.
    }
}
