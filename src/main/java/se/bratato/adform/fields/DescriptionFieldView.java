/*
 * Builds a multi-line, sentence-capitalised text area for an ad's description, with length limits
 * taken from the server field. The constructor makes the box scroll inside itself and installs
 * required, minimum-length and maximum-length validators. Their messages are built from the field
 * label and the limits, and any stored text is restored. collectErrors runs those validators in
 * order against the input layout and reports the first failure. getProperty sends the trimmed
 * text.
 */
package se.bratato.adform.fields;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
import static android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.efritin.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import se.bratato.api.models.request.property.DescriptionProperty;
import se.bratato.api.models.request.property.Property;
import se.bratato.api.models.response.AdFormFieldDescription;
import se.bratato.form.ValidationError;
import se.bratato.validation.MaxLengthValidator;
import se.bratato.validation.MinLengthValidator;
import se.bratato.validation.RequiredTextValidator;
import se.bratato.validation.Validator;
import se.bratato.resources.StringResources;
import se.bratato.widget.HelperTextInputLayout;

public class DescriptionFieldView implements FormField {

    /**
     * Order is required (only when the field is required), then minimum length, then maximum
     * length; collectErrors reports only the first one that fails.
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
     * The one view this field owns; validation and getProperty read its edit text.
     */
    private TextInputLayout mInputLayout;

    public DescriptionFieldView(Context context,
            AdFormFieldDescription descriptionData) {
        mKey = descriptionData.getKey();
        mInputLayout =
                (TextInputLayout) LayoutInflater.from(context)
                        .inflate(R.layout.standard_textinputlayout, null, false);
        mInputLayout.setContentDescription(mKey);
        // The bitwise OR combines plain text with the multi-line and sentence-capitalisation
        // flags, so Enter inserts new lines and the keyboard capitalises sentence starts.
        mInputLayout.getEditText().setInputType(TYPE_CLASS_TEXT
                | TYPE_TEXT_FLAG_MULTI_LINE
                | TYPE_TEXT_FLAG_CAP_SENTENCES
        );
        // Caps the visible height at four lines; longer text scrolls within the box.
        mInputLayout.getEditText().setMaxLines(4);
        mInputLayout.getEditText().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        mInputLayout.getEditText().setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // Any touch asks the parent not to intercept, so a scrolling parent does not take drags
        // meant to scroll the text. Returning false lets the edit text still handle the event for
        // the cursor and its own scrolling.
        mInputLayout.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Masking with ACTION_MASK strips the pointer index bits, so the comparison with
                // ACTION_UP holds for multi-touch events too. On ACTION_UP the parent may
                // intercept again.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        final int minimumLength = descriptionData.getMinimumLength();
        final int maximumLength = descriptionData.getMaximumLength();
        final StringBuilder hint = new StringBuilder(descriptionData.getLabel());

        if (descriptionData.isRequired()) {
            // Uses the same minimum-length message as MinLengthValidator, so an empty required
            // field reads as too short. For example, with minimumLength 20 the plural form is
            // picked for 20 and "min" becomes "20".
            mValidators.add(new RequiredTextValidator(
                    StringResources.formatPlural(R.plurals.error_type_1a, minimumLength, "field",
                            descriptionData.getLabel().toLowerCase(),
                            "min", String.valueOf(minimumLength))));
        } else {
            hint.append(" ").append(context.getString(R.string.post_edit_ad_form_optional));
        }

        mInputLayout.setHint(hint.toString());
        // Added whether or not the field is required.
        mValidators.add(
                new MinLengthValidator(StringResources
                        .formatPlural(R.plurals.error_type_1a, minimumLength, "field",
                                descriptionData.getLabel().toLowerCase(),
                                "min", String.valueOf(minimumLength)), minimumLength));
        // The maximum uses its own plural message, with maximumLength as both the plural count and
        // the "max" value.
        mValidators.add(
                new MaxLengthValidator(StringResources
                        .formatPlural(R.plurals.error_type_1b, maximumLength, "field",
                                descriptionData.getLabel().toLowerCase(),
                                "max", String.valueOf(maximumLength)), maximumLength));

        if (descriptionData.hasTooltip()
                && mInputLayout instanceof HelperTextInputLayout) {
            ((HelperTextInputLayout) mInputLayout).setHelperText(descriptionData.getTooltip());
        }

        if (descriptionData.getData() != null && descriptionData.getData().getValue() != null) {
            mInputLayout.getEditText().setText(descriptionData.getData().getValue());
        }
    }

    @Override
    public void collectErrors(Queue queue) {
        // Runs whether or not the view is visible, and stops at the first failure, so each call
        // adds at most one error.
        for (Validator<TextInputLayout> validator : mValidators) {
            if (!validator.validate(mInputLayout)) {
                queue.add(new ValidationError(mInputLayout, validator.getErrorMessage()));
                break;
            }
        }
    }

    public TextInputLayout getInputLayout() {
        return mInputLayout;
    }

    @Override
    public Property getProperty() {
        // Trimmed first, so whitespace-only text becomes empty and the method returns null,
        // meaning no property is sent.
        String value = mInputLayout.getEditText().getText().toString().trim();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
            return new DescriptionProperty(mKey, value);
        }
        return null;
    }

    @Override
    public void setValuesListener(ValuesCallback callback) {}

    /**
     * The mode is ignored; this field is never hidden or disabled here.
     */
    @Override
    public void setState(int mode) {}
}
