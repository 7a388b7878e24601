/*
 * Builds image URLs of the form host/path/width/height/mode.webp. build lets an ImageUsage pick
 * the size and resize mode, while buildForSize takes explicit dimensions and always uses the
 * fitted mode.
 */
package se.bratato.imageurl;

import se.bratato.BratatoApplication;

public class ImageUrlBuilder {

    /**
     * Null until setFitted is called; build replaces null with false for usages other than LIST,
     * and that value then stays for later builds.
     */
    private Boolean fitted;
    private final String host;
    private final String path;

    private ImageUrlBuilder(String host, String path) {
        this.host = host;
        this.path = path;
    }

    public static ImageUrlBuilder of(String host, String path) {
        return new ImageUrlBuilder(host, path);
    }

    public ImageUrlBuilder setFitted(boolean fitted) {
        this.fitted = fitted;
        return this;
    }

    /**
     * LIST without a prior setFitted throws IllegalAccessError. Only GALLERY gets the screen size;
     * the others get 0 by 0. E.g. LIST at 320 dpi with fitted false yields
     * host/path/144/108/cropped.webp.
     */
    public String build(ImageUsage usage) {
        if (fitted == null) {
            if (usage == ImageUsage.LIST) {
                throw new IllegalAccessError("Tried to get for a non Type.GALLERY method without calling .setFitted.");
            }

            fitted = false;
        }
        int width = 0;
        int height = 0;
        if (usage == ImageUsage.GALLERY) {
            width = BratatoApplication.appContext.getResources().getDisplayMetrics().widthPixels;
            height = BratatoApplication.appContext.getResources().getDisplayMetrics().heightPixels;
        }

        ImageSize size = usage.pickSize(width, height);
        ResizeMode mode = usage.pickMode(size, fitted);

        return formatUrl(host, path, size, mode);
    }

    private String formatUrl(String host, String path, ImageSize size, ResizeMode mode) {
        return String.format("%s/%s/%d/%d/%s.%s", host, path, size.width, size.height, mode.value, "webp");
    }

    public String buildForSize(int width, int height) {
        return String.format(
                "%s/%s/%d/%d/%s.%s",
                host,
                path,
                width,
                height,
                ResizeMode.FITTED.value,
                "webp");
    }
}
