/*
 * Checks that a text input holds a local phone number. The check is a whole-string match against a
 * regex loaded from string resources, and the result is shown on or cleared from the same layout.
 */
package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import android.support.design.widget.TextInputLayout;

import com.efritin.R;

import se.bratato.resources.StringResources;

public class LocalPhoneNumberValidator extends Validator<TextInputLayout> {
    public LocalPhoneNumberValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String number = view.getEditText().getText().toString().trim();
        // Blank input, after trimming, passes, so this validator only checks format.
        boolean valid = isEmpty(number) || isLocalPhoneNumber(number);
        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }
        return valid;
    }

    /**
     * The pattern is read from resources on each call. number must not be null.
     */
    public static boolean isLocalPhoneNumber(String number) {
        return number.matches(StringResources.getString(R.string.local_phone_number_regex));
    }
}
