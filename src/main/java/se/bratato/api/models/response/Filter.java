package se.bratato.api.models.response;

/**
 * Base of the search filters the serp offers, told apart by their type.
 */
public abstract class Filter {

    private String type;
    private String key;
    private String label;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
