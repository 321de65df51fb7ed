package vellemex.beaconprototype.Classes;

/**
 * A beacon the web service accepts: its colon-free id with the server's name and description.
 */
public class AcceptedBeacon {
    private final String id;
    private final String description;
    private final String name;

    public AcceptedBeacon(String id, String description, String name) {
        this.id = id;
        this.description = description;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
