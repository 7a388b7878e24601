/*
 * Response wrapper that holds one profile, read through its getter.
 */
package se.bratato.api.models.response;

public class UpdateProfile {

    private Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
