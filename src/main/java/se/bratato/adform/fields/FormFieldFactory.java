/*
 * Turns server-sent ad form field descriptions into interactive form fields, and separately turns
 * a field's stored data straight into a request property. createFields walks the fields in order
 * and picks an implementation by the field's type string. It casts each field to the matching
 * response class and passes options from SearchCriteria to the fields that need them. Null,
 * untyped or unrecognised entries are skipped. The AdForm overload first reorders fields by the
 * form's sections and inserts a title entry before each section. toProperty works without any view
 * and returns null when the stored value is missing or the type has no mapping.
 */
package se.bratato.adform.fields;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import se.bratato.api.models.request.property.ContactInfoProperty;
import se.bratato.api.models.request.property.DateProperty;
import se.bratato.api.models.request.property.DescriptionProperty;
import se.bratato.api.models.request.property.EnumProperty;
import se.bratato.api.models.request.property.IntegerProperty;
import se.bratato.api.models.request.property.LocationProperty;
import se.bratato.api.models.request.property.MeasurementProperty;
import se.bratato.api.models.request.property.MoneyProperty;
import se.bratato.api.models.request.property.MoneyRangeProperty;
import se.bratato.api.models.request.property.MultiProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.request.property.SizeProperty;
import se.bratato.api.models.request.property.TextProperty;
import se.bratato.api.models.request.property.TitleProperty;
import se.bratato.api.models.request.property.UrlProperty;
import se.bratato.api.models.request.property.YearProperty;
import se.bratato.api.models.response.AdForm;
import se.bratato.api.models.response.AdFormField;
import se.bratato.api.models.response.AdFormFieldContactInfo;
import se.bratato.api.models.response.AdFormFieldDate;
import se.bratato.api.models.response.AdFormFieldDescription;
import se.bratato.api.models.response.AdFormFieldEnum;
import se.bratato.api.models.response.AdFormFieldInteger;
import se.bratato.api.models.response.AdFormFieldLocation;
import se.bratato.api.models.response.AdFormFieldMeasurement;
import se.bratato.api.models.response.AdFormFieldMoney;
import se.bratato.api.models.response.AdFormFieldMulti;
import se.bratato.api.models.response.AdFormFieldSectionTitle;
import se.bratato.api.models.response.AdFormFieldSize;
import se.bratato.api.models.response.AdFormFieldText;
import se.bratato.api.models.response.AdFormFieldTitle;
import se.bratato.api.models.response.AdFormFieldTree;
import se.bratato.api.models.response.AdFormFieldUrl;
import se.bratato.api.models.response.AdFormFieldYear;
import se.bratato.api.models.response.AdFromFieldMoneyRange;
import se.bratato.api.models.response.FieldsSection;

/**
 * Creates instances of {@link FormField} implementations based
 * on instances of {@link AdFormField} implementations.
 */
public final class FormFieldFactory {

    /**
     * For callers without options: uses a default SearchCriteria and skips section sorting.
     */
    public static List<FormField> createFields(final List<AdFormField> fields,
            final Context context) {
        return createFields(fields, context, new SearchCriteria());
    }

    public static List<FormField> createFields(final AdForm form,
            final Context context,
            final SearchCriteria options) {
        // Sorting happens before creation, so section titles and their fields come out in section
        // order.
        final List<AdFormField> sorted = sortBySections(form.getFields(),
                form.getSections());
        return createFields(sorted, context, options);
    }

    public static List<FormField> createFields(final List<AdFormField> fields,
            final Context context,
            final SearchCriteria options) {
        // The output keeps input order but can be shorter than the input, since skipped entries
        // and unrecognised types add nothing.
        final List<FormField> formFields = new ArrayList<>();
        for (final AdFormField field : fields) {
            FormField formField = null;
            // Null entries and entries without a type are skipped rather than failing the whole
            // form.
            if (field == null || field.getType() == null) {
                continue;
            }
            // Each case casts to the response class for that type string, so a field whose class
            // does not match its type string throws ClassCastException.
            switch (field.getType()) {
                case "year":
                    formField = new YearField(context, (AdFormFieldYear) field);
                    break;
                case "integer":
                    formField = new IntegerField(context, (AdFormFieldInteger) field);
                    break;
                case "title":
                    formField = new TitleField(context, (AdFormFieldTitle) field);
                    break;
                case "text":
                    formField = new TextField(context, (AdFormFieldText) field);
                    break;
                case "url":
                    formField = new UrlField(context, (AdFormFieldUrl) field);
                    break;
                case "contact_info":
                    // The third argument is options.isFeatured(), which ContactInfoFieldView uses
                    // as its local-phone flag. When it is true, only local phone numbers are
                    // accepted and the local-phone error text is used.
                    formField = new ContactInfoFieldView(context,
                            (AdFormFieldContactInfo) field, options.isFeatured());
                    break;
                case "measurement":
                    // Only the measurement field receives options.isEnabled().
                    formField = new MeasurementField(context,
                            (AdFormFieldMeasurement) field,
                            options.isEnabled());
                    break;
                case "size":
                    formField = new SizeField(context, (AdFormFieldSize) field);
                    break;
                case "money":
                    formField = new MoneyField(context, (AdFormFieldMoney) field);
                    break;
                case "money_range":
                    formField = new MoneyRangeField(context, (AdFromFieldMoneyRange) field);
                    break;
                case "enum":
                    // A null values array also goes to MultiViewEnumField. For example, 3 values
                    // give a RadioEnumField, while 1, 4 or none give a MultiViewEnumField.
                    final AdFormFieldEnum enumField = (AdFormFieldEnum) field;
                    // Two or three values use the radio field, any other count the multi view field.
                    if (enumField.getValues() != null &&
                            (enumField.getValues().length == 2 || enumField.getValues().length == 3)
                    ) {
                        formField = new RadioEnumField(context, enumField);
                    } else {
                        formField = new MultiViewEnumField(context, enumField);
                    }
                    break;
                case "multi":
                    formField = new MultiSelectField(context, (AdFormFieldMulti) field);
                    break;
                case "tree":
                    // The tree field is the only one given the price bounds, ad type and query
                    // from options.
                    formField = new TreeField(context, (AdFormFieldTree) field,
                            options.getMinPrice(),
                            options.getMaxPrice(),
                            options.getAdType(),
                            options.getQuery());
                    break;
                case "description":
                    formField = new DescriptionFieldView(context, (AdFormFieldDescription) field);
                    break;
                case "date":
                    formField = new DateFieldView(context, (AdFormFieldDate) field);
                    break;
                case "location":
                    formField = new LocationField(context, (AdFormFieldLocation) field);
                    break;
                case "section_title":
                    formField = new SectionTitleField(context, (AdFormFieldSectionTitle) field);
                    break;
            }
            // A type string with no case leaves formField null, and it is dropped here.
            if (formField != null) {
                formFields.add(formField);
            }
        }
        return formFields;
    }

    /**
     * Sort form fields based on fields section. It allows to handle forms that has sections defined
     * and fields assigned to sections.
     */
    public static List<AdFormField> sortBySections(final List<AdFormField> fields,
            final List<FieldsSection> sections) {
        // With null sections the same list instance is returned unchanged and no title entries are
        // added. For example, with sections A = [k2, k1] and B = [k3] and fields k1, k2, k3, k4,
        // the result is title A, k2, k1, title B, k3, and k4 is left out.
        if (sections != null) {
            final List<AdFormField> sorted = new ArrayList<>();
            for (final FieldsSection section : sections) {
                // The title entry is built locally and copies only the section's key, label and
                // tooltip.
                final AdFormFieldSectionTitle sectionTitle = new AdFormFieldSectionTitle();
                sectionTitle.setKey(section.getKey());
                sectionTitle.setLabel(section.getLabel());
                sectionTitle.setTooltip(section.getTooltip());
                sorted.add(sectionTitle);

                // The outer loop follows the section's key list and the inner loop scans every
                // field. Fields therefore come out in the section's key order, not their original
                // order. A field whose key is in no section is left out, every field sharing a key
                // is added, and a key listed in two sections adds the field twice.
                for (String key : section.getFields()) {
                    for (AdFormField field : fields) {
                        if (field.getKey().equals(key)) {
                            sorted.add(field);
                        }
                    }
                }
            }

            return sorted;
        } else {
            return fields;
        }
    }

    /**
     * Reads the data object of each field type and builds the matching property, with no view or
     * user input involved. The types section_title and tree, and any unknown type, fall through to
     * null.
     */
    public static Property toProperty(final AdFormField field) {
        switch (field.getType()) {
            case "title":
                final AdFormFieldTitle.Data titleData = ((AdFormFieldTitle) field).getData();
                if (titleData.getValue() != null) {
                    return new TitleProperty(field.getKey(), titleData.getValue());
                }
                break;
            case "description":
                final AdFormFieldDescription.Data descriptionData =
                        ((AdFormFieldDescription) field).getData();
                if (descriptionData.getValue() != null) {
                    return new DescriptionProperty(field.getKey(), descriptionData.getValue());
                }
                break;
            case "contact_info":
                final AdFormFieldContactInfo.Data contactInfoData =
                        ((AdFormFieldContactInfo) field).getData();
                if (contactInfoData.getValue() != null) {
                    return new ContactInfoProperty(field.getKey(), contactInfoData.getValue());
                }
                break;
            case "money":
                final AdFormFieldMoney.Data moneyPropertyData =
                        ((AdFormFieldMoney) field).getData();
                if (moneyPropertyData.getAmount() != null) {
                    // Only the amount is checked; currency, unit and negotiable are passed on
                    // whatever their values are.
                    return new MoneyProperty(field.getKey(),
                            moneyPropertyData.getAmount(),
                            moneyPropertyData.getCurrency(),
                            moneyPropertyData.getUnit(),
                            moneyPropertyData.getNegotiable());
                }
                break;
            case "money_range":
                final AdFromFieldMoneyRange.Data moneyRangePropertyData =
                        ((AdFromFieldMoneyRange) field).getData();
                // Both ends must be present; a range with only a floor or only a ceiling yields
                // null.
                if (moneyRangePropertyData.getFloor() != null &&
                        moneyRangePropertyData.getCeiling() != null) {
                    return new MoneyRangeProperty(field.getKey(),
                            moneyRangePropertyData.getFloor(),
                            moneyRangePropertyData.getCeiling(),
                            moneyRangePropertyData.getCurrency(),
                            moneyRangePropertyData.getUnit());
                }
                break;
            case "year":
                final AdFormFieldYear.Data yearData =
                        ((AdFormFieldYear) field).getData();
                if (yearData.getValue() != null) {
                    return new YearProperty(field.getKey(),
                            yearData.getValue());
                }
                break;
            case "integer":
                final AdFormFieldInteger.Data integerPropertyData =
                        ((AdFormFieldInteger) field).getData();
                if (integerPropertyData.getValue() != null) {
                    return new IntegerProperty(field.getKey(), integerPropertyData.getValue());
                }
                break;
            case "text":
                final AdFormFieldText.Data textData =
                        ((AdFormFieldText) field).getData();
                if (textData.getValue() != null) {
                    return new TextProperty(field.getKey(), textData.getValue());
                }
                break;
            case "url":
                final AdFormFieldUrl.Data urlData = ((AdFormFieldUrl) field).getData();
                if (urlData.getValue() != null) {
                    return new UrlProperty(field.getKey(), urlData.getValue());
                }
                break;
            case "enum":
                final AdFormFieldEnum.Data enumData =
                        ((AdFormFieldEnum) field).getData();
                if (enumData.getValue() != null) {
                    return new EnumProperty(field.getKey(), enumData.getValue());
                }
                break;
            case "multi":
                final AdFormFieldMulti.Data multiData =
                        ((AdFormFieldMulti) field).getData();
                if (multiData.getValue() != null) {
                    // The array is copied into a HashSet, so duplicate values collapse and order
                    // is not kept. For example, ["a", "b", "a"] becomes a set of "a" and "b".
                    return new MultiProperty(field.getKey(),
                            new HashSet<>(Arrays.asList(multiData.getValue())));
                }
                break;
            case "size":
                final AdFormFieldSize.Data sizeData = ((AdFormFieldSize) field).getData();
                if (sizeData.getValue() != null) {
                    return new SizeProperty(field.getKey(), sizeData.getValue(),
                            sizeData.getUnit());
                }
                break;
            case "measurement":
                final AdFormFieldMeasurement.Data measurementData =
                        ((AdFormFieldMeasurement) field).getData();
                if (measurementData.getValue() != null) {
                    return new MeasurementProperty(field.getKey(), measurementData.getValue(),
                            measurementData.getUnit());
                }
                break;
            case "date":
                final AdFormFieldDate.Data date = ((AdFormFieldDate) field).getData();
                if (date.getValue() != null) {
                    // The stored value is passed as is, without the format conversion that
                    // DateFieldView applies.
                    return new DateProperty(field.getKey(), date.getValue());
                }
                break;
            case "location":
                final AdFormFieldLocation.Data location = ((AdFormFieldLocation) field).getData();
                if (location.getValue() != null) {
                    return new LocationProperty(field.getKey(), location.getValue());
                }
                break;
        }
        // Reached when the checked value is null or the type has no case.
        return null;
    }
}
