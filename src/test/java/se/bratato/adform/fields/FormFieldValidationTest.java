/*
 * Checks the validation messages that the fields of server-built ad forms report. Each form is
 * fetched through the API client and turned into fields with FormFieldFactory, inside a
 * Robolectric activity. Text is typed into a field's first text input, and each field's errors are
 * then read as short strings. The test first checks the errors for empty input, then the errors
 * after typing values that break or meet each rule.
 */
package se.bratato.adform.fields;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.bratato.Backend;
import se.bratato.api.ApiWrapper;
import se.bratato.api.models.AdType;
import se.bratato.api.models.response.AdForm;
import se.bratato.api.models.response.PostAdForm;
import se.bratato.form.ValidationError;
import se.bratato.widget.adform.MoneyAmountView;

/** The validation rules of each field type of the server-built ad forms (cars, apartments, jobs). */
@RunWith(RobolectricTestRunner.class)
public class FormFieldValidationTest {
    @Rule
    public Backend backend = new Backend();

    @Test
    public void eachFieldTypeChecksItsValue() {
        // Before any typing, the required text fields report their minimums. Condition, extras and
        // mileage report nothing, so an empty optional field passes.
        Map<String, FormField> car = fields(2, AdType.FOR_SALE);
        assertEquals("[The title must be at least 5 characters long.]", errors(car.get("title")));
        // Make is marked twice, and neither error sits on a TextInputLayout, so each one shows as
        // its view's class name.
        assertEquals("[MultiViewFieldView, MultiViewFieldView]", errors(car.get("make")));
        assertEquals("[The year must be at least 1950.]", errors(car.get("year")));
        assertEquals("[]", errors(car.get("condition")));
        assertEquals("[]", errors(car.get("extras")));
        assertEquals("[]", errors(car.get("mileage")));
        assertEquals("[The price must be at least 1.]", errors(car.get("price")));
        assertEquals("[The description must be at least 10 characters long.]", errors(car.get("description")));
        // The typed values are checked again. "2019" is one past the year limit of 2018, "-5" is
        // under mileage's floor of 0, and "0" is still under price's floor of 1.
        type(car.get("title"), "Volvo V70");
        type(car.get("year"), "2019");
        type(car.get("mileage"), "-5");
        type(car.get("price"), "0");
        assertEquals("[]", errors(car.get("title")));
        assertEquals("[The year can be at most 2018.]", errors(car.get("year")));
        assertEquals("[The mileage must be at least 0.]", errors(car.get("mileage")));
        assertEquals("[The price must be at least 1.]", errors(car.get("price")));

        Map<String, FormField> flat = fields(5, AdType.FOR_RENT);
        assertEquals("[]", errors(flat.get("size")));
        // "21" exceeds the limit of 20 rooms. "big" is not a number, so size, which passed while
        // empty, now fails.
        type(flat.get("rooms"), "21");
        type(flat.get("size"), "big");
        // Price reports two errors: one for the amount, and one on a non-text view that goes away
        // below once a unit is selected.
        assertEquals("[The rent must be at least 1., MultiViewFieldView]", errors(flat.get("price")));
        assertEquals("[The rooms can be at most 20.]", errors(flat.get("rooms")));
        assertEquals("[Please enter a number.]", errors(flat.get("size")));
        // A stored unit is chosen by its key, which differs from the label shown.
        ((MoneyAmountView) flat.get("price").getView()).setSelectedUnit("week");
        assertEquals("[The rent must be at least 1.]", errors(flat.get("price")));

        Map<String, FormField> job = fields(10, AdType.FOR_SALE);
        type(job.get("apply_url"), "not a web address");
        // These 24 digits exceed apply_via's limit of 20 characters.
        type(job.get("apply_via"), "012345678901234567890123");
        assertEquals("[]", errors(job.get("salary")));
        // With no date given, the deadline field marks a view that is not a text input, so only
        // its class name shows.
        assertEquals("[BaseFieldView]", errors(job.get("deadline")));
        assertEquals("[Please enter a valid web address.]", errors(job.get("apply_url")));
        assertEquals("[The apply by phone can be at most 20 characters long.]", errors(job.get("apply_via")));
    }

    /** The errors a field reports: a text field's error text, else the kind of view marked. */
    private static String errors(FormField field) {
        // The messages keep the deque's order, and the assertions compare the whole joined string,
        // such as "[A, B]".
        ArrayDeque<ValidationError> errors = new ArrayDeque<>();
        field.collectErrors(errors);
        List<String> messages = new ArrayList<>();
        for (ValidationError error : errors) {
            View view = error.getView();
            // The error text is read only from a TextInputLayout. Any other marked view shows as
            // its simple class name, so different field types can still be told apart.
            messages.add(view instanceof TextInputLayout ? String.valueOf(((TextInputLayout) view).getError())
                    : view.getClass().getSimpleName());
        }
        return messages.toString();
    }

    private static void type(FormField field, String text) {
        // The text goes into the first text input found in the field's view tree.
        input(field.getView()).getEditText().setText(text);
    }

    private static TextInputLayout input(View view) {
        if (view instanceof TextInputLayout) {
            return (TextInputLayout) view;
        }
        // The search is depth-first in child order. The loop condition checks instanceof on every
        // pass, so a leaf view skips the loop and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextInputLayout found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Map<String, FormField> fields(int category, AdType type) {
        List<AdForm> forms = new ArrayList<>();
        // The subscriber fills the list only when the response is delivered, so settle runs before
        // forms.get(0) reads it.
        ApiWrapper.getPostAdForm(category, 2, type).subscribe(r -> forms.add(r.getModel(PostAdForm.class).getAdForm()));
        Backend.settle();
        // The activity supplies the context in which the field views are built.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Map<String, FormField> fields = new LinkedHashMap<>();
        // Fields are keyed by their key in form order. A repeated key would keep only the last
        // field.
        for (FormField field : FormFieldFactory.createFields(forms.get(0), activity, new SearchCriteria())) {
            fields.put(field.getKey(), field);
        }
        return fields;
    }
}
