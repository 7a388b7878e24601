/*
 * Builds validators for specific views, taking their error messages from string resources. The
 * static create methods wrap a view in a holder, and the holder's methods each return a new
 * validator with its message already resolved.
 */
package se.bratato.validation;

import android.support.design.widget.TextInputLayout;

import com.efritin.R;

import se.bratato.resources.StringResources;
import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.multiview.MultiView;

public class ValidatorFactory {
    public static TextInputValidators createTextInputValidators(TextInputLayout textInputLayout) {
        return new TextInputValidators(textInputLayout);
    }

    public static MultiViewValidators createMultiViewValidators(BaseFieldView<MultiView> view) {
        return new MultiViewValidators(view);
    }

    /**
     * Holder for validators on a multi-choice field view.
     */
    public static class MultiViewValidators {
        private final BaseFieldView<MultiView> view;

        public MultiViewValidators(BaseFieldView<MultiView> view) {
            this.view = view;
        }

        /**
         * The message is resolved when this method is called, so later changes to the resources do
         * not affect a validator that already exists.
         */
        public SelectionRequiredValidator notSelectedValidator() {
            return new SelectionRequiredValidator(StringResources.getString(R.string.error_enum_not_selected));
        }
    }

    /**
     * Holder for text input validators. It can only be obtained through createTextInputValidators,
     * because its constructor is private.
     */
    public static class TextInputValidators {
        private final TextInputLayout layout;

        private TextInputValidators(TextInputLayout layout) {
            this.layout = layout;
        }

        public RequiredTextValidator requiredTextValidator(int minLength) {
            // minLength only shapes the plural message. The returned validator checks that the
            // text is not blank and does not enforce a length.
            return new RequiredTextValidator(StringResources.formatPlural(R.plurals.error_text_too_short, minLength, new String[]{"min", String.valueOf(minLength)}));
        }

        public MinLengthValidator minLengthValidator(int minLength){
            // formatPlural picks the plural form by the count and fills the "min" placeholder. For
            // minLength 3 it fills in "3".
            return new MinLengthValidator(StringResources.formatPlural(R.plurals.error_text_too_short, minLength, new String[]{"min", String.valueOf(minLength)}), minLength);
        }

        public MaxLengthValidator maxLengthValidator(int maxLength) {
            // The same plural pattern is used with the "max" placeholder and the too-long message.
            return new MaxLengthValidator(StringResources.formatPlural(R.plurals.error_text_too_long, maxLength, new String[]{"max", String.valueOf(maxLength)}), maxLength);
        }

        public LocalPhoneNumberValidator phoneNumberSwapValidator() {
            // Builds a local phone format check whose message comes from the swap error string.
            // Blank input passes.
            return new LocalPhoneNumberValidator(StringResources.getString(R.string.error_local_phone_number_swap));
        }

        public RequiredTextValidator notBlankEmailValidator() {
            // Builds a non-blank check that shows the invalid-email message when the field is
            // empty.
            return new RequiredTextValidator(StringResources.getString(R.string.error_email_not_valid));
        }

        public EmailValidator emailValidator() {
            return new EmailValidator(StringResources.getString(R.string.error_email_not_valid));
        }

        public SameTextValidator sameTextValidator(TextInputLayout other) {
            // Builds a validator that passes only when this layout's text equals the other
            // layout's text exactly.
            return new SameTextValidator(StringResources.getString(R.string.error_text_not_equal), other);
        }

        public EitherTextRequiredValidator eitherRequiredValidator(TextInputLayout other) {
            // Builds a validator that fails only when both texts are empty after trimming, and
            // shows the message on the layout it validates.
            return new EitherTextRequiredValidator(StringResources.getString(R.string.error_two_texts_empty), other);
        }
    }
}
