package se.bratato.validation;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNumeric;

import android.support.design.widget.TextInputLayout;

public class UrlValidator extends Validator<TextInputLayout> {
    public UrlValidator(CharSequence errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean validate(TextInputLayout view) {
        boolean valid;
        String url = view.getEditText().getText().toString().trim();

        // Prepend http:// when no scheme is given.
        if (isNotEmpty(url) &&
            !url.startsWith("http://") && !url.startsWith("https://") &&
            !isNumeric(url) &&
            !url.contains("@")) {
            url = "http://" + url;
            view.getEditText().setText(url);
        }

        // Empty input passes; numeric text such as "123" gets no prefix, so it fails.
        valid = isEmpty(url) || url.matches("^[hH][tT]{2}[pP][sS]?://([a-zA-Z\\d-]+)\\.([a-zA-Z]{2,6}).*$");

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
