/*
 * Describes an area as a list of polygons and tests whether a longitude/latitude point falls
 * inside any of them. Geography.contains asks each polygon in list order and stops at the first
 * hit; GeoPolygon.contains decides with an even-odd ray test along the point's latitude. Equality
 * and hash codes follow list contents, so polygon and vertex order matter.
 */
package se.bratato.api.models.response;

import java.util.List;

import se.bratato.api.models.Coordinates;

public class Geography {

    private List<GeoPolygon> simplePolygons;

    public List<GeoPolygon> getSimplePolygons() {
        return simplePolygons;
    }

    /**
     * simplePolygons must be non-null or the loop throws NullPointerException; an empty list gives
     * false.
     */
    public boolean contains(float longitude, float latitude) {
        for (GeoPolygon simplePolygon : simplePolygons) {
            if (simplePolygon.contains(longitude, latitude)) {
                return true;
            }
        }
        return false;
    }

    //region Equality and hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Geography)) return false;

        Geography geography = (Geography)o;

        return !(simplePolygons != null ? !simplePolygons.equals(geography.simplePolygons) :
                geography.simplePolygons != null);
    }

    @Override
    public int hashCode() {
        return simplePolygons != null ? simplePolygons.hashCode() : 0;
    }
    //endregion

    public static class GeoPolygon {
        private List<Coordinates> coordinates;

        public List<Coordinates> getCoordinates() {
            return coordinates;
        }

        void setCoordinates(List<Coordinates> coordinates) {
            this.coordinates = coordinates;
        }

        public boolean contains(float longitude, float latitude) {
            // A null coordinates list throws NullPointerException here; the size check rejects
            // lines and single points.
            if (coordinates.size() < 3) {
                throw new RuntimeException("Polygon must have at least 3 coordinates");
            }

            boolean oddNumberOfCrossings = false;
            // j trails i by one and starts at the last index, so the first edge joins the last
            // vertex to the first and the ring closes without a repeated point.
            for (int j = coordinates.size() - 1, i = 0; i < coordinates.size(); j = i++) {
                Coordinates iCoordinate = coordinates.get(i);
                Coordinates jCoordinate = coordinates.get(j);

                // For each edge, test whether the scan line crosses the line segment, and toggle.
                boolean aboveLat1 = iCoordinate.getLatitude() > latitude;
                boolean aboveLat2 = jCoordinate.getLatitude() > latitude;
                // With strict > a vertex exactly on the scan line counts as below, and only edges
                // whose ends lie on opposite sides pass, so the division below never has a zero
                // denominator.
                boolean intersectsScanLine = aboveLat1 != aboveLat2;
                if (intersectsScanLine) {
                    // x is the edge's longitude at the point's latitude. For the square (0,0)
                    // (0,2) (2,2) (2,0) as (lon,lat) and the point (1,1), edge (0,0)-(0,2) gives
                    // x=0, which is not right of 1, and edge (2,2)-(2,0) gives x=2, one crossing,
                    // so the result is true.
                    float x = (jCoordinate.getLongitude() - iCoordinate.getLongitude()) * (latitude
                            - iCoordinate.getLatitude()) / (jCoordinate.getLatitude()
                            - iCoordinate.getLatitude()) + iCoordinate.getLongitude();
                    if (longitude < x) {
                        oddNumberOfCrossings = !oddNumberOfCrossings;
                    }
                }
            }
            return oddNumberOfCrossings;
        }

        //region Equality and hashcode
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GeoPolygon)) return false;

            GeoPolygon that = (GeoPolygon)o;

            return !(coordinates != null ? !coordinates.equals(that.coordinates) : that
                    .coordinates != null);
        }

        @Override
        public int hashCode() {
            return coordinates != null ? coordinates.hashCode() : 0;
        }
        //endregion
    }
}
