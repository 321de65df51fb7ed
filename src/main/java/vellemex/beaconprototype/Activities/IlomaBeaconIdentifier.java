package vellemex.beaconprototype.Activities;

import android.bluetooth.le.ScanRecord;

/**
 * Builds a lowercase ID from a beacon advertisement: the UUID minus its first 8 hex characters,
 * then major, then minor, for 32 hex characters in total.
 */
public class IlomaBeaconIdentifier {

    private static final boolean LOGS_ENABLED = false;
    private static final String TAG = "BeaconUtil";

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String generate(ScanRecord scanRecord) {
        return generate(scanRecord.getBytes());
    }

    public static String generate(byte[] scanRecord) {
        // Look for the 0x02 0x15 beacon prefix; the UUID follows it

        if (scanRecord == null) {
            return null;
        }

        boolean patternFound = false;

        // The prefix is searched with startByte 2 to 5, i.e. at byte offsets 4 to 8. The loop also
        // stops while startByte + 3 is still inside the array.
        int startByte = 2;
        while (startByte <= 5 && startByte + 3 < scanRecord.length) {
            // Check for the 0x02 0x15 beacon prefix
            if ((scanRecord[startByte + 2] & 0xff) == 0x02
                    && (scanRecord[startByte + 3] & 0xff) == 0x15) {
                patternFound = true;
                break;
            }
            startByte++;
        }

        // UUID, major and minor together occupy startByte+4 up to startByte+23. For example,
        // startByte 5 needs a length of at least 29. Otherwise the method returns null.
        if (patternFound && scanRecord.length >= startByte + 24) {
            // Extract the 16-byte UUID at startByte + 4
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
            String hexString = bytesToHex(uuidBytes);

            // Convert to readable UUID format (8-4-4-4-12)
            parseReadableUuid(hexString);
            String uuidHex = hexString.substring(0, 32); // whole UUID as hex

            // Major: 2 bytes
            byte[] majorBytes = new byte[2];
            System.arraycopy(scanRecord, startByte + 20, majorBytes, 0, 2);
            String majorHex = parseHexMajor(bytesToHex(majorBytes));

            // Minor: 2 bytes
            byte[] minorBytes = new byte[2];
            System.arraycopy(scanRecord, startByte + 22, minorBytes, 0, 2);
            String minorHex = parseHexMinor(bytesToHex(minorBytes));

            // Beacon id: UUID without its first 8 hex chars, then major and minor
            String beaconId = uuidHex.substring(8) + majorHex + minorHex;

            // Lowercased, so it differs from the uppercase output of bytesToHex.
            return beaconId.toLowerCase();
        }

        return null;
    }


    private static String parseReadableUuid(String hexString) {
        return hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-"
                + hexString.substring(12, 16) + "-" + hexString.substring(16, 20) + "-"
                + hexString.substring(20, 32);
    }

    private static String parseHexMajor(String hexString) {
        return hexString.substring(0, 4); // get first 4 chars from bytes
    }

    private static String parseHexMinor(String hexString) {
        return hexString.substring(0, 4); // get first 4 chars from bytes
    }

    /**
     * Two uppercase characters per byte, high nibble first, e.g. 0x0F becomes "0F".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns a negative byte into the range 0 to 255, so v >>> 4 always indexes 0
            // to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
