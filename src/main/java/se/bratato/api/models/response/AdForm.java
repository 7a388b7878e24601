/*
 * Read-only description of an ad form: its fields, the sections that group them, and optional
 * blocks for subscription limits, enhancements and buy-now opt-in. The presence checks isBuyNow
 * and hasCategoryTooltip test for null, so a missing buy-now block or tooltip reads as false
 * rather than failing.
 */
package se.bratato.api.models.response;

import java.util.List;

/**
 * The form for posting or editing an ad: its fields, sections and what the category offers.
 */
public class AdForm {

    private List<AdFormField> fields;
    private List<FieldsSection> sections;
    private Subscription subscription;
    private Enhancements enhancements;
    private BuyNow buyNow;
    private String categoryTooltip;
    private boolean dynamicTitle;

    public List<AdFormField> getFields() {
        return fields;
    }

    public List<FieldsSection> getSections() {
        return sections;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public Enhancements getEnhancements() {
        return enhancements;
    }

    public BuyNow getBuyNow() {
        return buyNow;
    }

    /**
     * True whenever the buy-now block exists, whatever its optInEligible flag says; eligibility is
     * read through hasOptInEligible on getBuyNow().
     */
    public boolean isBuyNow() {
        return buyNow != null;
    }

    public String getCategoryTooltip() {
        return categoryTooltip;
    }

    public boolean hasCategoryTooltip() {
        return categoryTooltip != null;
    }

    public boolean hasDynamicTitle() {
        return dynamicTitle;
    }

    public static class Subscription {

        /**
         * Boxed, so either may be null; check before comparing or unboxing.
         */
        private Integer count;
        private Integer limit;

        public Integer getCount() {
            return count;
        }

        public Integer getLimit() {
            return limit;
        }
    }

    public static class Enhancements {

        private boolean images;
        private boolean requireImages;
        /**
         * Primitive, so it reads 0 unless a value is assigned.
         */
        private int maxImages;
        private boolean jobs;
        private boolean properties;

        public boolean hasImages() {
            return images;
        }

        public boolean requireImages() {
            return requireImages;
        }

        public int getMaxImages() {
            return maxImages;
        }

        public boolean isJobs() {
            return jobs;
        }

        public boolean isProperties() {
            return properties;
        }
    }

    public static class BuyNow {

        private boolean optInEligible;
        /**
         * May be null even when optInEligible is true; nothing here ties the two together.
         */
        private OptIn optIn;

        public boolean hasOptInEligible() {
            return optInEligible;
        }

        public OptIn getOptIn() {
            return optIn;
        }

        public static class OptIn {

            private boolean checkedByDefault;

            public boolean isCheckedByDefault() {
                return checkedByDefault;
            }
        }
    }
}
