/*
 * Basic shop data (ids, name, tagline, logo, contact card, a job page flag) with nested logo,
 * banner and contact card types.
 */
package se.bratato.api.models.response;

public class SimpleShop {

    private String id;
    private String slug;
    private String name;
    private String tagline;
    private Logo logo;
    private ContactCard contactCard;
    private boolean jobPage;

    public String getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public String getTagline() {
        return tagline;
    }

    public Logo getLogo() {
        return logo;
    }

    public ContactCard getContactCard() {
        return contactCard;
    }

    public boolean isJobPage() {
        return jobPage;
    }

    /**
     * Same-named subclass of the shared contact card type; the fully qualified name after extends
     * keeps it from naming itself.
     */
    public static class ContactCard extends se.bratato.api.models.response.ContactCard {

        public boolean hasPhoneNumbers() {
            // False for a null or empty list of phone numbers.
            return getPhoneNumbers() != null && !getPhoneNumbers().isEmpty();
        }
    }

    public static class Logo {

        private String id;
        private String baseUri;

        public String getId() {
            return id;
        }

        public String getBaseUri() {
            return baseUri;
        }
    }

    /**
     * Declared here but read through the Shop subclass's getBanner.
     */
    public static class Banner {

        private String id;
        private String baseUri;

        public String getId() {
            return id;
        }

        public String getBaseUri() {
            return baseUri;
        }
    }
}
