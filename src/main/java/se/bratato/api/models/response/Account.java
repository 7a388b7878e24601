/*
 * Read-only account data: id, pick-up code, login, profile, recent phone numbers and a job seeker
 * profile flag. The flag is a boxed Boolean, so callers must handle null as well as true and
 * false.
 */
package se.bratato.api.models.response;

import java.util.List;

public class Account {

    private String id;
    private String pickUpCode;
    private Login login;
    private Profile profile;
    private List<PhoneNumber> recentPhoneNumbers;
    private Boolean jobSeekerProfile;

    public String getId() {
        return id;
    }

    public String getPickUpCode() {
        return pickUpCode;
    }

    public Login getLogin() {
        return login;
    }

    public Profile getProfile() {
        return profile;
    }

    public List<PhoneNumber> getRecentPhoneNumbers() {
        return recentPhoneNumbers;
    }

    public Boolean getJobSeekerProfile() {
        return jobSeekerProfile;
    }
}
