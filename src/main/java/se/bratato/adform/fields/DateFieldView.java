/*
 * Shows a tappable date input inside a labelled field container and lets the user pick a date from
 * a dialog limited to a range given by the server. Dates travel in two text formats: the server's
 * "yyyy-MM-dd" for the bounds, the stored value and the exported property, and "dd/MM/yyyy" for
 * the value held by the inner input. The constructor parses the bounds once, wires the click
 * handler that opens the picker, sets the label, tooltip and required check, and restores any
 * stored date. getProperty converts the shown date back to the server format for sending.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import se.bratato.account.SettingsManager;
import se.bratato.api.models.request.property.DateProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldDate;
import se.bratato.dialog.BratatoDatePickerDialog;
import se.bratato.form.ValidationError;
import se.bratato.validation.DateRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.notify.Notification;
import se.bratato.resources.StringResources;
import se.bratato.ui.DateUtils;
import se.bratato.widget.fieldview.BaseFieldView;

/**
 * Displays an ad post form field that opens a datepicker when clicked on.
 * The picked date must lie between the field's minimum and maximum date.
 */
public class DateFieldView implements FormField {
    /**
     * Holds at most the required-date check. An optional field has no validator, so collectErrors
     * never reports for it.
     */
    private final List<Validator<BaseFieldView<se.bratato.widget.adform.DateFieldView>>> validators =
            new ArrayList<Validator<BaseFieldView<se.bratato.widget.adform.DateFieldView>>>();
    private final String key;
    /**
     * Outer container that carries the label and tooltip. It is what getView returns and what a
     * validation error points to.
     */
    private final BaseFieldView<se.bratato.widget.adform.DateFieldView> fieldView;
    /**
     * Inner widget whose date string is set only in "dd/MM/yyyy" form, both by the picker and by
     * the restore step.
     */
    private se.bratato.widget.adform.DateFieldView dateInput;

    @Override
    public View getView() {
        return getFieldView();
    }


    public BaseFieldView<se.bratato.widget.adform.DateFieldView> getFieldView() {
        return fieldView;
    }

    @Override
    public void collectErrors(final Queue queue) {
        // Runs whether or not the view is visible. The first failing validator adds one error and
        // ends the loop.
        for (Validator<BaseFieldView<se.bratato.widget.adform.DateFieldView>> validator : validators) {
            if (!validator.validate(fieldView)) {
                queue.add(new ValidationError(fieldView, validator.getErrorMessage()));
                break;
            }
        }
    }

    public DateFieldView(final Context context, AdFormFieldDate data) {
        final String minimumDateAPI = data.getMinimumDate();
        final String maximumDateAPI = data.getMaximumDate();

        // Both bounds become epoch millis parsed from "yyyy-MM-dd". The click handler and the
        // range check capture these locals, so the bounds stay fixed for the life of the view.
        long maximumDateMillis = DateUtils.parseMillis("yyyy-MM-dd", maximumDateAPI);
        long minimumDateMillis = DateUtils.parseMillis("yyyy-MM-dd", minimumDateAPI);
        key = data.getKey();
        fieldView = new BaseFieldView<se.bratato.widget.adform.DateFieldView>(context);
        fieldView.setContentDescription(key);
        dateInput = new se.bratato.widget.adform.DateFieldView(context);
        fieldView.setView(dateInput);
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BratatoDatePickerDialog dialog = BratatoDatePickerDialog.newInstance();

                dialog.setOnDateSetListener(new BratatoDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                        // Turns the picked year, month and day into the same "dd/MM/yyyy" text the
                        // input stores, then parses that text to millis for the range check.
                        String pickedDate = DateUtils.formatDate("dd/MM/yyyy", year, monthOfYear,
                                dayOfMonth);

                        // Inclusive on both ends, so a date equal to the minimum or the maximum is
                        // accepted. A date outside the range leaves the shown date unchanged.
                        if (minimumDateMillis <= DateUtils.parseMillis("dd/MM/yyyy",
                                pickedDate) && maximumDateMillis
                                >= DateUtils.parseMillis("dd/MM/yyyy", pickedDate)) {
                            dateInput.setDate(pickedDate);
                        } else {
                            // For an out-of-range pick, the message fills the "min" and "max"
                            // placeholders with the server bounds rewritten from "yyyy-MM-dd" to
                            // "dd-MMM-yyyy".
                            final Notification notification = new Notification(context);
                            notification.setMessage(StringResources
                                    .formatPhrase(R.string.error_field_date_in_between,
                                            new String[]{
                                                    "min", DateUtils.reformatDate(
                                                    "yyyy-MM-dd",
                                                    "dd-MMM-yyyy", minimumDateAPI),
                                                    "max", DateUtils.reformatDate(
                                                    "yyyy-MM-dd",
                                                    "dd-MMM-yyyy", maximumDateAPI)
                                            }));

                        }     // End if/else.
                    }     // End onDateSet.
                });

                // The dialog opens on the date currently shown, parsed back from its "dd/MM/yyyy"
                // text.
                Calendar d = DateUtils.parseCalendar("dd/MM/yyyy", dateInput.getDate());

                dialog.setDate(d.get(Calendar.YEAR), d.get(Calendar.MONTH),
                        d.get(Calendar.DAY_OF_MONTH));
                // The dialog gets the same bounds that onDateSet checks against.
                dialog.setMinDate(minimumDateMillis);
                dialog.setMaxDate(maximumDateMillis);
                // The context given to the constructor must be a FragmentActivity, or this cast
                // throws ClassCastException when the input is tapped.
                dialog.show(((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(),
                        "BrataToDatePickerDialog");
            }
        });     // End dateInput.setOnClickListener.

        if (data.isRequired()) {
            // The error text fills the "field" placeholder with the lowercased label. Only
            // required fields get this validator and keep a bare label.
            validators.add(new DateRequiredValidator(StringResources
                    .formatOptional(R.string.error_field_generic_empty, "field",
                            data.getLabel().toLowerCase())));
            fieldView.setLabel(data.getLabel());
        } else {
            fieldView.setLabel(new StringBuilder(data.getLabel()).append(" ")
                    .append(context.getString(R.string.post_edit_ad_form_optional))
                    .toString());
        }
        if (data.hasTooltip()) {
            fieldView.setTooltip(data.getTooltip());
        }
        // Restore value from previously an ad.
        AdFormFieldDate.Data date = data.getData();
        // The stored server value is converted from "yyyy-MM-dd" to the input's "dd/MM/yyyy" form
        // using the locale from app settings.
        if (date != null) {
            dateInput.setDate(DateUtils.reformatDateLocale("yyyy-MM-dd",
                    "dd/MM/yyyy", date.getValue(),
                    SettingsManager.INSTANCE.getLocale()));
        }
    }     // End constructor.

    @Override
    public Property getProperty() {
        // Reverse conversion uses the fixed Locale.ENGLISH, so the sent text does not vary with
        // the user's locale setting.
        String date = DateUtils.reformatDateLocale("dd/MM/yyyy",
                "yyyy-MM-dd", dateInput.getDate(), Locale.ENGLISH);

        // A null or empty result means no date is set, and the field contributes no property.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(date)) {
            return new DateProperty(key, date);
        }
        return null;
    }

    @Override
    public void setValuesListener(ValuesCallback callback) {

    }

    /**
     * The mode is ignored, so this field cannot be hidden or disabled through setState.
     */
    @Override
    public void setState(int mode) {
    }

    @Override
    public String getKey() {
        return key;
    }
}
