package se.bratato.api.models.response;

/**
 * The full ad, as shown on its own page.
 */
public class Ad extends SimpleAd {

    private String description;

    public String getDescription() {
        return description;
    }
}
