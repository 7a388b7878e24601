package se.bratato.api.models.response;

/**
 * The title of a section of a form, put before the section's fields.
 */
public class AdFormFieldSectionTitle extends AdFormField {

    public AdFormFieldSectionTitle() {
        this.type = "section_title";
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setTooltip(final String tooltip) {
        this.tooltip = tooltip;
    }
}
