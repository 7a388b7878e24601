/*
 * Builds a single-line text input for an ad's contact details from a server field description,
 * then validates and exports what the user types. The constructor fills a list of validators and
 * sets the hint, helper text and any stored value. collectErrors later runs those validators
 * against the same input layout, and getProperty reads its trimmed text. The isLocalPhone flag
 * switches both the error text and the accepted format: local phone numbers only, or the combined
 * email, local phone and URL check. setState can hide the input, and a hidden input is skipped by
 * validation.
 */
package se.bratato.adform.fields;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.ContactInfoProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldContactInfo;
import se.bratato.form.ValidationError;
import se.bratato.validation.CompositeValidator;
import se.bratato.validation.EmailValidator;
import se.bratato.validation.LocalPhoneNumberValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.UrlValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;

/**
 * Display a field for the user's contact info for the ad
 */
public class ContactInfoFieldView implements FormField {

    /**
     * Checked in insertion order by collectErrors. When the required-text check is added it sits
     * ahead of the format check, so an empty required field reports the missing value rather than
     * a format error.
     */
    private final List<Validator<TextInputLayout>> mValidators = new ArrayList<>();
    private final String mKey;

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public View getView() {
        return getInputLayout();
    }

    /**
     * The one view this field owns; getView, validation and getProperty all work on this same
     * instance.
     */
    private TextInputLayout mInputLayout;

    public ContactInfoFieldView(final Context context, final AdFormFieldContactInfo contactInfo,
            final boolean isLocalPhone) {
        mKey = contactInfo.getKey();
        // Inflated without a parent, so the caller must attach the view returned by getView to its
        // own layout.
        mInputLayout = (TextInputLayout) LayoutInflater.from(context)
                .inflate(R.layout.standard_textinputlayout, null, false);
        mInputLayout.setContentDescription(mKey);
        mInputLayout.getEditText().setSingleLine();
        final StringBuilder hint = new StringBuilder(contactInfo.getLabel());

        // Only required fields get a required-text validator; optional ones instead get a suffix
        // on their hint, so only the format validator below applies to them.
        if (contactInfo.isRequired()) {
            mValidators.add(new RequiredTextValidator(
                    isLocalPhone ? StringResources.getString(R.string.error_local_phone_number_swap)
                                 : context.getString(R.string.error_type_8)));
        } else {
            hint.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }

        mInputLayout.setHint(hint.toString());
        // Same text as the required check uses, so a missing value and a badly formed one show
        // identical messages.
        final String errorMessage =
                isLocalPhone ? StringResources.getString(R.string.error_local_phone_number_swap)
                             : context.getString(R.string.error_type_8);
        if (isLocalPhone) {
            mValidators.add(new LocalPhoneNumberValidator(errorMessage));
        } else {
            // Wraps the email, local phone and URL validators as a single list entry that shares
            // one message, so at most one format error is reported for them.
            mValidators.add(
                    new CompositeValidator(new EmailValidator(errorMessage),
                            new LocalPhoneNumberValidator(errorMessage),
                            new UrlValidator(errorMessage)));
        }

        // Helper text needs the HelperTextInputLayout subclass; with a plain TextInputLayout the
        // tooltip is not shown.
        if (contactInfo.hasTooltip() && mInputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) mInputLayout).setHelperText(contactInfo.getTooltip());
        }

        // Restores a previously saved value only when both the data object and its value are
        // present.
        if (contactInfo.getData() != null && contactInfo.getData().getValue() != null) {
            mInputLayout.getEditText().setText(contactInfo.getData().getValue());
        }
    }

    @Override
    public void collectErrors(Queue queue) {
        // Hidden inputs (mode 1 in setState sets GONE) are skipped entirely, so they never add
        // errors.
        if (mInputLayout.getVisibility() == View.VISIBLE) {
            for (Validator<TextInputLayout> validator : mValidators) {
                if (!validator.validate(mInputLayout)) {
                    queue.add(new ValidationError(mInputLayout, validator.getErrorMessage()));
                    // Stops at the first failing validator, giving at most one error per field.
                    break;
                }
            }
        }
    }

    public TextInputLayout getInputLayout() {
        return mInputLayout;
    }

    @Override
    public Property getProperty() {
        // Trimmed first, so input made only of spaces becomes empty and the method returns null,
        // meaning no property is sent for this field.
        String value = mInputLayout.getEditText().getText().toString().trim();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
            return new ContactInfoProperty(mKey, value);
        }
        return null;
    }

    @Override
    public void setValuesListener(ValuesCallback callback) {}

    /**
     * Mode values other than 1 to 4 leave the input unchanged. Hiding with mode 1 also removes the
     * field from collectErrors.
     */
    @Override
    public void setState(int mode) {
        // 1 hides, 2 shows, 3 enables and 4 disables the input
        switch (mode) {
            case 1:
                mInputLayout.setVisibility(View.GONE);
                break;
            case 2:
                mInputLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                mInputLayout.getEditText().setEnabled(true);
                break;
            case 4:
                mInputLayout.getEditText().setEnabled(false);
                break;
        }
    }

}
