package ca.syberia.geographic;

/**
 * Position on the earth.
 *
 */
public class Position {
    private double m_latitude;

    private double m_longitude;

    private double m_elevation;

    /**
     * Constructor
     *
     * @param latitude
     *            in degrees.
     * @param longitude
     *            in degrees.
     * @param elevation
     *            in metres.
     */
    public Position(double latitude, double longitude, double elevation) {
        m_latitude = latitude;
        m_longitude = longitude;
        m_elevation = elevation;
    }

    /**
     * Gets the latitude.
     *
     * @return latitude in degrees.
     */
    public double getLatitudeDegrees() {
        return m_latitude;
    }

    /**
     * Gets the longitude.
     *
     * @return longitude in degrees.
     */
    public double getLongitudeDegrees() {
        return m_longitude;
    }
}
