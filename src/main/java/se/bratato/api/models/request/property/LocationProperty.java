/*
 * Carries a key and a primitive int under the tag "location"; without equals or hashCode
 * overrides, instances compare by identity.
 */
package se.bratato.api.models.request.property;

public final class LocationProperty implements Property {

    private final String type;

    private final String key;

    private final int value;

    public LocationProperty(String key, int value) {
        this.type = "location";
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }
}
