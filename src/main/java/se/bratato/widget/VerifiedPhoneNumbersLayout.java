/*
 * Form section that keeps a list of distinct phone numbers and mirrors it in a child list of
 * inflated rows, each row with a delete button. The string list and the row views share indices,
 * so adding, removing and clearing change both together. updateVisibility then decides which add
 * controls and whether the list are shown. validatePhoneNumbers reports an empty list as an error
 * only while this layout is visible. The layout also shows, hides and reads a separate checkbox.
 */
package se.bratato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.efritin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import se.bratato.BratatoApplication;
import se.bratato.form.ValidationError;

public class VerifiedPhoneNumbersLayout extends LinearLayout {

    private final List<String> phoneNumbers;
    private LinearLayout verifiedPhoneList;
    private View addPhoneNumberView;
    private LoadingButton addButton;
    private BetterCheckedTextView phoneCheckbox;

    public VerifiedPhoneNumbersLayout(Context context) {
        this(context, null);
    }

    public VerifiedPhoneNumbersLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifiedPhoneNumbersLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        phoneNumbers = new ArrayList<>();
        initViews(context);
    }

    private void initViews(final Context context) {
        if (isInEditMode()) {
            // In the layout editor preview, the application's static context is set before
            // inflation.
            BratatoApplication.appContext = context.getApplicationContext();
        }

        LayoutInflater.from(context).inflate(R.layout.verified_phone_numbers, this);
        this.setShowDividers(SHOW_DIVIDER_MIDDLE);
        this.setDividerDrawable(getResources().getDrawable(R.drawable.linear_layout_divider));
        this.setOrientation(VERTICAL);
        phoneCheckbox = (BetterCheckedTextView) findViewById(R.id.hide_phone_checkbox);
        verifiedPhoneList = (LinearLayout) findViewById(R.id.verified_phone_list);
        addButton = (LoadingButton) findViewById(R.id.phone_number_add_button);
        addPhoneNumberView = findViewById(R.id.phone_number_add);
        if (isInEditMode()) {
            // Sample rows, added only in the editor preview.
            addPhoneNumber("091912345678").addPhoneNumber("091456789123");
        }
    }


    public void setOnClickListenerForAddView(final OnClickListener listener) {
        addPhoneNumberView.setOnClickListener(listener);
        addButton.setOnClickListener(listener);
    }

    public VerifiedPhoneNumbersLayout addPhoneNumber(final String phoneNumber) {
        // Duplicates are ignored, so each number appears once and the delete handler's tag lookup
        // finds a single match.
        if (!phoneNumbers.contains(phoneNumber)) {
            phoneNumbers.add(phoneNumber);
            findViewById(R.id.error_verified_phones).setVisibility(GONE);
            // Inflated without a parent, so the row's root layout params are dropped and it takes
            // the list's defaults when added.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_verified_phone_number, null);
            BetterTextView phoneNumberView = (BetterTextView) view.findViewById(R.id.phone_number);
            phoneNumberView.setText(phoneNumber);
            ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_phone_number);
            // The number itself is the tag, so the delete handler finds the row's current index at
            // click time; an index captured now would go stale after earlier rows were removed.
            deleteButton.setTag(phoneNumber);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int index = phoneNumbers.indexOf(v.getTag());
                    phoneNumbers.remove(index);
                    verifiedPhoneList.removeViewAt(index); // Remove phone number view
                    updateVisibility();
                }
            });
            verifiedPhoneList.addView(view);
            updateVisibility();
        }
        return this;
    }

    private void updateVisibility() {
        // Five numbers hides both add controls; one to four shows the list and the inline add
        // view; none shows only the add button. At five, the list keeps the visibility it had at
        // four.
        if (phoneNumbers.size() == 5) {
            addButton.setVisibility(GONE);
            addPhoneNumberView.setVisibility(GONE);
        } else if (phoneNumbers.size() > 0) {
            addButton.setVisibility(GONE);
            addPhoneNumberView.setVisibility(VISIBLE);
            verifiedPhoneList.setVisibility(VISIBLE);
        } else {
            addButton.setVisibility(VISIBLE);
            addPhoneNumberView.setVisibility(GONE);
            verifiedPhoneList.setVisibility(GONE);
        }
    }

    public void clearPhoneNumbers() {
        phoneNumbers.clear();
        verifiedPhoneList.removeAllViews();
        updateVisibility();
    }

    public Set<String> getPhoneNumbers() {
        // Returns a copy, so callers cannot change the internal list, and the order of numbers is
        // not kept.
        return new HashSet<>(phoneNumbers);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        addButton.setEnabled(enabled);
        addPhoneNumberView.setEnabled(enabled);
        verifiedPhoneList.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Validates that a visible layout holds at least one phone number
     *
     * @param errors queue to which an error from validation will be added
     */
    public void validatePhoneNumbers(final Queue<ValidationError> errors) {
        // Any earlier error is hidden first, so a passing run clears it.
        findViewById(R.id.error_verified_phones).setVisibility(GONE);
        if (VISIBLE == getVisibility() && phoneNumbers.size() == 0) {
            findViewById(R.id.error_verified_phones).setVisibility(VISIBLE);
            errors.add(new ValidationError(this, getResources().getString(
                    R.string.contact_card_error_no_verified_phone_number_swap)));
        }
    }

    public void hidePhoneCheckbox() {
        // Unchecked before hiding, so isPhoneCheckboxChecked reports false while the box is
        // hidden.
        phoneCheckbox.setChecked(false);
        phoneCheckbox.setVisibility(GONE);
    }

    public void showPhoneCheckbox() {
        phoneCheckbox.setVisibility(VISIBLE);
    }

    public boolean isPhoneCheckboxChecked() {
        return phoneCheckbox.isChecked();
    }
}
