/*
 * Read-only latitude and longitude pair stored as floats, with getters only.
 */
package se.bratato.api.models;

public class Coordinates {

    private float latitude;
    private float longitude;

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
