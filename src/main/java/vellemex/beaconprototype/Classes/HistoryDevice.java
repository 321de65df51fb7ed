package vellemex.beaconprototype.Classes;

/**
 * A row of the history table: a device's name and id with the time it was last seen, in seconds.
 */
public class HistoryDevice {
    private String name;
    private String id;
    private long timestamp;

    public HistoryDevice() {
    }

    public HistoryDevice(String name, String id, long timestamp) {
        this.name = name;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
