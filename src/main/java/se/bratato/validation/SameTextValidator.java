/*
 * Requires a text input to match every other given layout exactly, and sets or clears this
 * layout's error.
 */
package se.bratato.validation;

import org.apache.commons.lang3.StringUtils;

import android.support.design.widget.TextInputLayout;

public class SameTextValidator extends Validator<TextInputLayout> {
    private final TextInputLayout[] otherLayouts;

    public SameTextValidator(CharSequence errorMessage, TextInputLayout... otherLayout) {
        super(errorMessage);
        this.otherLayouts = otherLayout;
    }

    @Override
    public boolean validate(TextInputLayout view) {
        String text = view.getEditText().getText().toString();
        boolean valid = true;
        // All layouts are compared without stopping early; a single mismatch fails. With no other
        // layouts, validation passes.
        for (TextInputLayout layout : otherLayouts) {
            // The comparison is untrimmed and case-sensitive, so "abc" and "abc " differ.
            if (!StringUtils.equals(text, layout.getEditText().getText().toString())) {
                valid = false;
            }
        }

        if (valid == false) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
