/*
 * Shows how close one BLE device is, matched by the address passed in the launching intent, using
 * a coloured bar, a text label, and a repeating beep with vibration. onResume starts a legacy LE
 * scan whose callback records the latest RSSI, remembers the matching device and starts a
 * SoundMaker thread once. onPause stops the scan, interrupts that thread and closes any GATT link.
 * SoundMaker posts a UI refresh each cycle and then sleeps for waitForMilliSeconds, which
 * defineRssiValue shortens as the signal gets stronger, so the beep rate follows the distance.
 */
package vellemex.beaconprototype.Activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

import vellemex.beaconprototype.R;

public class LocateActivity extends AppCompatActivity {
    private ScheduledExecutorService executorService;
    private Timer t;

    private AudioManager audioManager;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    /**
     * Three SoundPool ids, all loaded from the same beep resource; SoundMaker rotates through them
     * on successive beeps.
     */
    private int[] sounds = new int[3];
    private SoundPool pool;
    private Thread soundMaker;
    private String deviceId;
    private String deviceName;
    private ProgressBar distanceBar;
    private TextView rssiValueTV;
    private FloatingActionButton toggleVibration;
    /**
     * When true, SoundMaker skips both the beep and the vibration but still refreshes the bar.
     */
    private boolean muted;

    /**
     * Index into sounds that is advanced before each play, so the first beep uses index 1.
     */
    private int currentSound = 0;
    /**
     * Latest RSSI in dBm, written off the UI thread by both the scan callback and the GATT RSSI
     * callback, and read on every SoundMaker cycle.
     */
    private int currentRssi;
    /**
     * Pause between beeps, which starts at 1000 ms; only defineRssiValue changes it, to a value
     * between 500 and 1500.
     */
    private int waitForMilliSeconds = 1000;

    /**
     * First scanned device whose address matched; while it is null, toggleConnectionState does
     * nothing.
     */
    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private BluetoothAdapter blAdapter;

    /**
     * Set from the GATT callback and cleared when onPause closes the link; it decides whether the
     * menu toggle connects or disconnects.
     */
    private boolean connected;
    private MenuItem connectionState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // The scan callback compares this value against the device address with colons removed,
        // ignoring case, so it must arrive in that form, e.g. "AABBCCDDEEFF".
        this.deviceId = i.getStringExtra("device_id");
        this.deviceName = i.getStringExtra("device_name");
        getSupportActionBar().setTitle(deviceName);
        rssiValueTV = findViewById(R.id.rssi_value);
        distanceBar = findViewById(R.id.distance_bar);
        distanceBar.setScaleY(4f);
        toggleVibration = findViewById(R.id.toggle_vibration);
        toggleVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the value before it flips, so it shows the new state:
                // leaving mute shows the sound-on icon.
                if (muted)
                    toggleVibration.setImageDrawable(getDrawable(android.R.drawable.ic_lock_silent_mode_off));
                else
                    toggleVibration.setImageDrawable(getDrawable(android.R.drawable.ic_lock_silent_mode));
                muted = !muted;
            }
        });
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mediaPlayer = MediaPlayer.create(this, R.raw.beep);
        // Allows up to three streams at once on the music stream, so overlapping beeps at the 500
        // ms rate can still play.
        pool = new SoundPool(3, AudioManager.STREAM_MUSIC, 1);
        sounds[0] = pool.load(this, R.raw.beep, 1);
        sounds[1] = pool.load(this, R.raw.beep, 1);
        sounds[2] = pool.load(this, R.raw.beep, 1);
    }

    @Override
    protected void onResume() {
        BluetoothManager blManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        blAdapter = blManager.getAdapter();
        // With Bluetooth off or absent, only a toast appears; nothing scans until the next
        // onResume.
        if (blAdapter == null || !blAdapter.isEnabled())
            Toast.makeText(this, getString(R.string.locate_activity_toast_bluetooth_not_activated), Toast.LENGTH_SHORT).show();
        else {
            // Every advertisement from the target device updates currentRssi through
            // myLescanCallback.
            blAdapter.startLeScan(myLescanCallback);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stopping the scan first keeps new callbacks from arriving. Interrupting SoundMaker then
        // ends its sleep loop, and the GATT link is closed last; any exception from those calls is
        // only printed.
        if (blAdapter != null)
            blAdapter.stopLeScan(myLescanCallback);
        // The field is cleared so that the next match after onResume starts a new SoundMaker.
        if (soundMaker != null) {
            soundMaker.interrupt();
            soundMaker = null;
        }
        if (this.gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A closed link reports no disconnect, so the toggle connects again after onResume.
            connected = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        pool.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.locate_menu, menu);
        // Kept so the GATT callback can swap its icon; it stays null until the menu has been
        // created.
        connectionState = menu.findItem(R.id.connection_state);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.connection_state)
            toggleConnectionState();
        return super.onOptionsItemSelected(item);
    }

    public void toggleConnectionState() {
        if (!connected) {
            if (bluetoothDevice != null) {
                // autoConnect is false, so this is a direct attempt; the outcome arrives in
                // myBluetoothGattCallback, which sets connected. An earlier client is closed first.
                if (gatt != null)
                    gatt.close();
                gatt = bluetoothDevice.connectGatt(this, false, myBluetoothGattCallback);
            }
        } else {
            gatt.disconnect();
        }
    }

    private final BluetoothAdapter.LeScanCallback myLescanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Turns "AA:BB:CC:DD:EE:FF" into "AABBCCDDEEFF" for the comparison below.
            String id = device.getAddress().replaceAll(":", "");
            Log.e("BluetoothAdapter", "id : " + id);
            Log.e("BluetoothAdapter", "getdeviceId : " + deviceId);
            if (!TextUtils.isEmpty(id) && id.equalsIgnoreCase(deviceId)) {
                currentRssi = rssi;
                // Only the first match is kept; later matches refresh the RSSI only.
                if (bluetoothDevice == null)
                    bluetoothDevice = device;
                // The thread is started once, on the first match.
                if (soundMaker == null) {
                    soundMaker = new SoundMaker();
                    soundMaker.start();
                }
            }
        }
    };

    public void updateDistanceBar(final int rssi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rssiValueTV.setText(defineRssiValue(rssi) + " " + rssi);
                // Maps RSSI to progress: -25 gives 75, -60 gives 40 and -100 gives 0.
                distanceBar.setProgress(75 - (Math.abs(rssi) - 25));
            }
        });
    }

    public String defineRssiValue(int rssi) {
        String definedValue;
        // Runs on the UI thread because it tints the bar. For example, -70 falls in the near band
        // and sets a 1200 ms beep interval. Values outside -120..-10 leave both the tint and the
        // interval unchanged.
        if (-120 <= rssi && rssi < -95) {
            definedValue = getString(R.string.locate_activity_defined_value_very_far_away);
            waitForMilliSeconds = 1500;
            distanceBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#880000")));
        } else if (-95 <= rssi && rssi < -79) {
            definedValue = getString(R.string.locate_activity_defined_value_far_away);
            distanceBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#BF7A00")));
            waitForMilliSeconds = 1500;
        } else if (-79 <= rssi && rssi < -65) {
            definedValue = getString(R.string.locate_activity_defined_value_near);
            distanceBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#4FBBBF")));
            waitForMilliSeconds = 1200;
        } else if (-65 <= rssi && rssi < -50) {
            definedValue = getString(R.string.locate_activity_defined_value_close);
            distanceBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#43BF8C")));
            waitForMilliSeconds = 800;
        } else if (-50 <= rssi && rssi < -10) {
            definedValue = getString(R.string.locate_activity_defined_value_very_close);
            distanceBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#3BBF1C")));
            waitForMilliSeconds = 500;
        } else
            definedValue = getString(R.string.locate_activity_defined_value_not_calculable);
        return definedValue;
    }

    private final BluetoothGattCallback myBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, the flag is set and the icon is swapped on the UI thread, then a single
            // RSSI read is requested.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionState.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_connected));
                    }
                });
                gatt.readRemoteRssi();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionState.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_disconnected));
                    }
                });
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Overwrites the scan-derived value, so the next SoundMaker cycle shows the GATT
            // reading.
            currentRssi = rssi;
            updateDistanceBar(currentRssi);
            System.out.println("rssi called");
        }
    };

    /**
     * Background loop that paces the beeps; it stops only when interrupted during its sleep.
     */
    public class SoundMaker extends Thread {
        boolean running = true;

        @Override
        public void run() {
            while (running) {
                // The views, SoundPool and vibrator are used on the UI thread; this thread itself
                // only sleeps.
                LocateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LocateActivity.this.updateDistanceBar(currentRssi);
                        // Cycle through the three loaded sounds
                        currentSound = currentSound >= 2 ? 0 : currentSound + 1;
                        if (!muted) {
                            pool.play(sounds[currentSound], 1f, 1f, 1, 0, 1f);
                            vibrator.vibrate(100);
                        }
                    }
                });
                try {
                    // waitForMilliSeconds is read fresh on every loop, so a change of band takes
                    // effect on the next cycle.
                    Thread.sleep(waitForMilliSeconds);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupt sent from onPause lands here and ends the loop.
                    running = false;
                }
            }
        }
    }
}
