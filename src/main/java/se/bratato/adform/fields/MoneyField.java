/*
 * Builds an ad-form money input from an AdFormFieldMoney spec and reads it back as a
 * MoneyProperty. The constructor sets up a MoneyAmountView, which has an amount input, optional
 * unit and currency pickers and an optional negotiable checkbox. It also composes the label,
 * registers the validators and pre-fills any saved data. collectErrors checks the amount input
 * with one validator list and, when the field is required or an amount has been typed, checks the
 * unit picker with a second list. Each list adds at most one ValidationError to the queue. Both
 * lists are filled only in the constructor and are only read afterwards.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.efritin.R;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.MoneyProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldMoney;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxDecimalValidator;
import se.bratato.validation.MinDecimalValidator;
import se.bratato.validation.NonEmptyTextValidator;
import se.bratato.validation.SelectionRequiredValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.ui.NumberFormatter;
import se.bratato.widget.HelperTextInputLayout;
import se.bratato.widget.adform.MoneyAmountView;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class MoneyField implements FormField {

    private final MoneyAmountView fieldView;
    private final boolean required;
    private final String key;
    private final List<Validator<TextInputLayout>> validators = new ArrayList<>();
    private final List<Validator<BaseFieldView<MultiView>>> multiValidators = new ArrayList<>();

    public MoneyField(final Context context, final AdFormFieldMoney field) {
        key = field.getKey();
        fieldView = new MoneyAmountView(context);
        fieldView.setContentDescription(key);

        // A null negotiable text hides the checkbox; getProperty checks this same visibility and
        // then sends null for negotiable instead of the checkbox state.
        if (field.getNegotiable() == null) {
            fieldView.getNegotiableCheckBox().setVisibility(View.GONE);
        } else {
            fieldView.getNegotiableCheckBox().setHint(field.getNegotiable());
            fieldView.getNegotiableCheckBox().setHintTextColor(context.getResources().getColor(R.color.primary_grey));
        }

        // Build the label
        final StringBuilder label = new StringBuilder(field.getLabel());

        // Each unit becomes a picker option. With exactly one unit, option 0 is preselected and
        // the picker hidden, and the unit's label is appended to the field label through
        // single_enum_postfix so the user still sees which unit applies.
        if (field.getUnits() != null && field.getUnits().length > 0) {
            for (final AdFormFieldMoney.Unit unit : field.getUnits()) {
                fieldView.getUnitFieldView().getView().addOption(unit.getKey(), unit.getLabel());
            }
            if (field.getUnits().length == 1) {
                fieldView.getUnitFieldView().getView().setSelected(0);
                fieldView.getUnitFieldView().setVisibility(View.GONE);
                label.append(" ").append(StringResources.formatPhrase(R.string.single_enum_postfix,
                                                                      "value", field.getUnits()[0].getLabel()));
            }
            // The unit selection check exists only when units were given; with no units the picker
            // stays hidden and is never validated.
            multiValidators.add(
                    new SelectionRequiredValidator(context.getString(R.string.error_type_10)));
        } else {
            fieldView.getUnitFieldView().setVisibility(View.GONE);
        }

        // Currencies follow the same single-option rule as units, but no currency validator is
        // added here; the picker itself is marked as needing a selection.
        if (field.getCurrencies() != null && field.getCurrencies().length > 0) {
            fieldView.getCurrencyMultiView().setRequiredSelection(true);
            for (final AdFormFieldMoney.Currency currency : field.getCurrencies()) {
                fieldView.getCurrencyMultiView().addOption(currency.getKey(), currency.getLabel());
            }
            if (field.getCurrencies().length == 1) {
                fieldView.getCurrencyMultiView().setSelected(0);
                fieldView.getCurrencyFieldView().setVisibility(View.GONE);
                label.append(" ").append(StringResources.formatPhrase(R.string.single_enum_postfix,
                                                                      "value", field.getCurrencies()[0].getLabel()));
            }
        } else {
            fieldView.getCurrencyFieldView().setVisibility(View.GONE);
        }

        // A required field gets a non-empty check whose message reuses error_type_2a with a
        // minimum of 1, the same text as the minimum-value check below. An optional field instead
        // gets the optional suffix on its label.
        required = field.isRequired();
        if (required) {
            validators.add(new NonEmptyTextValidator(
                    StringResources.formatPhrase(
                            R.string.error_type_2a,
                            "field", field.getLabel().toLowerCase(),
                            "min", NumberFormatter.format(1.0))));
        } else {
            label.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }
        // The label is set only after every suffix is in place, in this order: single unit, single
        // currency, then the optional marker. For example, a label "Price" with one unit and one
        // currency, on an optional field, becomes "Price", then the unit phrase, then the currency
        // phrase, then the optional text.
        fieldView.setValueLabel(label.toString());
        fieldView.getUnitFieldView().setLabel(StringResources.formatPhrase(
                R.string.post_edit_ad_form_select_unit,
                "label", field.getLabel()));

        // The minimum (1.0) and maximum (9.999999999999E12) checks apply to every field. They come
        // after the non-empty check, so an empty required amount reports only the first failing
        // message.
        validators.add(new MinDecimalValidator(StringResources.formatPhrase(R.string.error_type_2a,
                "field", field.getLabel().toLowerCase(),
                "min", NumberFormatter.format(1.0)),
                                               1.0));
        validators.add(new MaxDecimalValidator(StringResources.formatPhrase(R.string.error_type_2b,
                "field", field.getLabel().toLowerCase(),
                "max", NumberFormatter.format(9.999999999999E12)),
                                               9.999999999999E12));

        // The tooltip appears twice: as helper text under the amount input and as the tooltip of
        // the currency field view.
        if (field.hasTooltip()) {
            ((HelperTextInputLayout) fieldView.getValueTextInputLayout()).setHelperText(field.getTooltip());
            fieldView.getCurrencyFieldView().setTooltip(field.getTooltip());
        }

        // Each saved value is restored only if it is non-null. The amount is shown through
        // NumberFormatter, the same formatter used for the numbers in the error messages.
        if (field.getData() != null) {
            if (field.getData().getUnit() != null) {
                fieldView.setSelectedUnit(field.getData().getUnit());
            }
            if (field.getData().getCurrency() != null) {
                fieldView.setSelectedCurrency(field.getData().getCurrency());
            }
            if (field.getData().getAmount() != null) {
                fieldView.setValue(NumberFormatter.format(field.getData().getAmount().doubleValue()));
            }
            if (field.getData().getNegotiable() != null) {
                fieldView.setNegotiable(field.getData().getNegotiable());
            }
        }

    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void collectErrors(final Queue queue) {
        // The break means only the first failing amount validator is queued, in the order the
        // constructor added them.
        for (final Validator<TextInputLayout> validator : validators) {
            if (!validator.validate(fieldView.getValueTextInputLayout())) {
                queue.add(new ValidationError(fieldView.getValueTextInputLayout(), validator.getErrorMessage()));
                break;
            }
        }

        // An optional field with an empty amount skips the unit check, so an untouched optional
        // field yields no unit error.
        if (required || StringUtils.isNotEmpty(fieldView.getValue())) {
            for (final Validator<BaseFieldView<MultiView>> validator : multiValidators) {
                if (!validator.validate(fieldView.getUnitFieldView())) {
                    queue.add(new ValidationError(fieldView.getUnitFieldView(), validator.getErrorMessage()));
                    break;
                }
            }
        }
    }

    @Override
    public View getView() {
        return getFieldView();
    }

    public MoneyAmountView getFieldView() {
        return fieldView;
    }

    @Override
    public Property getProperty() {
        // A trimmed empty amount is sent as null; any other text goes through Double.valueOf,
        // which throws NumberFormatException on non-numeric input. A property is returned even
        // when every part is empty.
        final String value = fieldView.getValue().trim();
        return new MoneyProperty(key, StringUtils.isEmpty(value) ? null : Double.valueOf(value),
                                 fieldView.getSelectedCurrency(), fieldView.getSelectedUnit(),
                                 fieldView.getNegotiableCheckBox().getVisibility() == View.VISIBLE ?
                                         fieldView.getNegotiable() : null
        );

    }

    @Override
    public void setValuesListener(final ValuesCallback listener) {
        // Not supported for this class.
    }

    @Override
    public void setState(final int state) {
        // Not supported for this class.
    }
}
