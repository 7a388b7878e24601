/*
 * Holds a list of account subscriptions, each with start and expiry strings, a level, a membership
 * and a status. Status maps each constant to a lowercase string. A subscription's equals and
 * hashCode cover membership, start, expiry and level but not status, so setStatus never changes
 * either result.
 */
package se.bratato.api.models.response;

import java.util.List;

public class GetAccountSubscriptions {

    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof GetAccountSubscriptions)) { return false; }

        GetAccountSubscriptions that = (GetAccountSubscriptions)o;

        // Two lists holding the same subscriptions in a different order are not equal, since
        // List.equals compares position by position.
        return subscriptions != null ?
                subscriptions.equals(that.subscriptions) :
                that.subscriptions == null;

    }

    @Override
    public int hashCode() {
        return subscriptions != null ? subscriptions.hashCode() : 0;
    }

    public static class Subscription {

        public enum Status {

            /**
             * Each constant stores its lowercase string, returned by getStatus; for example,
             * EXPIRING_SOON gives "expiring_soon".
             */
            ACTIVE("active"), EXPIRING_SOON("expiring_soon"), EXPIRED("expired"), STARTING_SOON(
                    "starting_soon");

            String status;

            Status(String status) {
                this.status = status;
            }

            public String getStatus() {
                return this.status;
            }
        }

        private String startsAt;
        private String expiresAt;
        private Membership membership;
        private String level;
        private Status status;

        public String getStartsAt() {
            return startsAt;
        }

        /**
         * Returns expiresAt exactly as stored, as an unparsed string.
         */
        public String getExpireAt() {
            return expiresAt;
        }

        public Membership getMembership() {
            return membership;
        }

        public String getLevel() {
            return level;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * This is the only setter in the class; because status is left out of equals and hashCode,
         * updating it on an instance held in a HashSet or used as a map key does not change its
         * bucket.
         */
        public void setStatus(Status status) {
            this.status = status;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof Subscription)) { return false; }

            Subscription that = (Subscription)o;

            // Fields are checked membership first, then start, expiry and level, and the first
            // mismatch returns false.
            if (membership != null ?
                    !membership.equals(that.membership) :
                    that.membership != null) { return false; }
            if (startsAt != null ?
                    !startsAt.equals(that.startsAt) :
                    that.startsAt != null) { return false; }
            if (expiresAt != null ?
                    !expiresAt.equals(that.expiresAt) :
                    that.expiresAt != null) { return false; }
            return !(level != null ? !level.equals(that.level) : that.level != null);

        }

        @Override
        public int hashCode() {
            int result = membership != null ? membership.hashCode() : 0;
            result = 31 * result + (startsAt != null ? startsAt.hashCode() : 0);
            result = 31 * result + (expiresAt != null ? expiresAt.hashCode() : 0);
            result = 31 * result + (level != null ? level.hashCode() : 0);
            return result;
        }
        //endregion

        public static class Membership {

            private String key;
            private String name;

            public String getName() {
                return name;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) { return true; }
                if (!(o instanceof Membership)) { return false; }

                Membership that = (Membership)o;

                // Both key and name must match, even though only name has a getter; two
                // memberships with the same name but different keys are not equal.
                return !(key != null ?
                        !key.equals(that.key) :
                        that.key != null) && !(name != null ?
                        !name.equals(that.name) :
                        that.name != null);

            }

            @Override
            public int hashCode() {
                int result = key != null ? key.hashCode() : 0;
                result = 31 * result + (name != null ? name.hashCode() : 0);
                return result;
            }
        }
    }
}
