/*
 * Pairs string keys for stored settings with integer default values, and adds one boolean switch.
 */
package vellemex.beaconprototype.utils;

public class GlobalConstants {

    public static final int BEACON_UPLOAD_DEFAULT = 60;

    public static final String BEACON_UPLOAD_INTERVAL = "beaconUploadInterval";//数据上传间隔

    public static final int BEACON_DEFAULT = 60;

    public static final String BEACON_INTERVAL = "beaconInterval";

    public static final String SECONDS = "seconds";//间隔时间

    public static final int SECONDS_DEFAULT = 10;

    public static final String METERS = "meters";//间隔距离

    public static final int METERS_DEFAULT = 500;

    /**
     * Key under which TelephonyManagerHelper reads a cached device id from its settings before
     * asking the phone.
     */
    public static final String IMEI = "IMEI";

    //速度阈值
    public static final String SPEED_THRESHOLD = "speed_threshold";
    /**
     * Default counterpart of SPEED_THRESHOLD; no unit is fixed here.
     */
    public static final int SPEED_THRESHOLD_DEFAULT = 15;

    public static final boolean WORKLOG_AVAILABLE = false;//工作日志功能是否可用
}
