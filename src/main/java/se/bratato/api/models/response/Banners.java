/*
 * Describes ad banner placements. An Android section holds an inline and a bottom placement, each
 * a slot name with a list of allowed sizes. Each class defines equals and hashCode over all its
 * fields, so a whole Banners tree compares by value. Banners delegates to Android, which delegates
 * to Inline and Bottom, and those compare their size lists element by element through Size.equals.
 */
package se.bratato.api.models.response;

import java.util.List;

public class Banners {

    /**
     * The only platform section. When it is null, equals matches only another Banners with a null
     * android, and hashCode is 0.
     */
    private Android android;

    public Android getAndroid() {
        return android;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        } else if (!(o instanceof Banners)) {
            result = false;
        } else {
            final Banners banners = (Banners)o;
            if (android != null ? !android.equals(banners.android) : banners.android != null) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return android != null ? android.hashCode() : 0;
    }

    /**
     * Static nested class, so it needs no enclosing Banners to exist.
     */
    public static class Size {

        /**
         * Primitive ints default to 0, so an unset width or height reads as 0 and cannot be told
         * apart from a real 0.
         */
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Size)) {
                result = false;
            } else {
                final Size size = (Size)o;
                if (width != size.width) {
                    result = false;
                } else if (height != size.height) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Example: width 320 and height 50 give 320 * 31 + 50 = 9970, while swapping them
            // gives 50 * 31 + 320 = 1870, so the order of the fields matters.
            int result = width;
            result = 31 * result + height;
            return result;
        }
    }

    public static class Android {

        private Inline inline;
        private Bottom bottom;

        public Inline getInline() {
            return inline;
        }

        public Bottom getBottom() {
            return bottom;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Android)) {
                result = false;
            } else {
                final Android android = (Android)o;
                // Inline and Bottom are compared with their own equals, and a null part matches
                // only null.
                if (inline != null ? !inline.equals(android.inline) : android.inline != null) {
                    result = false;
                } else if (bottom != null ? !bottom.equals(android.bottom) : android.bottom != null) {
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = inline != null ? inline.hashCode() : 0;
            result = 31 * result + (bottom != null ? bottom.hashCode() : 0);
            return result;
        }
    }

    /**
     * Same shape as Inline but a separate type: each equals tests instanceof its own class, so an
     * Inline never equals a Bottom, even with an identical slot and sizes.
     */
    public static class Bottom {

        private String slot;
        private List<Size> sizes;

        public String getSlot() {
            return slot;
        }

        public List<Size> getSizes() {
            return sizes;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Bottom)) {
                result = false;
            } else {
                final Bottom bottom = (Bottom)o;
                if (slot != null ? !slot.equals(bottom.slot) : bottom.slot != null) {
                    result = false;
                } else if (sizes != null ? !sizes.equals(bottom.sizes) : bottom.sizes != null) {
                    // Reached when List.equals finds a difference. That comparison is
                    // order-sensitive, so the same sizes in another order make two Bottoms
                    // unequal.
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = slot != null ? slot.hashCode() : 0;
            // List.hashCode folds each Size.hashCode in order, so it agrees with the list equality
            // used above.
            result = 31 * result + (sizes != null ? sizes.hashCode() : 0);
            return result;
        }
    }

    public static class Inline {

        private String slot;
        private List<Size> sizes;

        public String getSlot() {
            return slot;
        }

        public List<Size> getSizes() {
            return sizes;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result = true;
            if (this == o) {
                result = true;
            } else if (!(o instanceof Inline)) {
                result = false;
            } else {
                final Inline inline = (Inline)o;
                if (slot != null ? !slot.equals(inline.slot) : inline.slot != null) {
                    result = false;
                } else if (sizes != null ? !sizes.equals(inline.sizes) : inline.sizes != null) {
                    // Same rule as Bottom: the sizes must match in count, in order and in each
                    // width and height.
                    result = false;
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            int result = slot != null ? slot.hashCode() : 0;
            result = 31 * result + (sizes != null ? sizes.hashCode() : 0);
            return result;
        }
    }
}
