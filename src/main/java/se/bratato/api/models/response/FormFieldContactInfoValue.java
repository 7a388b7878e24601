/*
 * Stored contact-info value whose data reuses the contact-info field's Data type.
 */
package se.bratato.api.models.response;

public class FormFieldContactInfoValue extends FormFieldValue {

    private AdFormFieldContactInfo.Data data;

    public AdFormFieldContactInfo.Data getData() {
        return data;
    }
}
