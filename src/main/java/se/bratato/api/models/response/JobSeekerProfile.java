/*
 * A job seeker's profile: an image with a base and a fallback URI, a resume, and an account.
 */
package se.bratato.api.models.response;

public class JobSeekerProfile {

    private Image image;
    private Resume resume;
    private Account account;

    public Image getImage() {
        return image;
    }

    public Resume getResume() {
        return resume;
    }

    public Account getAccount() {
        return account;
    }

    public static class Image {

        private String id;
        private String baseUri;
        private String fallbackUri;

        public String getId() {
            return id;
        }

        /**
         * Unlike the URIs, the image id can be replaced on an object that already exists.
         */
        public void setId(String id) {
            this.id = id;
        }

        public String getBaseUri() {
            return baseUri;
        }

        public String getFallbackUri() {
            return fallbackUri;
        }
    }

    public static class Resume {

        private String id;

        public String getId() {
            return id;
        }

        /**
         * The resume id can likewise be replaced in place.
         */
        public void setId(String id) {
            this.id = id;
        }
    }
}
