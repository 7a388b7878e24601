/*
 * A full shop, extending the simple shop with a banner, address, description, website and weekly
 * business hours. The has methods let callers test for the optional parts without writing their
 * own null checks.
 */
package se.bratato.api.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Shop extends SimpleShop {

    private Banner banner;
    private String address;
    private String description;
    private String website;
    private List<BusinessHour> businessHours;

    public Banner getBanner() {
        return banner;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Only null counts as missing; an empty address still returns true.
     */
    public boolean hasAddress() {
        return address != null;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Same null-only test as for the address.
     */
    public boolean hasWebsite() {
        return website != null;
    }

    public List<BusinessHour> getBusinessHours() {
        return businessHours;
    }

    /**
     * False for both a null and an empty list of hours.
     */
    public boolean hasBusinessHours() {
        return businessHours != null && !businessHours.isEmpty();
    }

    public static class BusinessHour {

        private DayOfWeek dayOfWeek;
        /**
         * Opening and closing times are kept as the strings received, not parsed.
         */
        private String from;
        private String to;

        public DayOfWeek getDayOfWeek() {
            return dayOfWeek;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        /**
         * Ordered as Calendar's days of the week, starting with Sunday.
         */
        public enum DayOfWeek {
            /**
             * Gson reads each lower-case day name, such as "monday", into its constant.
             */
            @SerializedName("sunday")
            SUNDAY,

            @SerializedName("monday")
            MONDAY,

            @SerializedName("tuesday")
            TUESDAY,

            @SerializedName("wednesday")
            WEDNESDAY,

            @SerializedName("thursday")
            THURSDAY,

            @SerializedName("friday")
            FRIDAY,

            @SerializedName("saturday")
            SATURDAY
        }
    }
}
