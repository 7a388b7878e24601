package se.bratato.api.models.response;

import java.util.List;

/**
 * A section of a form: its title and the keys of the fields in it.
 */
public class FieldsSection {

    private String key;
    private String label;
    private String tooltip;
    private boolean repeatable;
    private List<String> fields;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public boolean getRepeatable() {
        return repeatable;
    }

    public List<String> getFields() {
        return fields;
    }
}
