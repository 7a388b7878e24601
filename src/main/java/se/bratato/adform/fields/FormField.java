/*
 * Contract for ad form fields: each is Validatable, has a key, turns its input into a request
 * Property, and takes state modes and a values callback.
 */
package se.bratato.adform.fields;

import android.view.View;

import java.util.Map;

import se.bratato.api.models.request.property.Property;
import se.bratato.form.field.Validatable;

public interface FormField<T extends View> extends Validatable<T> {
    interface ValuesCallback {
        public void onValues(Map<String, String> values);
    }

    public Property getProperty();
    public void setValuesListener(ValuesCallback callback);
    public void setState(int mode);
    public String getKey();
}
