/*
 * Validates a TextInputLayout against an ordered list of rules, queuing at most one
 * ValidationError that points at the layout and carries the first failing rule's message.
 */
package se.bratato.form.field;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import se.bratato.form.ValidationError;
import se.bratato.validation.Validator;

public class TextInputValidatable implements Validatable {

    private final TextInputLayout layout;
    private final List<Validator<TextInputLayout>> rules = new ArrayList<>();

    /**
     * With no validators the rule list is empty and collectErrors never adds an error.
     */
    public TextInputValidatable(final TextInputLayout layout, final Validator<TextInputLayout>... validators) {
        this.layout = layout;
        this.rules.addAll(Arrays.asList(validators));
    }

    public TextInputLayout getLayout() {
        return layout;
    }

    @Override
    public void collectErrors(final Queue errors) {
        for (Validator<TextInputLayout> rule : rules) {
            if (!rule.validate(layout)) {
                errors.add(new ValidationError(layout, rule.getErrorMessage()));
                // Later rules are skipped once one has failed.
                break;
            }
        }
    }

    @Override
    public View getView() {
        return getLayout();
    }
}
