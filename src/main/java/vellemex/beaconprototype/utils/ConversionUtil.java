/*
 * Static speed conversions between km/h and m/s by the factor 3.6, e.g. 36 km/h gives 10 m/s.
 */
package vellemex.beaconprototype.utils;

public class ConversionUtil {

    private ConversionUtil() {
    }

    public static float kmhToMs(int val) {
        return (float) (val / 3.6);
    }

    public static float msToKmh(int val) {
        return (float) (val * 3.6);
    }
}
