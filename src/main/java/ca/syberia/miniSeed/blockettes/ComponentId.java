package ca.syberia.miniSeed.blockettes;

/**
 * Identifies the component that a miniSEED record comes from: its network, station, location and
 * channel codes, without padding.
 *
 */
public class ComponentId {
    private String m_network;

    private String m_station;

    private String m_location;

    private String m_channel;

    /**
     * Constructor
     *
     * @param network
     *            network code.
     * @param station
     *            station code.
     * @param location
     *            location code.
     * @param channel
     *            channel code.
     */
    public ComponentId(String network, String station, String location, String channel) {
        m_network = network.trim();
        m_station = station.trim();
        m_location = location.trim();
        m_channel = channel.trim();
    }

    /**
     * Gets the network code.
     *
     * @return network code.
     */
    public String getNetwork() {
        return m_network;
    }

    /**
     * Gets the station code.
     *
     * @return station code.
     */
    public String getStation() {
        return m_station;
    }

    /**
     * Gets the location code.
     *
     * @return location code.
     */
    public String getLocation() {
        return m_location;
    }

    /**
     * Gets the channel code.
     *
     * @return channel code.
     */
    public String getChannel() {
        return m_channel;
    }

    /**
     * Returns the codes as NETWORK.STATION.LOCATION.CHANNEL.
     *
     * @return the codes joined by dots.
     */
    public String toString() {
        return m_network + "." + m_station + "." + m_location + "." + m_channel;
    }
}
