/*
 * Wraps a single lead generation form and compares or hashes instances by that form alone, a null
 * form being equal only to another null form.
 */
package se.bratato.api.models.response;

public class GetLeadGenerationForm {

    LeadGenerationForm LeadGenerationForm;

    public LeadGenerationForm getLeadGenerationForm() {
        return LeadGenerationForm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetLeadGenerationForm)) return false;

        GetLeadGenerationForm that = (GetLeadGenerationForm) o;
        return !(LeadGenerationForm != null ? !LeadGenerationForm.equals(that.LeadGenerationForm) : that.LeadGenerationForm != null);
    }

    @Override
    public int hashCode() {
        return LeadGenerationForm != null ? LeadGenerationForm.hashCode() : 0;
    }
}
