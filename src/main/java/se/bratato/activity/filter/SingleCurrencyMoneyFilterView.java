/*
 * Shows a money range filter for a fixed currency, with whole-number minimum and maximum inputs
 * and the currency label shown twice. setCurrencies must run before getCurrency, because it stores
 * the first currency that getCurrency reads its key from. setCurrency does nothing, since the
 * single currency cannot be changed. The other getters and setters pass text straight to and from
 * the cached title and input views.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.efritin.R;

import java.util.List;

import se.bratato.api.models.response.MoneyFilter;

public class SingleCurrencyMoneyFilterView extends MoneyFilterView {

    private TextView titleView;
    private EditText minimumView;
    private EditText maximumView;

    /**
     * Both views show the same currency label, which setCurrencies sets.
     */
    private TextView firstCurrencyView;
    private TextView secondCurrencyView;
    /**
     * Stays null until setCurrencies is called, so getCurrency before that throws
     * NullPointerException.
     */
    private MoneyFilter.Currency currency;

    public SingleCurrencyMoneyFilterView(Context context) {

        super(context);
        init(context);
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.filter_money_single_currency, this, true);

        titleView = (TextView) view.findViewById(R.id.filter_money_title);
        minimumView = (EditText) view.findViewById(R.id.filter_money_input_from);
        // Whole numbers only, the same as in the multi-currency view.
        minimumView.setInputType(InputType.TYPE_CLASS_NUMBER);

        maximumView = (EditText) view.findViewById(R.id.filter_money_input_to);
        maximumView.setInputType(InputType.TYPE_CLASS_NUMBER);

        firstCurrencyView = (TextView) view.findViewById(R.id.filter_money_currency_first);
        secondCurrencyView = (TextView) view.findViewById(R.id.filter_money_currency_second);
    }

    @Override
    public String getCurrency() {

        return currency.getKey();
    }

    @Override
    public void setCurrency(String currency) {
        // only one currency
    }

    @Override
    public String getMinimum() {

        return minimumView.getText().toString();
    }

    @Override
    public void setMinimum(String minimum) {

        minimumView.setText(minimum);
    }

    @Override
    public String getMaximum() {

        return maximumView.getText().toString();
    }

    @Override
    public void setMaximum(String maximum) {

        maximumView.setText(maximum);
    }

    @Override
    public void setCurrencies(List<MoneyFilter.Currency> currencies) {

        // Only the first entry is used and any others are ignored; an empty list makes get(0)
        // throw IndexOutOfBoundsException.
        currency = currencies.get(0);
        String label = currency.getLabel();
        firstCurrencyView.setText(label);
        secondCurrencyView.setText(label);
    }

    @Override
    public String getLabel() {

        return titleView.getText().toString();
    }

    @Override
    public void setLabel(String label) {

        titleView.setText(label);
    }

}
