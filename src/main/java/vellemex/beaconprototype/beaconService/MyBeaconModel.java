/*
 * Holds one beacon reading as plain values: identifiers, signal strength, distance, position,
 * accuracy and speed, all kept as text, plus a numeric timestamp. Each field has a matching getter
 * and setter that stores or returns the value with no checks or conversion.
 */
package vellemex.beaconprototype.beaconService;

public class MyBeaconModel {

    /**
     * The fields are package-private, so other classes in beaconService can read and write them
     * without going through the accessors.
     */
    String beaconID;

    String beaconTime;

    String beaconMac;

    String beaconUUID;

    String beaconMajor;

    String beaconMinor;

    /**
     * RSSI and distance are stored as strings. A caller that compares or averages them must parse
     * them first.
     */
    String beaconRSSI;

    String beaconDistance;

    /**
     * Latitude, longitude, accuracy and speed are also text. Their format is whatever the setter
     * received.
     */
    String beaconLat;

    String beaconLong;

    String beaconAccuracy;

    String beaconSpeed;

    /**
     * This is a boxed Long, so it stays null until setBeaconTimeStamp is called. Unboxing it to
     * long before then throws NullPointerException.
     */
    Long beaconTimeStamp;

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    public String getBeaconTime() {
        return beaconTime;
    }

    public void setBeaconTime(String beaconTime) {
        this.beaconTime = beaconTime;
    }

    public String getBeaconMac() {
        return beaconMac;
    }

    public void setBeaconMac(String beaconMac) {
        this.beaconMac = beaconMac;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public String getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(String beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public String getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(String beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public String getBeaconRSSI() {
        return beaconRSSI;
    }

    public void setBeaconRSSI(String beaconRSSI) {
        this.beaconRSSI = beaconRSSI;
    }

    public String getBeaconDistance() {
        return beaconDistance;
    }

    public void setBeaconDistance(String beaconDistance) {
        this.beaconDistance = beaconDistance;
    }

    public String getBeaconLat() {
        return beaconLat;
    }

    public void setBeaconLat(String beaconLat) {
        this.beaconLat = beaconLat;
    }

    public String getBeaconLong() {
        return beaconLong;
    }

    public void setBeaconLong(String beaconLong) {
        this.beaconLong = beaconLong;
    }

    public String getBeaconAccuracy() {
        return beaconAccuracy;
    }

    public void setBeaconAccuracy(String beaconAccuracy) {
        this.beaconAccuracy = beaconAccuracy;
    }

    public String getBeaconSpeed() {
        return beaconSpeed;
    }

    public void setBeaconSpeed(String beaconSpeed) {
        this.beaconSpeed = beaconSpeed;
    }

    public Long getBeaconTimeStamp() {
        return beaconTimeStamp;
    }

    public void setBeaconTimeStamp(Long beaconTimeStamp) {
        this.beaconTimeStamp = beaconTimeStamp;
    }
}
