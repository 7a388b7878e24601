/*
 * Carries a key and a primitive int under the tag "integer"; it defines no equals or hashCode, so
 * two instances compare by identity.
 */
package se.bratato.api.models.request.property;

public final class IntegerProperty implements Property {

    private final String type;

    private final String key;

    private final int value;

    public IntegerProperty(String key, int value) {
        this.type = "integer";
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }
}
