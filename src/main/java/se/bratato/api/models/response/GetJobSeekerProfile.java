/*
 * Turns a job seeker profile form response into display sections and builds profile update
 * requests from them. The constructor runs initialise once. It walks the form's sections in order
 * and resolves each section's field keys against the form's field list. It renders non-empty field
 * values as title and description pairs, gathers repeatable section entries from the form's
 * repeatable data, and adds an equal share of a 100 point completeness score for each filled
 * section. The resulting section map, kept in form order, is the shared state that every request
 * builder later reads to rebuild the whole profile around one changed section or a set of missing
 * attributes.
 */
package se.bratato.api.models.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import se.bratato.adform.fields.FormFieldFactory;
import se.bratato.account.SettingsManager;
import se.bratato.api.models.request.JobSeekerProfileRequest;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.RepeatableProperty;
import se.bratato.locations.LocationManager;
import se.bratato.ui.DateUtils;

import com.efritin.BuildConfig;

public class GetJobSeekerProfile {
    /**
     * Keyed by section key in the form's section order, so request builders emit sections in that
     * order; a repeated key keeps its first position but holds the last section built.
     */
    private final LinkedHashMap<String, Section> mSectionMap = new LinkedHashMap<>();
    /**
     * Share of the total score each section is worth; integer division, so 3 sections give 33 each
     * and a fully filled profile reaches 99, not 100.
     */
    private int mPerProfileScore = 0;
    /**
     * Sum of the shares of completed sections; only written during initialise.
     */
    private int mProfileCompleteness = 0;
    private final int TOTAL_SCORE_PROFILE_COMPLETE = 100;

    private final String DATE_FORMAT_MONTH_NAME = "MMM yyyy";
    private final JobSeekerProfileForm mJobSeekerProfileForm;
    private final JobSeekerProfile mJobSeekerProfile;

    public GetJobSeekerProfile(JobSeekerProfileResponse jobSeekerProfileResponse) {
        mJobSeekerProfileForm = jobSeekerProfileResponse.getJobSeekerProfileForm();
        mJobSeekerProfile = jobSeekerProfileResponse.getJobSeekerProfile();
        initialise();
    }

    private void initialise() {
        mSectionMap.clear();
        List<FieldsSection> fieldsSectionList = mJobSeekerProfileForm.getSections();
        // A form with no sections makes this division throw ArithmeticException before any section
        // is built.
        mPerProfileScore = TOTAL_SCORE_PROFILE_COMPLETE / fieldsSectionList.size();

        for (FieldsSection section : fieldsSectionList) {
            Section jobSeekerSection = new Section();
            jobSeekerSection.sectionKey = section.getKey();
            jobSeekerSection.sectionTitle = section.getLabel();
            jobSeekerSection.toolTip = section.getTooltip();
            // Resolves the section's field keys against the form-wide field list, which may also
            // mark some fields required.
            jobSeekerSection.fields = getSectionFields(section.getFields(), mJobSeekerProfileForm.getFields());
            // Only fields whose rendered description is non-empty end up here, so the list size
            // counts filled fields.
            jobSeekerSection.mFieldTitleDescriptions = getFieldTitleValues(jobSeekerSection.fields);
            jobSeekerSection.repeatable = section.getRepeatable();
            // The personal section is counted as complete and scored whatever its data; its first
            // two filled values, in field order, become name and numberOrEmail, and each is null
            // when fewer are filled.
            if (jobSeekerSection.sectionKey.equals("personal")) {
                jobSeekerSection.name = jobSeekerSection.mFieldTitleDescriptions.size() > 0 ? jobSeekerSection.mFieldTitleDescriptions.get(0) : null;
                jobSeekerSection.numberOrEmail = jobSeekerSection.mFieldTitleDescriptions.size() > 1 ? jobSeekerSection.mFieldTitleDescriptions.get(1) : null;
                mProfileCompleteness += mPerProfileScore;
                jobSeekerSection.completed = true;
            } else if (jobSeekerSection.repeatable) {
                jobSeekerSection.repeatableItems = new ArrayList<>();
                // Null when the form carries no stored entries for this section key.
                List<List<FormFieldValue>> sectionsData = getSectionData(jobSeekerSection.sectionKey);

                if(sectionsData != null && !sectionsData.isEmpty()) {
                    for (List<FormFieldValue> sectionData : sectionsData) {
                        // Each non-empty entry becomes one item, even if none of its values match
                        // a section field, in which case the item has no fields and no title.
                        if(sectionData != null && !sectionData.isEmpty()) {
                            RepeatableItem item = new RepeatableItem();
                            item.fieldsWithData = new ArrayList<>();
                            for (FormFieldValue data : sectionData) {
                                // Every section field with the value's key gets its own clone
                                // carrying the value, so the section's field definitions are not
                                // filled in; a null clone is dropped.
                                for (AdFormField field : jobSeekerSection.fields) {
                                    if (data.getKey().equals(field.getKey())) {
                                        AdFormField adFormField = FormFiledValueFactory.getCloneFormFieldWithData(field, data);
                                        if (adFormField != null) {
                                            item.fieldsWithData.add(adFormField);
                                        }
                                    }
                                }
                            }
                            item.mFieldTitleDescriptions = getFieldTitleValues(item.fieldsWithData);

                            if (!item.fieldsWithData.isEmpty()) {
                                // Only employment_history produces a summary title; other sections
                                // leave it null.
                                item.mFieldTitleDescription = getTitleValueOfRepeatableItem(item.fieldsWithData, jobSeekerSection.getSectionKey());
                            }

                            jobSeekerSection.repeatableItems.add(item);
                        }
                    }
                }

                // A repeatable section counts as complete as soon as it has at least one item.
                if (!jobSeekerSection.repeatableItems.isEmpty()) {
                    mProfileCompleteness += mPerProfileScore;
                    jobSeekerSection.completed = true;
                }
            } else {
                // A plain section is complete when any field has a non-empty value; the first such
                // value is shown as its summary.
                if (jobSeekerSection.mFieldTitleDescriptions.size() > 0) {
                    jobSeekerSection.dataTitle = jobSeekerSection.mFieldTitleDescriptions.get(0).title;
                    jobSeekerSection.dataValue = jobSeekerSection.mFieldTitleDescriptions.get(0).description;
                    mProfileCompleteness += mPerProfileScore;
                    jobSeekerSection.completed = true;
                }
            }
            mSectionMap.put(jobSeekerSection.getSectionKey(), jobSeekerSection);
        }
    }

    /**
     * True only when more than one section share has been added; since a personal section always
     * scores, this means at least one other section is filled. With 4 sections the share is 25:
     * personal alone gives 25, which is not greater than 25, and one more filled section gives 50.
     */
    public boolean isOnBoardingCompleted() {
        return mProfileCompleteness > mPerProfileScore;
    }

    public int getProfileCompleteness() {
        return mProfileCompleteness;
    }

    /**
     * Renders one field as label, display text and key by dispatching on the field's type string
     * and casting to the matching class, so the type string and class must agree; an unrecognised
     * type yields null. Display text can be null for money, integer and location fields with no
     * value.
     */
    private FieldTitleDescription getFieldTitleValue(AdFormField formField) {
        AdFormFieldDescription fieldDescription;
        AdFormFieldMoney fieldMoney;
        AdFormFieldUrl fieldUrl;
        AdFormFieldDate dateField;
        AdFormFieldEnum enumField;
        AdFormFieldText fieldText;
        AdFormFieldContactInfo fieldContact;
        AdFormFieldInteger fieldInteger;
        AdFormFieldLocation fieldLocation;
        FieldTitleDescription fieldTitleDescription = null;
        String strDescription = "";
        switch (formField.getType()) {
            case "description":
                fieldDescription = (AdFormFieldDescription) formField;
                fieldTitleDescription = new FieldTitleDescription(fieldDescription.getLabel(),
                        fieldDescription.getData().getValue(), fieldDescription.getKey());
                break;
            case "money":
                fieldMoney = (AdFormFieldMoney) formField;
                // The currency is appended to the label, not to the amount.
                String label = fieldMoney.getLabel() + " ( " + fieldMoney.getData().getCurrency() + " )";
                String value = null;
                if(fieldMoney.getData().getAmount() != null){
                    value = String.valueOf(fieldMoney.getData().getAmount());
                }
                fieldTitleDescription = new FieldTitleDescription(label, value, fieldMoney.getKey());
                break;
            case "url":
                fieldUrl = (AdFormFieldUrl) formField;
                fieldTitleDescription = new FieldTitleDescription(fieldUrl.getLabel(), fieldUrl.getData().getValue(), fieldUrl.getKey());
                break;

            case "date":
                dateField = (AdFormFieldDate) formField;
                // Start and end dates are shown as month and year, any other date with the day as
                // well; both expect stored values in yyyy-MM-dd and use the app's current locale.
                if (dateField.getKey().equals("end_date") || dateField.getKey().equals("start_date")
                        || dateField.getKey().equals("current_start_date")) {
                    strDescription = DateUtils.reformatDateLocale("yyyy-MM-dd", DATE_FORMAT_MONTH_NAME, dateField.getData().getValue(),
                            SettingsManager.INSTANCE.getLocale());
                } else {
                    strDescription = DateUtils.reformatDateLocale("yyyy-MM-dd", "d MMM, yyyy", dateField.getData().getValue(),
                            SettingsManager.INSTANCE.getLocale());
                }
                fieldTitleDescription = new FieldTitleDescription(dateField.getLabel(), strDescription, dateField.getKey());
                break;
            case "enum":
                enumField = (AdFormFieldEnum) formField;
                AdFormFieldEnum.Value[] allValues = enumField.getValues();
                // Stays empty when the stored key matches none of the allowed values, which
                // getFieldTitleValues then treats as unfilled.
                String fieldData = "";
                for (AdFormFieldEnum.Value value1 : allValues) {
                    if (value1.getKey().equals(enumField.getData().getValue())) {
                        fieldData = value1.getLabel();
                        break;
                    }
                }
                fieldTitleDescription = new FieldTitleDescription(enumField.getLabel(), fieldData, enumField.getKey());
                break;
            case "text":
                fieldText = (AdFormFieldText) formField;
                fieldTitleDescription = new FieldTitleDescription(fieldText.getLabel(), fieldText.getData().getValue(), fieldText.getKey());
                break;
            case "contact_info":
                fieldContact = (AdFormFieldContactInfo) formField;
                fieldTitleDescription = new FieldTitleDescription(fieldContact.getLabel(), fieldContact.getData().getValue(), fieldContact.getKey());
                break;
            case "integer":
                fieldInteger = (AdFormFieldInteger) formField;
                String integerValue = null;
                if(fieldInteger.getData().getValue() != null){
                    integerValue = String.valueOf(fieldInteger.getData().getValue());
                }
                fieldTitleDescription = new FieldTitleDescription(fieldInteger.getLabel(), integerValue, fieldInteger.getKey());
                break;
            case "location":
                fieldLocation = (AdFormFieldLocation) formField;
                // The stored value is a numeric location id resolved to its title through
                // LocationManager; the lookup result is dereferenced directly, so the id must be
                // known there.
                fieldTitleDescription = new FieldTitleDescription(fieldLocation.getLabel(),
                        fieldLocation.getData().getValue() == null ? null
                                : LocationManager.INSTANCE.getLocation(fieldLocation.getData().getValue().intValue()).getTitle(),
                        fieldLocation.getKey());
                break;
        }
        return fieldTitleDescription;
    }

    /**
     * Keeps the rendered form of each field in input order, dropping fields of unknown type and
     * those whose description is null or empty.
     */
    private List<FieldTitleDescription> getFieldTitleValues(List<AdFormField> formFields) {
        List<FieldTitleDescription> fieldTitleDescriptions = new ArrayList<>();
        for (AdFormField formField : formFields) {
            FieldTitleDescription fieldTitleDescription = getFieldTitleValue(formField);
            // isNotEmpty is false for both null and empty strings, so both are skipped.
            if (fieldTitleDescription != null && !StringUtils.isNotEmpty(fieldTitleDescription.getDescription())) {
               continue;
            } else if (fieldTitleDescription != null) {
                fieldTitleDescriptions.add(fieldTitleDescription);
            }
        }
        return fieldTitleDescriptions;
    }

    /**
     * Returns the form fields in the order of the section's key list. Every field whose key
     * matches is added, so a key listed twice gives duplicates, and a key with no field is
     * dropped. The field objects are the form's own, so setting required here changes them for
     * every later reader.
     */
    private List<AdFormField> getSectionFields(List<String> fieldsKey, List<AdFormField> adFormFields) {
        List<AdFormField> sectionFields = new ArrayList<>();

        for (String key : fieldsKey) {
            for (AdFormField adFormField : adFormFields) {
                if (adFormField.getKey().equals(key)) {
                    if(hasClientForceRequiredKey(key)) {
                        adFormField.setRequired(true);
                    }
                    sectionFields.add(adFormField);
                }
            }
        }
        return sectionFields;
    }

    /**
     * True only outside debug builds and only for the fixed set of keys below, so debug builds
     * never force these fields to required.
     */
    private boolean hasClientForceRequiredKey(String key) {
        if (!BuildConfig.BUILD_TYPE.equals("debug")) {
            switch (key) {
                case "gender":
                case "birth_date":
                case "education_level":
                case "university":
                case "experience":
                case "current_industry":
                case "current_function":
                case "living_in":
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored entries of the first repeatable data block whose section key matches, or
     * null when there is none or the form has no repeatable data.
     */
    private List<List<FormFieldValue>> getSectionData(String key) {
        if (mJobSeekerProfileForm.getRepeatableSectionsData() != null) {
            for (JobSeekerProfileForm.RepeatableSectionsData data : mJobSeekerProfileForm.getRepeatableSectionsData()) {
                if (data.getSectionKey().equals(key)) {
                    return data.getSectionData();
                }
            }
        }
        return null;
    }

    /**
     * Builds a one-line summary for a repeatable entry; only employment_history is handled, and
     * every other section key returns null. The title comes from employer_name and the description
     * joins the start and end date texts with " to " under the field key "custom"; a missing field
     * leaves its part as an empty string.
     */
    private FieldTitleDescription getTitleValueOfRepeatableItem(List<AdFormField> fieldsWithData, String sectionKey) {
        String title = "";
        String rawStartDate = "";
        String rawEndDate = "";
        String startDate = "";
        String endDate = "";
        FieldTitleDescription fieldTitleDescription = null;
        switch (sectionKey) {
            case "employment_history":
                for (AdFormField formField : fieldsWithData) {
                    switch (formField.getKey()) {
                        case "employer_name":
                            title = getFieldTitleValue(formField).getDescription();
                            break;
                        case "start_date":
                            rawStartDate = getFieldTitleValue(formField).getDescription();
                            startDate = DateUtils.reformatDateLocale("yyyy-MM-dd", "MMM yyyy", rawStartDate, SettingsManager.INSTANCE.getLocale());
                            break;
                        case "end_date":
                            rawEndDate = getFieldTitleValue(formField).getDescription();
                            endDate = DateUtils.reformatDateLocale("yyyy-MM-dd", "MMM yyyy", rawEndDate, SettingsManager.INSTANCE.getLocale());
                            break;
                    }
                }
                fieldTitleDescription = new FieldTitleDescription(title, startDate + " to " + endDate, "custom");
                break;
        }
        return fieldTitleDescription;
    }

    public JobSeekerProfile getJobSeekerProfile() {
        return mJobSeekerProfile;
    }

    /**
     * Returns the live internal map, so changes made by callers affect later request building.
     */
    public HashMap<String, Section> getSectionMap() {
        return mSectionMap;
    }

    /**
     * Tells updateRepeatableSection what to do with one entry of a repeatable section; NON keeps
     * every existing entry unchanged.
     */
    public enum RepeatableActionType {
        ADD, EDIT, DELETE, NON
    }

    /**
     * Describes the one section a caller changed. Setters are public, but most getters are private
     * and read only by the outer class when building a request.
     */
    public static class RequestSection {

        private String sectionKey;
        private List<Property> properties;
        private boolean repeatable;
        /**
         * -1 matches no entry index, so EDIT or DELETE without an index leave all entries as they
         * are.
         */
        private int actionOnIndex = -1;
        private String imageId;
        private String resumeId;
        /**
         * Left null unless set; null behaves like NON because it matches none of the action
         * checks.
         */
        private RepeatableActionType actionType;

        private String getSectionKey() {
            return sectionKey;
        }

        public void setSectionKey(String sectionKey) {
            this.sectionKey = sectionKey;
        }

        public List<Property> getProperties() {
            return properties;
        }

        public void setProperties(List<Property> properties) {
            this.properties = properties;
        }

        private boolean isRepeatable() {
            return repeatable;
        }

        public void setRepeatable(boolean repeatable) {
            this.repeatable = repeatable;
        }

        private String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        private String getResumeId() {
            return resumeId;
        }

        public void setResumeId(String resumeId) {
            this.resumeId = resumeId;
        }

        public RepeatableActionType getActionType() {
            return actionType;
        }

        public void setActionType(RepeatableActionType actionType) {
            this.actionType = actionType;
        }

        private int getActionOnIndex() {
            return actionOnIndex;
        }

        public void setActionOnIndex(int actionOnIndex) {
            this.actionOnIndex = actionOnIndex;
        }
    }

    /**
     * Uses a section key that no form section is expected to carry, so the request holds the
     * current image and resume and every completed section as stored; properties stay null and are
     * read only if a section does carry that key.
     */
    public JobSeekerProfileRequest getJobSeekerRequest() {
        RequestSection jobSeekerRequest = new RequestSection();
        jobSeekerRequest.sectionKey = "UNKNOWN";
        return getJobSeekerRequest(jobSeekerRequest);
    }

    /**
     * Builds a full profile update in which the given section carries the caller's new data and
     * every other completed section is resent from its stored state; incomplete sections other
     * than the target are left out. The current profile's image and resume are read first, so both
     * must be non-null.
     */
    public JobSeekerProfileRequest getJobSeekerRequest(RequestSection jobSeekerRequest) {
        JobSeekerProfileRequest jobSeekerProfileRequest = new JobSeekerProfileRequest(new JobSeekerProfileRequest.JobSeekerProfile());
        JobSeekerProfileRequest.JobSeekerProfile seekerProfile = jobSeekerProfileRequest.getJobSeekerProfile();

        seekerProfile.setImage(mJobSeekerProfile.getImage().getId());
        seekerProfile.setResume(mJobSeekerProfile.getResume().getId());

        // A personal or professional request replaces the image or resume id with the request's
        // value, even when that value is null.
        if (jobSeekerRequest.getSectionKey().equals("personal")) {
            seekerProfile.setImage(jobSeekerRequest.getImageId());
        } else if (jobSeekerRequest.getSectionKey().equals("professional")) {
            seekerProfile.setResume(jobSeekerRequest.getResumeId());
        }

        for (Map.Entry<String, Section> entry : mSectionMap.entrySet()) {
            Section mSection = entry.getValue();
            // The target section is sent even if it was not completed before.
            if (mSection.getSectionKey().equals(jobSeekerRequest.getSectionKey())) {
                seekerProfile.getSections().add(mSection.getSectionKey());
                // The request's repeatable flag picks the path, so it must match the section: a
                // section built as non-repeatable has a null item list.
                if (jobSeekerRequest.isRepeatable()) {
                    updateRepeatableSection(jobSeekerRequest, mSection, seekerProfile.getRepeatableProperties());
                    // The list is shared by all sections, so the key is dropped only when no
                    // repeatable data has been added at all, as when the target's last entry was
                    // deleted and no earlier repeatable section was added.
                    if(seekerProfile.getRepeatableProperties().size() == 0) {
                        seekerProfile.getSections().remove(mSection.getSectionKey());
                    }
                } else {
                    // For a plain section the caller's properties replace the stored field values
                    // entirely.
                    seekerProfile.getProperties().addAll(jobSeekerRequest.getProperties());
                }
            } else {
                if (mSection.isCompleted()) {
                    seekerProfile.getSections().add(mSection.getSectionKey());
                    if (mSection.isRepeatable()) {
                        RequestSection otherRequest = new RequestSection();
                        // NON resends every stored entry of the untouched repeatable section.
                        otherRequest.setActionType(RepeatableActionType.NON);
                        updateRepeatableSection(otherRequest, mSection, seekerProfile.getRepeatableProperties());
                    } else {
                        seekerProfile.getProperties().addAll(getProperties(mSection.getFields()));
                    }
                }
            }
        }
        return jobSeekerProfileRequest;
    }

    /**
     * Converts fields to request properties in order, dropping fields that FormFieldFactory
     * returns no property for.
     */
    private List<Property> getProperties(List<AdFormField> formFields) {
        List<Property> properties = new ArrayList<>();
        for(AdFormField formField : formFields) {
            Property property = FormFieldFactory.toProperty(formField);
            if (property != null) {
                properties.add(property);
            }
        }
        return properties;
    }

    /**
     * Rebuilds one section's entry list from its stored items and appends it to
     * repeatableProperties. DELETE skips the item at actionIndex, EDIT swaps in the request's
     * properties there, ADD appends them after all items, and NON keeps everything. For example,
     * three items with DELETE at 1 send items 0 and 2. The entry is added unless a DELETE left the
     * list empty, so deleting the only item sends nothing for the section.
     */
    private void updateRepeatableSection(RequestSection jobSeekerRequest, Section seekerSection, List<RepeatableProperty> repeatableProperties) {

        int actionIndex = jobSeekerRequest.getActionOnIndex();
        RepeatableActionType actionType = jobSeekerRequest.getActionType();

        List<RepeatableItem> repeatableItems = seekerSection.getRepeatableItems();
        RepeatableProperty repeatableProperty = new RepeatableProperty();
        repeatableProperty.setSectionKey(seekerSection.getSectionKey());

        List<List<Property>> sectionProperties = repeatableProperty.getSectionProperties();

        for (int i = 0; i < repeatableItems.size(); i++) {
            RepeatableItem item = repeatableItems.get(i);
            if (actionType == RepeatableActionType.DELETE && actionIndex == i) {
                continue;
            }
            if (actionType == RepeatableActionType.EDIT && actionIndex == i) {
                sectionProperties.add(jobSeekerRequest.getProperties());
            } else {
                sectionProperties.add(getProperties(item.fieldsWithData));
            }
        }
        if (actionType == RepeatableActionType.ADD) {
            sectionProperties.add(jobSeekerRequest.getProperties());
        }
        if(actionType != RepeatableActionType.DELETE || (sectionProperties.size() != 0)) {
            repeatableProperties.add(repeatableProperty);
        }
    }

    /**
     * Collects the fields named as missing for each section and marks them required on the shared
     * field objects. Each section key must exist in the section map, since the lookup result is
     * used directly. Fields are inserted at the front, so the result reverses the visiting order:
     * missing attributes a then b come back as b, a.
     */
    public List<AdFormField> getAdFormField(List<SimpleAd.Job.MissingJobSeekerAttributes> missingJobSeekerAttributes) {
        List<AdFormField> formFields = new ArrayList<>();

        for (SimpleAd.Job.MissingJobSeekerAttributes attributes : missingJobSeekerAttributes) {
            List<AdFormField> fields = mSectionMap.get( attributes.getSection() ).getFields();
            for (String attribute : attributes.getAttributes()) {
                for (AdFormField field : fields) {
                    if (attribute.equals(field.getKey())) {
                        field.setRequired(true);
                        formFields.add(0, field);
                    }
                }
            }
        }
        return formFields;
    }

    /**
     * Builds a full profile update that adds the supplied answers for missing attributes. For each
     * section it picks the supplied properties whose keys are listed as missing for that section,
     * in the order the attributes are listed. Completed plain sections send their stored values
     * followed by these answers. Completed repeatable sections resend their entries and ignore the
     * answers. An incomplete section is sent only if it received at least one answer.
     */
    public JobSeekerProfileRequest getJobSeekerRequest(List<Property> properties, List<SimpleAd.Job.MissingJobSeekerAttributes> missingJobSeekerAttributes) {
        JobSeekerProfileRequest jobSeekerProfileRequest = new JobSeekerProfileRequest(new JobSeekerProfileRequest.JobSeekerProfile());
        JobSeekerProfileRequest.JobSeekerProfile seekerProfile = jobSeekerProfileRequest.getJobSeekerProfile();
        for (Map.Entry<String, Section> entry : mSectionMap.entrySet()) {
            Section mSection = entry.getValue();
            List<Property> mProperties = new ArrayList<>();
            for (SimpleAd.Job.MissingJobSeekerAttributes attributes : missingJobSeekerAttributes) {
                if (mSection.getSectionKey().equals(attributes.getSection())) {
                    for (String attribute : attributes.getAttributes()) {
                        // A property is added once per match, so an attribute listed twice, or two
                        // supplied properties with the same key, give repeated entries.
                        for (Property property : properties) {
                            if (attribute.equals(property.getKey())) {
                                mProperties.add(property);
                            }
                        }
                    }
                }
            }
            if (mSection.isCompleted()) {
                seekerProfile.getSections().add(mSection.getSectionKey());
                if (mSection.isRepeatable()) {
                    RequestSection jobSeekerRequest = new RequestSection();
                    jobSeekerRequest.setActionType(RepeatableActionType.NON);
                    updateRepeatableSection(jobSeekerRequest, mSection, seekerProfile.getRepeatableProperties());
                } else {
                    seekerProfile.getProperties().addAll(getProperties(mSection.getFields()));
                    seekerProfile.getProperties().addAll(mProperties);
                }
            } else {
                if (mProperties.size() > 0) {
                    seekerProfile.getSections().add(mSection.getSectionKey());
                    seekerProfile.getProperties().addAll(mProperties);
                }
            }
        }
        return jobSeekerProfileRequest;
    }

    /**
     * Immutable label, display text and field key for one rendered field; the private constructor
     * leaves creation to the outer class.
     */
    public class FieldTitleDescription {
        private final String title;
        private final String description;
        private final String fieldKey;


        private FieldTitleDescription(String title, String description, String fieldkey) {
            this.title = title;
            this.description = description;
            this.fieldKey = fieldkey;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getFieldKey() {
            return fieldKey;
        }
    }

    /**
     * Display state for one form section, filled in directly by initialise. Which fields are set
     * depends on the section kind: name and numberOrEmail only for personal, repeatableItems only
     * for repeatable sections (null otherwise), and dataTitle and dataValue only for completed
     * plain sections.
     */
    public class Section {
        private boolean completed;
        private String sectionKey;
        private String sectionTitle;
        private String toolTip;
        private String dataTitle;
        private String dataValue;
        private FieldTitleDescription name;
        private FieldTitleDescription numberOrEmail;
        private boolean repeatable;
        private List<RepeatableItem> repeatableItems;
        private List<AdFormField> fields;
        private List<FieldTitleDescription> mFieldTitleDescriptions;

        public String getToolTip() {
            return toolTip;
        }

        public List<FieldTitleDescription> getFieldTitleDescriptions() {
            return mFieldTitleDescriptions;
        }

        public String getSectionKey() {
            return sectionKey;
        }

        public String getSectionTitle() {
            return sectionTitle;
        }

        public FieldTitleDescription getName() {
            return name;
        }

        public FieldTitleDescription getNumberOrEmail() {
            return numberOrEmail;
        }

        public String getDataTitle() {
            return dataTitle;
        }

        public String getDataValue() {
            return dataValue;
        }

        public boolean isRepeatable() {
            return repeatable;
        }

        public List<RepeatableItem> getRepeatableItems() {
            return repeatableItems;
        }

        public List<AdFormField> getFields() {
            return fields;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    /**
     * One stored entry of a repeatable section: its fields cloned with values, their non-empty
     * rendered values, and an optional summary.
     */
    public class RepeatableItem {
        /**
         * Set only for employment_history entries with at least one matched field; otherwise null.
         */
        private FieldTitleDescription mFieldTitleDescription;
        private List<FieldTitleDescription> mFieldTitleDescriptions;
        private List<AdFormField> fieldsWithData;

        public FieldTitleDescription getFieldTitleDescription() {
            return mFieldTitleDescription;
        }

        public List<FieldTitleDescription> getFieldTitleDescriptions() {
            return mFieldTitleDescriptions;
        }

        public List<AdFormField> getFieldsWithData() {
            return fieldsWithData;
        }
    }
}
