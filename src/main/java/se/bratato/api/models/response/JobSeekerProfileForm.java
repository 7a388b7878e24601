/*
 * Form definition for a job seeker profile: its sections, its field definitions and, for sections
 * that repeat, the entered values keyed by section.
 */
package se.bratato.api.models.response;

import java.util.List;

public class JobSeekerProfileForm {

    private List<FieldsSection> sections;
    private List<AdFormField> fields;
    private List<RepeatableSectionsData> repeatableSectionsData;

    public List<FieldsSection> getSections() {
        return sections;
    }

    public List<AdFormField> getFields() {
        return fields;
    }

    public List<RepeatableSectionsData> getRepeatableSectionsData() {
        return repeatableSectionsData;
    }

    public static class RepeatableSectionsData {

        private String sectionKey;
        /**
         * One inner list per repeat of the section, each holding that repeat's field values.
         */
        private List<List<FormFieldValue>> sectionData;

        public String getSectionKey() {
            return sectionKey;
        }

        public List<List<FormFieldValue>> getSectionData() {
            return sectionData;
        }
    }
}
