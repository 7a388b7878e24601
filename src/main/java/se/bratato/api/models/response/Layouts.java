/*
 * Describes the fluid and single-column serp layouts; each gives an info text, a list of detail
 * lines and whether serp images are on.
 */
package se.bratato.api.models.response;

import java.util.List;

public class Layouts {

    private Layout fluid;
    private Layout singleColumn;

    public Layout getFluid() {
        return fluid;
    }

    public Layout getSingleColumn() {
        return singleColumn;
    }

    public static class Layout {

        private String info;
        private List<String> details;
        private boolean serpImagesEnabled;

        public String getInfo() {
            return info;
        }

        public List<String> getDetails() {
            return details;
        }

        /**
         * A primitive that stays false if it is never set.
         */
        public boolean isSerpImagesEnabled() {
            return serpImagesEnabled;
        }
    }
}
