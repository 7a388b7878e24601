/*
 * Response holding the uploaded file's id inside a nested file object.
 */
package se.bratato.api.models.response;

public class UploadFile {

    private File file;

    public File getFile() {
        return file;
    }

    public static class File {

        private String id;

        public String getId() {
            return id;
        }
    }
}
