/*
 * Lists every history entry returned by MySQLiteHelper.getAllHistoryDevices, each row showing a
 * name, an id and a formatted time. The list is read once in onCreate and kept by HistoryAdapter,
 * so entries added later appear only when the activity is created again.
 */
package vellemex.beaconprototype.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import vellemex.beaconprototype.Classes.HistoryDevice;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.R;

public class History extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MySQLiteHelper dbHelper = new MySQLiteHelper(this);
        ListView historyDeviceList = findViewById(R.id.history_device_list);
        HistoryAdapter adapter = new HistoryAdapter(dbHelper.getAllHistoryDevices());
        historyDeviceList.setAdapter(adapter);

    }

    /**
     * Treats time as seconds since the epoch and multiplies it by 1000 because Date expects
     * milliseconds; e.g. 90 becomes 90000 ms, one and a half minutes past the epoch, formatted in
     * the device's default time zone, while Locale.GERMANY sets the language of the weekday name
     * from E.
     */
    private String getDate(long time) {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss E dd.MM.yyyy", Locale.GERMANY);
        final Date netDate = new Date(1000 * time);
        System.out.println(time + " " + sdf.format(netDate));
        return sdf.format(netDate);
    }

    private class HistoryAdapter extends BaseAdapter {
        private List<HistoryDevice> historyDevices;
        private LayoutInflater inflater;

        public HistoryAdapter(List<HistoryDevice> historyDevices) {
            this.historyDevices = historyDevices;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return historyDevices.size();
        }

        @Override
        public HistoryDevice getItem(int position) {
            return historyDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id stays tied to an entry only while the list does
            // not change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryDevice hd = historyDevices.get(position);
            View view;
            // A new row stores itself as its own tag, so getTag on a recycled convertView returns
            // that same row view.
            if (convertView == null) {
                view = inflater.inflate(R.layout.history_device_item, null);
                view.setTag(view);
            } else {
                view = (View) convertView.getTag();
            }

            // The child views are looked up on every call, because the tag holds the row itself
            // rather than cached children.
            TextView nameTV = view.findViewById(R.id.device_name);
            TextView addressTV = view.findViewById(R.id.device_id);

            TextView timestampTV = view.findViewById(R.id.time_stamp);

            nameTV.setText(hd.getName());
            addressTV.setText(hd.getId());
            timestampTV.setText(getDate(hd.getTimestamp()));
            Log.i("TIMESTAMP", hd.getTimestamp() + " timestamp");
            return view;
        }
    }
}
