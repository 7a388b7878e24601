/*
 * A filter that adds a list of currencies to pick from, each with a key and a label.
 */
package se.bratato.api.models.response;

import java.util.List;

public class MoneyFilter extends Filter {

    private List<Currency> currencies;

    public List<Currency> getCurrencies() {
        return currencies;
    }

    public static class Currency {

        private String key;
        private String label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }
}
