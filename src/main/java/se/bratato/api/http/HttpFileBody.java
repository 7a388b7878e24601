/*
 * Wraps one file, read from disk or held in memory, in a multipart form body with a single part.
 * HttpRequest.post(HttpFileBody) sends that body as-is.
 */
package se.bratato.api.http;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.Locale;

public class HttpFileBody {

    /**
     * The constant's lowercase name prefixes the form field, so IMAGE gives the part name
     * "image[file]".
     */
    public enum FileType {
        FILE,
        IMAGE
    }

    /**
     * Package-private so HttpRequest can read it directly.
     */
    final RequestBody requestBody;

    public HttpFileBody(File file, FileType type, String mediaType) {
        // MediaType.parse returns null for a string it cannot parse, and the part is then sent
        // without a content type.
        MediaType mediaTypeObj = MediaType.parse(mediaType);
        RequestBody body = RequestBody.create(mediaTypeObj, file);
        String headerValue = "form-data; name=\"" + type.name().toLowerCase(Locale.ROOT) + 
                "[file]\"; filename=\"" + file.getName() + "\"";
        Headers imageHeaders = Headers.of("Content-Disposition", headerValue);
        this.requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(imageHeaders, body)
            .build();
    }

    /**
     * Same part layout as the File constructor, but the file name is passed in because raw bytes
     * carry none.
     */
    public HttpFileBody(byte[] bytes, FileType type, String filename, String mediaType) {
        MediaType mediaTypeObj = MediaType.parse(mediaType);
        RequestBody body = RequestBody.create(mediaTypeObj, bytes);
        String headerValue = "form-data; name=\"" + type.name().toLowerCase(Locale.ROOT) + 
                "[file]\"; filename=\"" + filename + "\"";
        Headers imageHeaders = Headers.of("Content-Disposition", headerValue);
        this.requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(imageHeaders, body)
            .build();
    }
}
