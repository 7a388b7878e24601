/*
 * Response listing memberships, each with a name and a list of levels. A level tells whether it is
 * free and may carry a limit with a text label.
 */
package se.bratato.api.models.response;

import java.util.List;

public class GetMemberships {

    private List<Membership> memberships;

    public List<Membership> getMemberships() {
        return memberships;
    }

    public static class Membership {

        private String name;
        private List<Level> levels;

        public String getName() {
            return name;
        }

        public List<Level> getLevels() {
            return levels;
        }

        public static class Level {

            private boolean free;
            private Limit limit;

            public boolean isFree() {
                return free;
            }

            public Limit getLimit() {
                return limit;
            }

            /**
             * A level without a limit holds null here, so test this before reading the limit's
             * label.
             */
            public boolean hasLimit() {
                return limit != null;
            }

            public static class Limit {

                private String label;

                public String getLabel() {
                    return label;
                }
            }
        }
    }
}
