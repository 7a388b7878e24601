/*
 * Shows an enum ad-form field as a multi-option selection view, with icons for one specific key,
 * and reports the chosen option key. The constructor adds the options, preselects any option
 * matching the prefilled value, and adds a selection-required validator only for required fields.
 * Once a values listener is set it is called right away and then on every selection change with a
 * map of the field key and selected key; changes before that point are not reported. getProperty
 * turns the selected key into an enum property.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import se.bratato.api.models.request.property.EnumProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldEnum;
import se.bratato.form.ValidationError;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.widget.adform.KeyIndexMapper;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.CarTypeIcons;
import se.bratato.widget.multiview.MultiView;

public class MultiViewEnumField implements FormField {

    private final String key;
    private final BaseFieldView<MultiView> fieldView;
    private final List<Validator<BaseFieldView<MultiView>>> validators;
    /**
     * Null until setValuesListener is called; the selection callback tests it because
     * notifyChanged calls it without a check.
     */
    private FormField.ValuesCallback listener;

    @Override
    public View getView() {
        return getFieldView();
    }

    public MultiViewEnumField(final Context context, final AdFormFieldEnum field) {
        validators = new ArrayList<>();
        key = field.getKey();

        fieldView = new MultiViewFieldView(context);
        fieldView.setContentDescription(key);
        fieldView.getView().setOnSelectionChangedListener(new MultiView.SelectionChangedListener() {
            @Override
            public void onSelectionChanged() {
                if (listener != null) {
                    notifyChanged();
                }
            }
        });

        final StringBuilder labelBuilder = new StringBuilder(field.getLabel());
        // Required fields get the selection check; optional fields get no check and carry the
        // optional suffix in their label instead.
        if (field.isRequired()) {
            validators.add(new SelectionRequiredValidator(context.getString(R.string.error_type_0)));
        } else {
            labelBuilder.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        fieldView.setLabel(labelBuilder.toString());

        // A null or empty values array leaves the view with no options, so nothing can be selected
        // or prefilled.
        if (field.getValues() != null && field.getValues().length > 0) {
            for (AdFormFieldEnum.Value enumeration : field.getValues()) {
                fieldView.getView().addOption(enumeration.getKey(), enumeration.getLabel());
            }
        }

        if (field.hasTooltip()) {
            fieldView.setTooltip(field.getTooltip());
        }

        // Each option whose value equals the prefilled value is passed to setSelected; the loop
        // does not stop at the first match, so the last match is the last call made.
        if (field.getData() != null) {
            for (int i = 0; i < fieldView.getView().getCount(); i++) {
                if (field.getData().getValue() != null &&
                        fieldView.getView().getValueAt(i).equals(field.getData().getValue())) {
                    fieldView.getView().setSelected(i);
                }
            }
        }
        // The icon provider is attached after options and selection are set; for keys other than
        // "body" it is null.
        fieldView.getView().setIconProvider(createIconProvider(key));
    }

    @Override
    public void collectErrors(final Queue errorQueue) {
        for (Validator<BaseFieldView<MultiView>> validator : validators) {
            if (!validator.validate(fieldView)) {
                errorQueue.add(new ValidationError(fieldView, validator.getErrorMessage()));
                return;
            }
        }
    }

    public BaseFieldView<MultiView> getFieldView() {
        return fieldView;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Property getProperty() {
        final String selectedKey = fieldView.getView().getSelectedKey();
        return selectedKey != null ? new EnumProperty(key, selectedKey) : null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {
        this.listener = listener;
        // Calling at once gives the new listener the current selection, which may be null when
        // nothing is selected.
        notifyChanged();
    }

    private void notifyChanged() {
        // The two map keys are fixed strings that listeners look up; the selected value may be
        // null, which HashMap stores as-is.
        Map<String, String> values = new HashMap<>();
        values.put("FieldPropertyKey", key);
        values.put("SelectedValueKey", fieldView.getView().getSelectedKey());
        listener.onValues(values);
    }

    @Override
    public void setState(final int state) {
    }

    /**
     * StringUtils.equals is null-safe, so a null key simply returns null here instead of throwing.
     */
    private KeyIndexMapper createIconProvider(final String key) {
        if (StringUtils.equals(key, "body")) {
            return new CarTypeIcons();
        }
        return null;
    }
}
