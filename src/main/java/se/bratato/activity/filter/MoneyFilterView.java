/*
 * Declares the contract for a money range filter widget, a RelativeLayout that holds a title,
 * minimum and maximum amounts and a currency, all passed as strings, which the multi- and
 * single-currency views in this package fill in.
 */
package se.bratato.activity.filter;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.List;

import se.bratato.api.models.response.MoneyFilter;

public abstract class MoneyFilterView extends RelativeLayout {

    protected MoneyFilterView(Context context) {

        super(context);
    }

    public abstract String getCurrency();

    public abstract void setCurrency(String currency);

    public abstract String getMinimum();

    public abstract void setMinimum(String minimum);

    public abstract String getMaximum();

    public abstract void setMaximum(String maximum);

    /**
     * Each implementation decides how the list is shown, and one of them keeps only the first
     * entry.
     */
    public abstract void setCurrencies(List<MoneyFilter.Currency> currencies);

    public abstract String getLabel();

    public abstract void setLabel(String label);
}
