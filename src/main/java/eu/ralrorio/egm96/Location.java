package eu.ralrorio.egm96;

/**
 * A point on the WGS84 ellipsoid, in degrees.
 */
public class Location {

    final double latitude;
    final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
