package se.bratato.api.models.response;

/**
 * Base of the stored values of form fields, told apart by their type like the fields they fill.
 */
public abstract class FormFieldValue {

    private String type;
    private String key;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }
}
