/*
 * Location form field with a read-only Data holding a nullable Integer value.
 */
package se.bratato.api.models.response;

public class AdFormFieldLocation extends AdFormField {

    private Data data;

    public Data getData() {
        return data;
    }

    public class Data {
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }
}
