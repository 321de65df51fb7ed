package vellemex.beaconprototype.beaconService;

/**
 * One row of the Logs table: an uncaught exception's message and when it happened.
 */
public class MyCrashlogModel {
    private int id;
    private String message;
    private String crashTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }
}
