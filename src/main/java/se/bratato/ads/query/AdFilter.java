/*
 * Immutable set of ad search criteria, built through the nested Builder, which requires a category
 * id up front and lets callers add a name and active or featured flags before build copies them
 * into the private constructor. Flags are nullable Booleans so that "unset" is kept apart from
 * true, and the is* accessors fold null into false. equals and hashCode cover all five fields, so
 * filters with the same criteria compare and hash alike.
 */
package se.bratato.ads.query;

public class AdFilter {

    private final String name;
    private final Integer categoryId;
    private final Boolean active;
    private final Boolean featured;
    private final Boolean urgent;

    private AdFilter(String name, Integer categoryId, Boolean active, Boolean featured, Boolean urgent) {
        this.name = name;
        this.categoryId = categoryId;
        this.active = active;
        this.featured = featured;
        this.urgent = urgent;
    }

    public String getName() {
        return name;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public boolean hasCategoryId() {
        return categoryId != null;
    }

    /**
     * Null and false both read as false here, but equals still tells them apart: a filter with
     * active unset is not equal to one with active explicitly false.
     */
    public boolean isActive() {
        return active != null && active;
    }

    public boolean isFeatured() {
        return featured != null && featured;
    }

    public boolean isUrgent() {
        return urgent != null && urgent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof AdFilter) {
            AdFilter that = (AdFilter)o;

            // Each field counts as equal when both sides are null or equals agrees, so two filters
            // built from the same Builder calls are equal.
            return (name != null ? name.equals(that.name) : that.name == null) &&
                    (categoryId != null ? categoryId.equals(that.categoryId) : that.categoryId == null)
                    && (active != null ? active.equals(that.active) : that.active == null)
                    && (featured != null ? featured.equals(that.featured) : that.featured == null)
                    && (urgent != null ? urgent.equals(that.urgent) : that.urgent == null);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result;

        // Folds the same five fields that equals compares into a 31-multiplier hash, so equal
        // filters always get the same hash.
        result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (active != null ? active.hashCode() : 0);
        result = 31 * result + (featured != null ? featured.hashCode() : 0);
        result = 31 * result + (urgent != null ? urgent.hashCode() : 0);

        return result;
    }

    public static class Builder {

        /**
         * Final because only the constructor sets it; the other criteria stay null until their
         * Builder method runs.
         */
        private final Integer categoryId;

        private String name;
        private Boolean active;
        private Boolean featured;
        private Boolean urgent;

        public Builder(Integer categoryId) {
            this.categoryId = categoryId;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the flag to true only; no Builder method sets it back to false or null.
         */
        public Builder markActive() {
            this.active = true;
            return this;
        }

        public Builder markFeatured() {
            this.featured = true;
            return this;
        }

        public AdFilter build() {
            return new AdFilter(this.name, this.categoryId, this.active, this.featured, this.urgent);
        }
    }
}
