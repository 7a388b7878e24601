/*
 * Response holding the uploaded image's id inside a nested image object.
 */
package se.bratato.api.models.response;

public class UploadImage {

    private Image image;

    public Image getImage() {
        return image;
    }

    public static class Image {

        private String id;

        public String getId() {
            return id;
        }
    }
}
