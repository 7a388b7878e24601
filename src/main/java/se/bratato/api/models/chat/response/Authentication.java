/*
 * Response holding an identity token string, exposed only through its getter.
 */
package se.bratato.api.models.chat.response;

public class Authentication {

    private String identityToken;

    public String getIdentityToken() {
        return identityToken;
    }
}
