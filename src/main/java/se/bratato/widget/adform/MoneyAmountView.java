/*
 * Builds a money input: an inflated row holding a numeric amount field and a currency picker, then
 * a unit picker and a negotiable checkbox. Getters read the typed amount, the selected currency
 * and unit keys and the checkbox state, and setters fill them from raw values. Focus changes on
 * either the amount or the currency update the shared row container, so the pair reports one
 * combined focus.
 */
package se.bratato.widget.adform;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.efritin.R;

import se.bratato.widget.fieldview.BaseFieldView;
import se.bratato.widget.fieldview.MultiViewFieldView;
import se.bratato.widget.multiview.MultiView;

public class MoneyAmountView extends LinearLayout {
    private TextInputLayout valueLayout;
    private CheckBox negotiableBox;
    private BaseFieldView<MultiView> currencyView;
    private MultiViewFieldView unitView;

    public MoneyAmountView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // The layout root must be a MoneyValueContainer, or the cast throws ClassCastException.
        // The amount and currency views are looked up inside it.
        final MoneyValueContainer container = (MoneyValueContainer) LayoutInflater.from(context).inflate(R.layout.money_amount_currency,
                this, false);
        valueLayout = (TextInputLayout) container.findViewById(R.id.amount_currency_amount);
        currencyView = (MultiViewFieldView) container.findViewById(R.id.amount_currency_currency);
        final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus is recomputed from both children on every change, so the container
                // counts as focused while either of them is.
                container.setHasFocus(valueLayout.hasFocus() || currencyView.hasFocus());
            }
        };
        // Plain number input class, so the keyboard offers digits without decimal or sign entry.
        valueLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        valueLayout.getEditText().setSingleLine();
        valueLayout.getEditText().setOnFocusChangeListener(focusListener);
        currencyView.setOnFocusChangeListener(focusListener);
        addView(container);
        unitView = new MultiViewFieldView(context, false);
        addView(unitView);

        negotiableBox = new CheckBox(context);
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin separates the checkbox from the unit picker. The extra left padding
        // insets its text from the box.
        lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.gap_16), 0, 0);
        negotiableBox.setLayoutParams(lp);
        negotiableBox.setPadding(context.getResources().getDimensionPixelSize(R.dimen.gap_8), negotiableBox.getPaddingTop(),
                negotiableBox.getPaddingRight(), negotiableBox.getPaddingBottom());
        addView(negotiableBox);
    }

    public String getValue() {
        // Leading and trailing whitespace is trimmed, and an empty field yields an empty string.
        return valueLayout.getEditText().getText().toString().trim();
    }

    public String getSelectedUnit() {
        return unitView.getView().getSelectedKey();
    }

    public String getSelectedCurrency() {
        return currencyView.getView().getSelectedKey();
    }

    public boolean getNegotiable() {
        return negotiableBox.isChecked();
    }

    public void setValue(CharSequence value) {
        valueLayout.getEditText().setText(value);
    }

    public void setValueLabel(CharSequence value) {
        valueLayout.setHint(value);
    }

    public void setSelectedUnit(String selectedUnit) {
        unitView.getView().setSelectedFromRawValue(selectedUnit);
    }

    public void setSelectedCurrency(String selectedCurrency) {
        currencyView.getView().setSelectedFromRawValue(selectedCurrency);
    }

    public void setNegotiable(boolean checked) {
        negotiableBox.setChecked(checked);
    }

    public BaseFieldView<MultiView> getCurrencyFieldView() {
        return currencyView;
    }

    public MultiViewFieldView getUnitFieldView() {
        return unitView;
    }

    public MultiView getCurrencyMultiView() {
        return currencyView.getView();
    }

    public CheckBox getNegotiableCheckBox() {
        return negotiableBox;
    }

    public TextInputLayout getValueTextInputLayout() {
        return valueLayout;
    }
}
