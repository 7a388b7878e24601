package se.bratato.validation;

import static org.apache.a.a.d_2.a;
import static org.apache.a.a.d_2.b;
import static org.apache.a.a.d_2.e;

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
        if (b((CharSequence) url) &&
            !url.startsWith("http://") && !url.startsWith("https://") &&
            !e((CharSequence) url) &&
            !url.contains("@")) {
            url = "http://" + url;
            view.getEditText().setText(url);
        }

        valid = a((CharSequence) url) || url.matches("^[hH][tT]{2}[pP][sS]?://([a-zA-Z\\d-]+)\\.([a-zA-Z]{2,6}).*$");

        if (!valid) {
            view.setError(getErrorMessage());
        } else {
            view.setError(null);
        }

        return valid;
    }
}
