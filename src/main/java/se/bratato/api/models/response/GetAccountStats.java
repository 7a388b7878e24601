/*
 * Carries an account's statistics as three nested counter objects plus an updatedAt string. Each
 * nested class holds one nullable Integer named currentMonth and exposes it through a getter
 * called getCurrentMonthViews. Equality at every level compares fields with null-aware checks, and
 * the hash codes combine fields with the usual 31 multiplier so equal objects hash alike.
 */
package se.bratato.api.models.response;

public class GetAccountStats {

    private AdViews adViews;
    private Leads leads;
    private ShopVisits shopVisits;
    /**
     * Kept as a raw string with no parsing into a date, so equality compares it textually.
     */
    private String updatedAt;

    public AdViews getAdViews() {
        return adViews;
    }

    public Leads getLeads() {
        return leads;
    }

    public ShopVisits getShopVisits() {
        return shopVisits;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    //region Equality and hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GetAccountStats)) return false;

        GetAccountStats that = (GetAccountStats)o;

        if (adViews != null ? !adViews.equals(that.adViews) : that.adViews != null) return false;
        if (leads != null ? !leads.equals(that.leads) : that.leads != null) return false;
        if (shopVisits != null ? !shopVisits.equals(that.shopVisits) : that.shopVisits != null)
            return false;
        return !(updatedAt != null ?
                !updatedAt.equals(that.updatedAt) :
                that.updatedAt != null);
    }

    @Override
    public int hashCode() {
        // Fields are folded in the same order that equals checks them. With only adViews set,
        // hashing to h, the result is h*31*31*31 = 29791*h; with all fields null it is 0.
        int result = adViews != null ? adViews.hashCode() : 0;
        result = 31 * result + (leads != null ? leads.hashCode() : 0);
        result = 31 * result + (shopVisits != null ? shopVisits.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }
    //endregion

    public static class AdViews {

        private Integer currentMonth;

        /**
         * Returns the boxed value, which may be null; unboxing it to int without a check would
         * throw NullPointerException.
         */
        public Integer getCurrentMonthViews() {
            return this.currentMonth;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AdViews)) return false;

            AdViews adViews = (AdViews)o;

            return !(currentMonth != null ?
                    !currentMonth.equals(adViews.currentMonth) :
                    adViews.currentMonth != null);
        }

        @Override
        public int hashCode() {
            return currentMonth != null ? currentMonth.hashCode() : 0;
        }
        //endregion
    }

    public static class Leads {

        private Integer currentMonth;

        /**
         * Returns this object's currentMonth count, possibly null, under the same getter name that
         * AdViews and ShopVisits use.
         */
        public Integer getCurrentMonthViews() {
            return this.currentMonth;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof Leads)) { return false; }

            Leads leads = (Leads)o;

            return !(currentMonth != null ?
                    !currentMonth.equals(leads.currentMonth) :
                    leads.currentMonth != null);

        }

        @Override
        public int hashCode() {
            return currentMonth != null ? currentMonth.hashCode() : 0;
        }
        //endregion
    }

    public static class ShopVisits {

        private Integer currentMonth;

        /**
         * Same shape as AdViews and Leads, but the three classes are unrelated types, so an
         * AdViews never equals a ShopVisits even when both hold the same count.
         */
        public Integer getCurrentMonthViews() {
            return this.currentMonth;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof ShopVisits)) { return false; }

            ShopVisits that = (ShopVisits)o;

            return !(currentMonth != null ?
                    !currentMonth.equals(that.currentMonth) :
                    that.currentMonth != null);

        }

        @Override
        public int hashCode() {
            return currentMonth != null ? currentMonth.hashCode() : 0;
        }
        //endregion
    }
}
