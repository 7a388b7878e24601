/*
 * Builds a multi-choice field from an AdFormFieldMulti spec. The constructor fills a
 * MultiViewFieldView with the spec's options, adds a selection check only for required fields and
 * preselects every option whose value appears in the saved data. getProperty sends all selected
 * keys, and setState shows or hides the view.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.MultiProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldMulti;
import se.bratato.form.ValidationError;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.MultiView;

/**
 * Multi select field.
 */
public class MultiSelectField implements FormField {

    private final BaseFieldView<MultiView> fieldView;
    private final String key;
    private final List<Validator<BaseFieldView<MultiView>>> validators = new ArrayList<>();

    public MultiSelectField(final Context context, final AdFormFieldMulti field) {
        key = field.getKey();
        fieldView = new MultiViewFieldView(context, false);
        fieldView.setContentDescription(key);

        final StringBuilder builder = new StringBuilder(field.getLabel());
        // Optional fields get no validator at all, so collectErrors never queues anything for
        // them.
        if (field.isRequired()) {
            validators.add(new SelectionRequiredValidator(context.getString(R.string.error_type_7)));
        } else {
            builder.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        fieldView.setLabel(builder.toString());

        if (field.getValues() != null) {
            for (final AdFormFieldMulti.Value value : field.getValues()) {
                fieldView.getView().addOption(value.getKey(), value.getLabel());
            }
        }

        if (field.hasTooltip()) {
            fieldView.setTooltip(field.getTooltip());
        }

        // Select every option that is present in the data.
        if (field.getData() != null && field.getData().getValue() != null) {
            // Every option is compared with every saved value. Saved values that match no option
            // are ignored, and a duplicate saved value only selects the same index again.
            for (int i = 0; i < fieldView.getView().getCount(); i++) {
                for (String s : field.getData().getValue()) {
                    if (fieldView.getView().getValueAt(i).equals(s)) {
                        fieldView.getView().setSelected(i);
                    }
                }
            }
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(final Queue queue) {
        for (final Validator<BaseFieldView<MultiView>> validator : validators) {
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

    public BaseFieldView<MultiView> getFieldView() {
        return fieldView;
    }

    @Override
    public Property getProperty() {
        // A property is returned even when nothing is selected.
        return new MultiProperty(key, fieldView.getView().getSelectedKeys());
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {
        // No implementation needed.
    }

    @Override
    public void setState(final int state) {
        // State 1 hides the field and state 2 shows it; any other value leaves its visibility
        // unchanged.
        switch (state) {
            case 1:
                fieldView.setVisibility(View.GONE);
                break;
            case 2:
                fieldView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
