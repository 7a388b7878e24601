/*
 * Each constant picks an ImageSize and a ResizeMode for one place images appear; ImageUrlBuilder
 * calls pickSize, then passes its result to pickMode. LIST, DETAILS and BANNER choose by screen
 * density alone: 160 dpi or lower gets the smaller size, anything higher gets the one with doubled
 * sides. LIST_FLUID_IMAGE and LIST_LARGE_IMAGE always use one fixed size, and GALLERY walks a size
 * list against the screen dimensions.
 */
package se.bratato.imageurl;

import java.util.ArrayList;
import java.util.List;

import se.bratato.BratatoApplication;

/**
 * Enumeration for determining image size and matching image resize mode.
 */
public enum ImageUsage {

    LIST {

        @Override
        protected ImageSize pickSize(int width, int height) {
            /* screenDensity = 120(LDPI) || 160(MDPI) || 240(HDPI) || 320(XHDPI) || 480(XXHDPI) || 640(XXXHDPI) */
            return screenDensity <= 160 ? ImageSize.W72H54 : ImageSize.W144H108;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            return isFitted ? ResizeMode.FITTED : ResizeMode.CROPPED;
        }
    },

    DETAILS {

        @Override
        protected ImageSize pickSize(int width, int height) {
            return screenDensity <= 160 ? ImageSize.W266H200 : ImageSize.W532H400;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            return ResizeMode.FITTED;
        }
    },

    GALLERY {

        // Ordered from smallest to largest, which the loop in pickSize depends on; the banner and
        // fixed list sizes are not in it.
        private final List<ImageSize> sizes = new ArrayList<ImageSize>() {{
            add(ImageSize.W60H45);
            add(ImageSize.W72H54);
            add(ImageSize.W88H66);
            add(ImageSize.W120H90);
            add(ImageSize.W136H102);
            add(ImageSize.W144H108);
            add(ImageSize.W160H120);
            add(ImageSize.W176H132);
            add(ImageSize.W240H180);
            add(ImageSize.W266H200);
            add(ImageSize.W320H240);
            add(ImageSize.W532H400);
            add(ImageSize.W640H480);
            add(ImageSize.W1200H1200);
        }};

        @Override
        protected ImageSize pickSize(int width, int height) {
            ImageSize selectedSize = null;

            // smallest size covering the requested area, else the largest one
            for (ImageSize size : sizes) {
                selectedSize = size;

                // Example: a 1080x1920 screen is covered by no size, so the loop ends on
                // W1200H1200, while a 0x0 request stops at the first entry, W60H45.
                if (selectedSize.width >= width && selectedSize.height >= height) {
                    break;
                }
            }

            return selectedSize;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            // Only the largest size gets the limited mode, which also happens whenever no size
            // covers the screen.
            return size == ImageSize.W1200H1200 ? ResizeMode.LIMITED : ResizeMode.FITTED;
        }
    },

    BANNER {

        @Override
        protected ImageSize pickSize(int width, int height) {
            return screenDensity <= 160 ? ImageSize.W360H133 : ImageSize.W720H266;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            return ResizeMode.CROPPED;
        }
    },

    LIST_FLUID_IMAGE {
        @Override
        protected ImageSize pickSize(int width, int height) {
            return ImageSize.W160H299;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            return ResizeMode.FITTED;
        }
    },

    LIST_LARGE_IMAGE {

        @Override
        protected ImageSize pickSize(int width, int height) {
            return ImageSize.W299H168;
        }

        @Override
        protected ResizeMode pickMode(ImageSize size, boolean isFitted) {
            return ResizeMode.CROPPED;
        }
    };

    /**
     * Read once when the enum class is initialised, so BratatoApplication.appContext must be set
     * before any ImageUsage is first used; later density changes are not picked up.
     */
    private static final int screenDensity = BratatoApplication.appContext.getResources().getDisplayMetrics().densityDpi;
    protected abstract ImageSize pickSize(int width, int height);
    protected abstract ResizeMode pickMode(ImageSize size, boolean isFitted);
}
