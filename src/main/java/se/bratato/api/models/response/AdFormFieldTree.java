/*
 * Models a two-level choice field. It holds the top-level options and the chosen value, plus a
 * child level with its own key, label, tooltip, options and chosen value. The has-methods let
 * callers test for the optional child parts before reading them.
 */
package se.bratato.api.models.response;

public class AdFormFieldTree extends AdFormField {

    private String childKey, childLabel;

    private String childTooltip;

    private Value[] Values, childValues;
    private Data data, childData;

    public Value[] getValues() {
        return Values;
    }

    public Data getData() {
        return data;
    }

    public String getChildKey() {
        return childKey;
    }

    public String getChildLabel() {
        return childLabel;
    }

    /**
     * Only null counts as absent, so an empty tooltip string still returns true.
     */
    public boolean hasChildToolTip() {
        return childTooltip != null;
    }

    public String getChildTooltip() {
        return childTooltip;
    }

    /**
     * Both a null array and an empty one count as having no child values.
     */
    public boolean hasChildValues() {
        return childValues != null && childValues.length > 0;
    }

    public Value[] getChildValues() {
        return childValues;
    }

    public Data getChildData() {
        return childData;
    }

    public class Value {
        private String key, label;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    }

    public class Data {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
