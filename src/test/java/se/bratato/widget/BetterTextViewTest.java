/*
 * Builds the text view directly under Robolectric and checks two behaviours. With phrase
 * formatting enabled, placeholders in layout text are replaced. With auto-fit on, the text size
 * adapts to a fixed width. The size check measures the view itself, with no parent or layout pass.
 */
package se.bratato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.efritin.R;

/**
 * The text view that the screens' labels are built on: market placeholders in its text, and text that shrinks to
 * fit its width.
 */
@RunWith(RobolectricTestRunner.class)
public class BetterTextViewTest {

    @Test
    public void phraseTextFromTheLayoutIsFormattedAndNullClearsIt() {
        // The attributes are built as a layout would supply them, so the text is formatted while
        // the view is constructed, and {app_name} becomes Market.
        BetterTextView view = new BetterTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.phraseEnabled, "true")
                .addAttribute(android.R.attr.text, "{app_name} on the go")
                .build());
        assertEquals("Market on the go", view.getText().toString());
        view.setText(null);
        assertEquals("", view.getText().toString());
    }

    @Test
    public void autoFitShrinksForLongTextAndGrowsBackForShortText() {
        BetterTextView view = new BetterTextView(RuntimeEnvironment.getApplication());
        // A 40-pixel width against 20-pixel text: the long label must shrink, while OK has to
        // bring the size back to 20 within 0.01.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        view.setAutoFit(true);
        view.setText("A label far too long for the narrow room it is given here");
        measure(view);
        assertTrue(view.getTextSize() < 20);
        view.setText("OK");
        measure(view);
        assertEquals(20, view.getTextSize(), 0.01);
    }

    private static void measure(BetterTextView view) {
        // Exactly 40 pixels wide with unlimited height, so only the width limits the text.
        view.measure(MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
