/*
 * Shows a heading line inside the dynamic form; it is not an input. It submits no property, queues
 * no errors and ignores value listeners. Only setState affects it: state 1 hides the title and
 * state 2 shows it.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.efritin.R;

import java.util.Queue;

import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldSectionTitle;

public class SectionTitleField implements FormField {

    private final String key;
    private TextView titleView;

    public SectionTitleField(final Context context, final AdFormFieldSectionTitle field) {
        key = field.getKey();
        // Inflated with no parent and not attached; the form adds the view itself through getView.
        titleView = (TextView) LayoutInflater.from(context).inflate(R.layout.section_title_in_dynamic_form, null, false);
        titleView.setText(field.getLabel());
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(final Queue queue) {
        // Not supported for this class.
    }

    @Override
    public View getView() {
        return getTitleView();
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public Property getProperty() {
        // Returning null means this field contributes nothing to the submitted data.
        return null;
    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {
        // Not supported for this class.
    }

    @Override
    public void setState(final int state) {
        switch (state) {
            case 1:
                titleView.setVisibility(View.GONE);
                break;
            case 2:
                titleView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
