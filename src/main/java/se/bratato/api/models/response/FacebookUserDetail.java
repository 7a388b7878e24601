package se.bratato.api.models.response;

/**
 * The details of a Facebook user, as the Graph API gives them.
 */
public class FacebookUserDetail {

    private String name;
    private String email;
    private String verifiedMobilePhone;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getVerifiedMobilePhone() {
        return verifiedMobilePhone;
    }
}
