/*
 * Holds two int codes, one for each beacon state.
 */
package vellemex.beaconprototype.Classes;

public class BeaconStatus {
    public static final int BEACON_FOUND = 63529;
    public static final int BEACON_LOST = 63530;
}
