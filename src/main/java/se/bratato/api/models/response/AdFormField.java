/*
 * Shared base of form fields: type, key, label, tooltip and a required flag. Subclasses assign the
 * protected fields and add typed data, and clone makes a shallow field-by-field copy through
 * Object.clone, which works because the class implements Cloneable.
 */
package se.bratato.api.models.response;

/**
 * Base of the fields of an ad form, told apart by their type.
 */
public abstract class AdFormField implements Cloneable {

    protected String type;
    protected String key;
    protected String label;
    protected String tooltip;
    private boolean required;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public boolean hasTooltip() {
        return tooltip != null;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(final boolean required) {
        this.required = required;
    }

    @Override
    protected AdFormField clone() throws CloneNotSupportedException {
        return (AdFormField)super.clone();
    }
}
