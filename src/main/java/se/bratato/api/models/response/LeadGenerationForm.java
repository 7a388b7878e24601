/*
 * Title and text of a lead generation form, exposed through getters only.
 */
package se.bratato.api.models.response;

public class LeadGenerationForm {

    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
