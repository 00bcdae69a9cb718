package ca.syberia.toSac;

import ca.syberia.dataConverter.AbstractDataConverterStation;
import ca.syberia.geographic.Position;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains all the information pertaining to the seismic station. All stations
 * can have many channels of data and must be able to output all this into a Sac
 * formated files.
 *
 */
public class ToSacStation extends AbstractDataConverterStation<ToSacChannel> implements Comparable<ToSacStation> {
    private Position m_stationLocation;

    /**
     * Constructor. Sets the station name and station location object.
     *
     * @param component
     *            identifies which station and channel this is from. Used for
     *            station and channel names.
     * @param stationLocation
     *            location for this station.
     * @param timeRange
     *            time range for this station.
     */
    public ToSacStation(ComponentId component, Position stationLocation, TimeRange timeRange) {
        super(component, timeRange);

        setStationLocation(stationLocation);
    }

    /**
     * Creates the correct channel type for this format.
     *
     * @param componentId
     *            for the channel.
     *
     * @return new ToSacChannel
     */
    public ToSacChannel createChannel(ComponentId componentId) {
        // Every channel receives the station's own Position, so all channels of one station share
        // the same latitude and longitude in their headers.
        return new ToSacChannel(componentId, getStationLocation());
    }

    /**
     * Writes out all channels to Sac format. If more than one channel present
     * it will add stuff to the name.
     *
     * @param outputFileName
     *            base of the file to be written.
     * @param isMultiChannel
     *            If not the same channel should alter file naming so as not to
     *            overlap file names.
     *
     * @exception Exception
     *                on any error
     */
    public void writeStation(String outputFileName, boolean isMultiChannel) throws Exception {
        // The isMultiChannel flag comes from the caller and counts channels across all stations.
        // It is not this station's own isMultiChannel.
        for (ToSacChannel channel : getChannelsSorted()) {
            channel.writeChannel(outputFileName, isMultiChannel);
        }
    }

    /**
     * Gets the channels and sorts them, returning as a List.
     *
     * @return sorted List of channels for this station.
     */
    protected List<ToSacChannel> getChannelsSorted() {
        List<ToSacChannel> channels = new ArrayList<ToSacChannel>(getChannels().values());
        Collections.sort(channels);

        return channels;
    }

    /**
     * Compares the 2 objects.
     *
     * @param compareFirst
     *            first ToSacStation
     * @param compareSecond
     *            second ToSacStation
     *
     * @return negative if first is earlier than second, zero if they are equal,
     *         else positive.
     */
    public int compare(Object compareFirst, Object compareSecond) {
        // Uses the same key as compareTo. Arguments that are not ToSacStation instances throw
        // ClassCastException.
        ToSacStation station1 = (ToSacStation) compareFirst;
        ToSacStation station2 = (ToSacStation) compareSecond;

        String compare1 = station1.getNetworkName() + station1.getStationName();
        String compare2 = station2.getNetworkName() + station2.getStationName();

        return compare1.compareTo(compare2);
    }

    /**
     * Compares a ToSacStation to this ToSacStation by unique id.
     *
     * @param compareMe
     *            other ToSacStation used in comparison
     *
     * @return negative if earlier, zero is equal, positive if later.
     */
    public int compareTo(ToSacStation compareMe) {
        // Names are joined with no separator, so network "AB" with station "CD" equals network "A"
        // with station "BCD". Collections.sort is stable, so such ties keep their map order.
        String station1Comparator = getNetworkName() + getStationName();
        String station2Comparator = compareMe.getNetworkName() + compareMe.getStationName();

        return station1Comparator.compareTo(station2Comparator);
    }

    /**
     * Gets the station location for this station.
     *
     * @return this station's location
     */
    protected Position getStationLocation() {
        return m_stationLocation;
    }

    /**
     * Sets the station location for this station.
     *
     * @param stationLocation
     *            correct location for this station
     */
    private void setStationLocation(Position stationLocation) {
        m_stationLocation = stationLocation;
    }

    /**
     * Returns true is there is more than one channel in this station.
     *
     * @return true if there is more than one channel.
     */
    public boolean isMultiChannel() {
        // Counts only this station's channels, which can differ from the file-wide count that
        // writeStation receives.
        return getChannels().size() > 1;
    }
}
