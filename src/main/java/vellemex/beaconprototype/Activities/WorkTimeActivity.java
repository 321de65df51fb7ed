/*
 * An Android screen where a selected worker records workdays made of work and pause entries, and
 * can view, edit, extend and delete them. On creation it asks for permissions, starts GPS updates
 * and sets up the day list and the two buttons. It then loads cost centers and workers from the
 * backend behind one progress dialog. The workers reply picks the current worker, from the saved
 * id or through a chooser dialog, and then loads that worker's work log. Each button press changes
 * the last day in workTimes, sends it through BeaconWSClient and blocks further input until the
 * reply arrives. The work log reload that follows refreshes the list and sets the logging state
 * from the last day.
 */
package vellemex.beaconprototype.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Classes.BeaconWSClient;
import vellemex.beaconprototype.Classes.CostCenter;
import vellemex.beaconprototype.Classes.WorkTime;
import vellemex.beaconprototype.Classes.Worker;
import vellemex.beaconprototype.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the current worker's log in workTimes, which WorkTimeAdapter renders, and keeps the button
 * state in loggingState, which only ApplyLoggingState writes.
 */
public class WorkTimeActivity extends AppCompatActivity {


    private Menu menu;
    ActionBar actionBar;
    ImageButton stopButton;
    ImageButton playPauseButton;
    RecyclerView workTimeView;
    /**
     * Latest GPS fix from WorkTimeLocationListener. It stays null until the first fix arrives, and
     * every place that records a location then stores 0.0, 0.0 instead.
     */
    Location currentLocation;
    LocationManager locationManager;
    /**
     * One WorkTime per workday, each with an inner list of WORK and PAUSE entries, and the last
     * element is treated as the current day. getWorkLogAsync replaces the whole list object, so
     * any reference kept across a reload still points at the old list.
     */
    ArrayList<WorkTime> workTimes = new ArrayList<>();
    /**
     * The X in the pattern writes the zone as an ISO 8601 offset, and Z for UTC. The UK locale
     * keeps the digits and separators fixed whatever the device language is.
     */
    public static SimpleDateFormat isoFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssX", Locale.UK);
    /**
     * Replaced in onCreate by the "debug_mode" preference, which defaults to false, so this
     * initial true only holds before onCreate runs. It decides whether success toasts, seconds and
     * day ids are shown.
     */
    boolean debug = true;
    /**
     * Day headers show an abbreviated weekday followed by the two-digit day and month separated by
     * a dot. The weekday name follows the default locale.
     */
    SimpleDateFormat workDayFormat = new SimpleDateFormat("E dd.MM");
    /**
     * A 24-hour clock for entry times. onCreate swaps in HH:mm:ss when debug mode is on.
     */
    SimpleDateFormat workElementFormat = new SimpleDateFormat("HH:mm");
    /**
     * Index 0 is the default cost center: onCreate adds it, and getCostCentersAsync puts it first
     * in every list it builds. The edit dialog relies on this and treats spinner position 0 as "no
     * cost center chosen".
     */
    ArrayList<CostCenter> costCenters = new ArrayList<>();
    /**
     * Its order matches the names shown in the chooser spinner, so the chosen spinner position is
     * used directly as an index into this list.
     */
    ArrayList<Worker> workers = new ArrayList<>();
    /**
     * Set by checkIfWorkerSelected from the saved id, or by the chooser dialog. createWorkTime and
     * updateCurrentWorkTime send nothing while it is null.
     */
    Worker currentWorker;
    ProgressDialog progress;
    /**
     * Set true when onCreate shows the dialog and false when the user presses the dialog's cancel
     * button.
     */
    boolean showingProgress = false; //true, if progress dialog is shown
    /*
     * these booleans are there so we don't hide progressdialog too early
     */
    boolean workersLoaded = false;
    /**
     * workLogLoaded is reset to false by every getWorkLogAsync call. It becomes true again when
     * that reply is pre-processed, or when the worker chooser is cancelled, because no log load
     * follows a cancel.
     */
    boolean costCentersLoaded = false;
    boolean workLogLoaded = false;
    /**
     * The three values stored in loggingState. Its default of 0 means a fresh activity counts as
     * not working.
     */
    public static final int WORKING_STATE_NOT_WORKING = 0;
    public static final int WORKING_STATE_WORKING = 1;
    public static final int WORKING_STATE_PAUSING = 2;
    int loggingState;
    /**
     * Set by createWorkTime, endWorkTime, startPause and endPause before their request goes out.
     * It is cleared after a work log reload succeeds, after an update succeeds, and by
     * requestFailed. Until then, further presses of the FABs are ignored.
     */
    boolean inputTriggered = false; //disables user input while a request is running

    //onClick Listener for FABs
    public View.OnClickListener startStopOnClick = new View.OnClickListener() {
        // One button walks through not working, then working, then pausing, then working again.
        // The new state is shown at once, without waiting for the reply, and the work log reload
        // after the reply sets the state the server reports.
        @Override
        public void onClick(View view) {
            if (loggingState == WORKING_STATE_NOT_WORKING) { //pressed start
                // Without a new day, e.g. with no worker selected, the screen stays as it is.
                if (!createWorkTime()) return;

                ApplyLoggingState(WORKING_STATE_WORKING);
                // New days are appended, so the new day sits at the last adapter position.
                workTimeView.scrollToPosition(workTimes.size() -1);
            }
            else if (loggingState == WORKING_STATE_WORKING) { //pressed pause
                startPause();

                ApplyLoggingState(WORKING_STATE_PAUSING);
            }
            else if (loggingState == WORKING_STATE_PAUSING) { //pressed go back to working
                endPause();
                ApplyLoggingState(WORKING_STATE_WORKING);
            }
        }
    };

    /**
     * Closes the running entry and the day, and shows the not-working buttons at once.
     */
    public View.OnClickListener stopOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            endWorkTime();

            ApplyLoggingState(WORKING_STATE_NOT_WORKING);
        }
    };

    WorkTimeClickedListener workTimeClickedListener = new WorkTimeClickedListener();
    WorkTimeLocationListener locationListener;

    @Override
    protected void onDestroy() {
        // Stops GPS callbacks, so the location manager stops writing to this destroyed activity
        // through the listener.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_time);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Arbeitszeit");
        // The same preferences file name is used by logout, checkIfWorkerSelected and
        // requireSelectWorker. A different spelling in any of them would read or write a separate
        // store.
        SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
        debug = userPrefs.getBoolean("debug_mode", false);
        // Debug mode shows seconds here and in convertMillisToHMmSs.
        if(debug) workElementFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);



        /*
         * request permissions and location updates
         */
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Both permission requests use request code 1340. Android takes one request at a time, so
        // with both missing they are asked for together.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] LOCATION_PERMS = permissionCheck2 != PackageManager.PERMISSION_GRANTED
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // requestPermissions exists only from API 23. On older versions permissions are
            // granted at install time, so no request is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(LOCATION_PERMS, 1340);
            }
        }
        else if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            String[] LOCATION_PERMS = {
                    Manifest.permission.READ_PHONE_STATE,
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(LOCATION_PERMS, 1340);
            }
        }
        locationListener = new WorkTimeLocationListener();
        // GPS updates arrive at most every 5000 ms and only after a move of at least 10 m. The
        // latest fix is kept in currentLocation. Without the location permission none arrive.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);

        /*
         * END LOCATION
         */

        stopButton = findViewById(R.id.stop_button);
        playPauseButton = findViewById(R.id.play_pause_button);
        workTimeView = findViewById(R.id.work_time_container);

        // The layout manager is configured before the adapter is attached, and the adapter reads
        // workTimes on every bind.
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // With reverse layout, adapter position 0 is drawn at the bottom, so later days, which are
        // appended to workTimes, appear above earlier ones.
        lm.setReverseLayout(true);
        lm.setStackFromEnd(true);
        workTimeView.setLayoutManager(lm);
        RecyclerView.Adapter<WorkTimeActivity.WorkTimeAdapter.MyViewHolder> adapter = new WorkTimeAdapter();
        workTimeView.setAdapter(adapter);

        stopButton.setOnClickListener(stopOnClick);
        playPauseButton.setOnClickListener(startStopOnClick);

        // workTimes is still empty here, so the screen starts in the not-working state until a
        // work log reload sets the real one.
        if (workTimes.isEmpty()){
            ApplyLoggingState(WORKING_STATE_NOT_WORKING);
        }
        costCenters.add(CostCenter.getDefaultCostCenter()); //as a placeholder until actual costcenters are loaded
        // Three loads share one progress dialog. Cost centers and workers start here, and the work
        // log load starts from the workers reply through checkIfWorkerSelected. The dialog closes
        // only once tryHideDialog sees all three flags set.
        getCostCentersAsync();
        getWorkersAsync();
        initProgressDialog();
        progress.show();
        showingProgress = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the device list menu. It hides the items that do not apply to this screen and
        // renames the work_time and history items.
        getMenuInflater().inflate(R.menu.device_list_menu, menu);
        this.menu = menu;

        menu.findItem(R.id.has_location).setVisible(false);
        menu.findItem(R.id.device_counter).setVisible(false);
        menu.findItem(R.id.add_device).setVisible(false);
        menu.findItem(R.id.work_time).setTitle(getString(R.string.work_time_activity_dialog_work_time_title));
        menu.findItem(R.id.history).setTitle(getString(R.string.work_time_activity_dialog_work_time_history));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history item opens the worker chooser. Unknown ids return false, so the framework
        // can handle them, for example the home button.
        switch(item.getItemId()){
            case R.id.config:
                Intent configIntent = new Intent(WorkTimeActivity.this, SettingsActivity.class);
                startActivity(configIntent);
                break;
            case R.id.work_time:
                Intent workTIntent = new Intent(WorkTimeActivity.this, DeviceListActivity.class);
                startActivity(workTIntent);
                break;
            case R.id.add_device:
                Intent intent = new Intent(WorkTimeActivity.this, ScanBeaconActivity.class);
                startActivity(intent);
                break;
            case R.id.history:
                requireSelectWorker();
                break;
            case R.id.logout:
                logout();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Sets the title and buttons for a state. The title is the worker's name, or a generic title
     * when no worker is set, followed by the job or pause label in brackets. In the pausing state
     * the play icon returns, so the next press resumes work. Any other value only updates
     * loggingState and leaves the views unchanged.
     */
    public void ApplyLoggingState(int newState){
        String title;
        if (currentWorker != null) {
            title = currentWorker.name;
        } else {
            title =  getString(R.string.work_time_activity_login_state_title);
        }
        loggingState = newState;
        switch (newState) {
            case WORKING_STATE_NOT_WORKING:
                stopButton.setVisibility(View.GONE);
                actionBar.setTitle(title);
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            case WORKING_STATE_WORKING:
                stopButton.setVisibility(View.VISIBLE);
                actionBar.setTitle(title + " (" + getString(R.string.work_time_activity_login_state_job) + ")");
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            case WORKING_STATE_PAUSING:
                stopButton.setVisibility(View.VISIBLE);
                actionBar.setTitle(title + " (" + getString(R.string.work_time_activity_login_state_pause) + ")");
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void initProgressDialog(){
        // One dialog instance is reused: tryHideDialog hides it and getWorkLogAsync shows it
        // again.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.work_time_activity_progress_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,  getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes only the dialog. The load flags and the running requests are
                // not touched, and a later getWorkLogAsync shows the dialog again.
                showingProgress = false;
                dialog.dismiss();
            }
        });

    }

    /**
     * Each of the three load callbacks calls this method, so whichever load finishes last closes
     * the dialog. hide() keeps the dialog, so it can be shown again.
     */
    public void tryHideDialog(){
        if (costCentersLoaded && workersLoaded && workLogLoaded){
            progress.hide();
        }
    }

    /**
     * The FABs are enabled again, with the colorPrimary tint, by EnableFabButtons.
     */
    void DisableFabButtons(){
        // setClickable(false) stops taps from reaching the click listeners, and the disabled tint
        // shows this to the user.
        playPauseButton.setClickable(false);
        stopButton.setClickable(false);
        playPauseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFabDisabled)));
        stopButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFabDisabled)));
    }

    /**
     * Called after a work log reload succeeds and after a request failed.
     */
    void EnableFabButtons(){
        playPauseButton.setClickable(true);
        playPauseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        stopButton.setClickable(true);
        stopButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
    }

    /**
     * Creates a new Worktime with current workday at the end of workTimes-List
     * @return false when no day was created: a request is pending or no worker is selected
     */
    public boolean createWorkTime(){
        // The token may be null when none is stored. It is passed to the client as it is.
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        final String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        // Returning before any change lets startStopOnClick see false and keep the current state.
        if (inputTriggered){
            return false;
        }
        if (currentWorker == null || currentWorker.id == null) return false; //you need to select a worker
        // The lock is taken before the local list changes, so a second tap cannot add another day
        // while this one is being sent.
        inputTriggered = true;
        DisableFabButtons();

        // The next line reads inner.get(0), so it relies on the WORKDAY constructor having created
        // a first inner entry, and the start location is stored on that entry.
        workTimes.add(new WorkTime(WorkTime.WorkTimeType.WORKDAY, currentWorker.id));
        final WorkTime currentWorkTime = workTimes.get(workTimes.size()-1);
        if (currentLocation != null) currentWorkTime.inner.get(0).location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        else currentWorkTime.inner.get(0).location = new WorkTime.Location(0.0d, 0.0d);

        // The day is turned into JSON once. The same object is sent and logged in onStart.
        final JSONObject workLogJson = WorkTime.WorkDayToJson(this, currentWorkTime);
        BeaconWSClient client = new BeaconWSClient(this);
        client.addWorkLog(this, workLogJson, entraAccessToken, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                Log.e("Starting request", workLogJson.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (debug) Toast.makeText(WorkTimeActivity.this, getString(R.string.work_time_activity_toast_worklog_successfully_created), Toast.LENGTH_SHORT).show();
                        // A successful create is followed by a reload, which assigns the server's
                        // id to the day, clears inputTriggered and turns the buttons back on.
                        getWorkLogAsync(currentWorker.id);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Forwards to the String overload, so both failure paths roll the day back.
                // String.valueOf turns a missing error body into the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Failure request", responseString);
                // The day was not stored, so it is dropped and the screen shows not working.
                workTimes.remove(currentWorkTime);
                workTimeView.getAdapter().notifyDataSetChanged();
                ApplyLoggingState(WORKING_STATE_NOT_WORKING);
                requestFailed();
            }
        });
        // The request has only been sent at this point. The result comes later through the
        // handler.
        return true;
    }

    /**
     * After a create or update that failed, input is enabled again and the server's copy of the
     * work log is loaded, which drops local changes the server has not stored.
     */
    void requestFailed() {
        inputTriggered = false;
        EnableFabButtons();
        // The reload replaces workTimes with the server's copy and sets the logging state from it.
        getWorkLogAsync(currentWorker.id);
    }

    /**
     * Ends the current day: the running entry and the day get the same end time, the day gets the
     * current location, and the whole day is sent by updateCurrentWorkTime.
     */
    public void endWorkTime(){
        if (inputTriggered){
            return;
        }
        inputTriggered = true;
        DisableFabButtons();

        WorkTime workDay = workTimes.get(workTimes.size()-1);
        // The last inner entry is the one still running, either WORK or PAUSE.
        WorkTime currentWorkTime = workDay.inner.get(workDay.inner.size() - 1);
        // The entry and the day share one end timestamp. It is stored as Date.toString() and
        // parsed back later with WorkTime.parseDate.
        currentWorkTime.tEnd = new Date().toString();
        currentWorkTime.mEnd = currentWorkTime.tEnd;
        // The end location is stored on the day itself, while createWorkTime stored the start
        // location on the first inner entry.
        if (currentLocation != null) workDay.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        else workDay.location = new WorkTime.Location(0.0d, 0.0d);

        workDay.tEnd = currentWorkTime.tEnd;
        updateCurrentWorkTime(workDay);

    }

    /**
     * Starts a pause: it closes the running entry at the current time, appends a new PAUSE entry
     * with the current location, and sends the whole day.
     */
    public void startPause(){
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        final String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        if (inputTriggered){
            return;
        }
        inputTriggered = true;
        DisableFabButtons();

        final WorkTime currenWorkDay = workTimes.get(workTimes.size()-1);
        WorkTime currentWorkTime = currenWorkDay.inner.get(currenWorkDay.inner.size() - 1);

        // The same Date.toString() form that endWorkTime uses. The edit dialog and the adapter
        // read it back with WorkTime.parseDate.
        currentWorkTime.tEnd = new Date().toString();
        currentWorkTime.mEnd = currentWorkTime.tEnd;

        WorkTime newPauseTime = new WorkTime(WorkTime.WorkTimeType.PAUSE);
        if (currentLocation != null) newPauseTime.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        else newPauseTime.location = new WorkTime.Location(0.0d, 0.0d);

        // This is the same day object as currenWorkDay, so the pause is appended to the day that
        // is sent next.
        workTimes.get(workTimes.size() - 1).inner.add(newPauseTime); //update local here

        // A day with id -1 is treated as local only, as the delete path below also does, so no
        // update request is sent for it.
        if (currenWorkDay.id != -1 ) {
            BeaconWSClient client = new BeaconWSClient(this);
            client.updateWorkLog(this, currenWorkDay.id, WorkTime.WorkDayToJson(this, currenWorkDay), entraAccessToken, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(debug) Toast.makeText(WorkTimeActivity.this, getString(R.string.work_time_activity_toast_break_started_successfully), Toast.LENGTH_SHORT).show();
                            // The reload on success clears the input lock and sets the state the
                            // server reports.
                            getWorkLogAsync(currentWorker.id);
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    requestFailed();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    requestFailed();
                }
            });
        }

    }

    /**
     * Ends a pause. It mirrors startPause: the pause entry is closed at the current time and a new
     * WORK entry is appended and sent.
     */
    public void endPause(){
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        final String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        if (inputTriggered){
            return;
        }
        inputTriggered = true;
        DisableFabButtons();

        final WorkTime currenWorkDay = workTimes.get(workTimes.size()-1);
        WorkTime currentWorkTime = currenWorkDay.inner.get(currenWorkDay.inner.size() - 1);

        currentWorkTime.tEnd = new Date().toString();
        currentWorkTime.mEnd = currentWorkTime.tEnd;

        // The new entry's type decides the state after the reload: a last entry of type WORK gives
        // the working state.
        WorkTime newWorkTime = new WorkTime(WorkTime.WorkTimeType.WORK);
        if (currentLocation != null) newWorkTime.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        else newWorkTime.location = new WorkTime.Location(0.0d, 0.0d);

        currenWorkDay.inner.add(newWorkTime); //update local here

        if (currenWorkDay.id != -1 ) {
            BeaconWSClient client = new BeaconWSClient(this);
            client.updateWorkLog(this, currenWorkDay.id, WorkTime.WorkDayToJson(this, currenWorkDay), entraAccessToken, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(debug) Toast.makeText(WorkTimeActivity.this, getString(R.string.work_time_activity_toast_pause_successfully_ended), Toast.LENGTH_SHORT).show();
                            getWorkLogAsync(currentWorker.id);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    requestFailed();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    requestFailed();
                }
            });
        }

    }

    /**
     * Opens a confirm dialog, then disables auto login and returns to the login screen
     */
    public void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.work_time_activity_logout_dialog_message))
                .setTitle(getString(R.string.logout_title));
        builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Only the auto-login flag is cleared here. The stored access token and worker id
                // stay as they are.
                SharedPreferences userPref = getSharedPreferences("Setttings", MODE_PRIVATE);
                SharedPreferences.Editor editor = userPref.edit();
                editor.putBoolean("autoLoginEnabled", false);
                // commit writes the flag synchronously, before the login screen starts.
                editor.commit();
                // NEW_TASK together with CLEAR_TASK starts a fresh task for the login screen and
                // removes this activity, so Back does not return here.
                Intent intent = new Intent(WorkTimeActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog - dismiss it
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For example, 5,025,000 ms gives 1 h, 83 − 60 = 23 min and 5025 − 4980 = 45 s, shown as
     * "01h 23m 45s" in debug mode or "01h 23m" otherwise.
     * Hours do not wrap at 24.
     */
    public String convertMillisToHMmSs(long millis) {
        String formatString;
        // The seconds field appears only in debug mode, which matches the seconds shown in entry
        // times.
        if(debug) formatString = "%02dh %02dm %02ds";
        else formatString = "%02dh %02dm";
        // Each field is the total in its unit minus what the larger unit already holds. %02d pads
        // to at least two digits but does not cut, so 100 hours prints as "100h".
        return String.format(formatString,
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Gets the cost centers saved on the backend asynchronously
     */
    public void getCostCentersAsync(){
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        // The catch is there because BeaconWSClient's constructor or getCostCenters declares
        // IOException.
        try {
            BeaconWSClient client = new BeaconWSClient(this);
            client.getCostCenters(this, entraAccessToken, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("Getting CostCenters", "success...");
                    try {
                        // Without a "costCenters" key the current list is kept, which at first is
                        // only the default placeholder.
                        if (response.has("costCenters")){
                            JSONArray costCentersJSON = response.getJSONArray("costCenters");
                            Log.e("Getting CostCenters", response.toString());
                            // A new list is built and swapped in as a whole, so the field never
                            // holds a half-filled list. Spinners built from the old list keep that
                            // old list.
                            ArrayList<CostCenter> costCenters = new ArrayList<>();
                            costCenters.add(CostCenter.getDefaultCostCenter()); //No Costcenter is there as a possible choice
                            for(int i = 0; i < costCentersJSON.length(); i++){
                                JSONObject obj = costCentersJSON.getJSONObject(i);
                                // A missing "geozoneId" or "description" throws JSONException. The
                                // catch then skips the swap, so the whole reply is dropped and the
                                // previous list stays.
                                costCenters.add(new CostCenter(obj.getString("geozoneId"), obj.getString("description")));
                            }
                            WorkTimeActivity.this.costCenters = costCenters;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * Marks the cost centers as loaded and hides the progress dialog
                 * once everything is loaded
                 */
                public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                    super.onPreProcessResponse(instance, response);
                    Log.e("Got Response", response.toString());
                    // Pre-processing happens for any HTTP reply, error statuses included, so a
                    // failed load still lets the progress dialog close. It runs on the request
                    // thread, which is why the dialog call goes through runOnUiThread.
                    costCentersLoaded = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //if we already loaded everything we can hide the progressDialog now
                            tryHideDialog();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Failure only logs the error, and the cost center spinner keeps the
                    // placeholder.
                    Log.e("failure CostCenters", responseString);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the work log from a specific worker from the backend asynchronously
     */
    public void getWorkLogAsync(String workerId){
        // Resetting the flag and showing the dialog again means every reload shows the spinner
        // until its reply arrives.
        workLogLoaded = false;
        progress.show();
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        BeaconWSClient client = new BeaconWSClient(this);
        client.getWorklog(this, workerId, entraAccessToken, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("Getting WorkLog", "success...");
                String t = response.toString();
                Log.e("worklog", t);
                // The reply replaces the local list completely, which drops local entries the
                // server does not have.
                ArrayList<WorkTime> worklog = WorkTime.JsonToWorkDays(response.toString());
                workTimes = worklog;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter reads the workTimes field on each bind, so this notify shows
                        // the new list.
                        workTimeView.getAdapter().notifyDataSetChanged();

                        inputTriggered = false; //inputTriggered is false only now. re enable the buttons
                        EnableFabButtons();

                        //Checks whether to set logging state to working, pause or not working
                        if (workTimes.size() > 0) {
                            int lastElementPos = workTimes.size() - 1;
                            // For example, a last day with a non-empty tEnd gives not working.
                            // With no tEnd, a last inner entry of type WORK gives working and any
                            // other type gives pausing. An empty log leaves the state unchanged.
                            if (workTimes.get(lastElementPos).tEnd != null && !workTimes.get(lastElementPos).tEnd.equals("")) { //workday ended
                                ApplyLoggingState(WORKING_STATE_NOT_WORKING);
                            } else {
                                if (workTimes.get(lastElementPos).inner.get(workTimes.get(lastElementPos).inner.size() - 1).type == WorkTime.WorkTimeType.WORK) { //last workTime entry started a working time
                                    ApplyLoggingState(WORKING_STATE_WORKING);
                                }
                                else { //last workTime entry ended a working time
                                    ApplyLoggingState(WORKING_STATE_PAUSING);
                                }
                            }
                        }
                    }
                });
            }

            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
                Log.e("Got Response", response.toString());
                // The work log counts as loaded as soon as any reply arrives, success or error, so
                // the dialog can close.
                workLogLoaded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tryHideDialog();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failure only logs the error. The list and the logging state stay as they were.
                Log.e("failure WOrkLog", responseString);
            }
        });
    }

    /**
     * Gets all workers from the backend asynchronously
     */
    public void getWorkersAsync(){
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        String entraAccessToken = userPrefs.getString("entraAccessToken", null);
        BeaconWSClient client = new BeaconWSClient(this);
        client.getWorkers(this, entraAccessToken, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("Getting Workers", "success...");
                try {
                    // Workers come in the "drivers" array, each with "driverId" and "name".
                    // Without that key the worker list is kept and no worker check runs.
                    if (response.has("drivers")){
                        JSONArray workersJSON = response.getJSONArray("drivers");
                        Log.e("Getting Workers", response.toString());
                        ArrayList<Worker> workers = new ArrayList<>();
                        for(int i = 0; i < workersJSON.length(); i++){
                            JSONObject obj = workersJSON.getJSONObject(i);
                            workers.add(new Worker(obj.getString("driverId"), obj.getString("name")));
                        }
                        // The list is swapped in before checkIfWorkerSelected runs, because that
                        // method looks up the saved id in it.
                        WorkTimeActivity.this.workers = workers;
                        checkIfWorkerSelected();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
                Log.e("Got Response", response.toString());
                workersLoaded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tryHideDialog();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("failure CostCenters", responseString);
            }
        });
    }

    /**
     * Checks whether a worker is already saved to load the worklog.
     * If not, opens a dialog that asks the user to choose one
     */
    public void checkIfWorkerSelected(){
        SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
        // "-1" is both the default for no saved worker and the id of the placeholder worker that
        // requireSelectWorker adds, so saving that placeholder also leads back to the chooser.
        String workerId = userPrefs.getString("workerId", "-1");
        Log.e("WorkerId", workerId);
        if (workerId.equals("-1")){
            requireSelectWorker();
            getSupportActionBar().setTitle( getString(R.string.work_time_activity_support_action_bar_title));
        }
        else{
            // A matching id makes that worker current and starts the log load. The return skips
            // the re-select path below.
            for(Worker w : workers){ //get the worker from the worker-ID and set the title bar
                if (w.id.equals(workerId)){
                    currentWorker = w;
                    actionBar.setTitle(w.name);
                    getWorkLogAsync(w.id);
                    return;
                }
            }
            //the saved worker could not be found. Re-select
            requireSelectWorker();
            getSupportActionBar().setTitle( getString(R.string.work_time_activity_support_action_bar_title));
        }
    }

    public void requireSelectWorker(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
        builder.setTitle(getString(R.string.work_time_activity_select_employee_dialog_title));
        builder.setMessage(getString(R.string.work_time_activity_select_employee_dialog_message));
        // An empty list gets a placeholder worker with id "-1" so that the spinner has an entry.
        // Choosing it saves "-1", and checkIfWorkerSelected then opens this chooser again.
        if (workers.size() < 1){
            workers.add(new Worker("-1",getString(R.string.error_employee_not_valid)  ));
        }
        // The spinner is wrapped in a layout, and the positive button reads it back as child 0.
        final ViewGroup layout = getSpinnerWithData(Worker.getWorkerNamesFromArray(workers));
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.work_time_activity_select_employee_dialog_positive_btn),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Spinner workerSpinner = (Spinner) layout.getChildAt(0);
                // The spinner position is used as an index into workers. This relies on
                // getWorkerNamesFromArray keeping the list order.
                Worker selectedWorker = workers.get(workerSpinner.getSelectedItemPosition());

                SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
                SharedPreferences.Editor e = userPrefs.edit();
                currentWorker = selectedWorker;
                e.putString("workerId", selectedWorker.id);
                e.apply();
                Toast.makeText(WorkTimeActivity.this, String.format(getString(R.string.work_time_activity_toast_selected_employee_toast_text), selectedWorker.name ), Toast.LENGTH_SHORT).show();
                // Running the check again finds the saved id among the workers and loads that
                // worker's log.
                checkIfWorkerSelected();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancel comes from Back or a touch outside the dialog, not from the positive
                // button. Without a worker, both buttons are hidden, so no entry can be logged.
                if (currentWorker == null) { //Hide the playPause Buttons if no employee is selected
                    playPauseButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                }
                // No log load follows a cancel, so the flag is set here to let the progress dialog
                // close.
                workLogLoaded = true;
                tryHideDialog();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    public ViewGroup getSpinnerWithData(String[] items){
        // A one-child layout whose only child is the spinner, which requireSelectWorker expects at
        // index 0.
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(params);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
        spinner.setAdapter(adapter);
        layout.addView(spinner);
        return layout;
    }

    public void updateCurrentWorkTime(final WorkTime currentWorkDay){
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        String entraAccessToken = userPrefs.getString("entraAccessToken", null);

        // Without a usable worker nothing is sent, and the toast appears only in debug mode.
        if (currentWorker == null || currentWorker.id == null || currentWorker.id.equals("")
        ){
            if(debug) Toast.makeText(WorkTimeActivity.this, getString(R.string.error_no_employee_selected), Toast.LENGTH_SHORT).show();
            return;
        }

        BeaconWSClient client = new BeaconWSClient(this);
        // The whole day is sent under its id, so every local change to the day and its inner
        // entries goes in one request.
        client.updateWorkLog(this, currentWorkDay.id, WorkTime.WorkDayToJson(this, currentWorkDay), entraAccessToken, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(debug) Toast.makeText(WorkTimeActivity.this, getString(R.string.work_time_activity_toast_worklog_successful_update), Toast.LENGTH_SHORT).show();
                        getWorkLogAsync(currentWorker.id);
                        // The lock is lifted right after the reload request is sent. The buttons
                        // stay disabled until that reload succeeds and calls EnableFabButtons.
                        inputTriggered = false;
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads reload the server's copy, which drops the local change
                // that was not stored.
                requestFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                requestFailed();
            }
        });
    }

    /**
     * Keeps only the newest fix. The status and provider callbacks are left empty, so a provider
     * being switched off leaves the last fix in place.
     */
    private class WorkTimeLocationListener implements LocationListener
    {

        public void onLocationChanged(Location location)
        {
            currentLocation = location;
            if (debug) Log.e("WorkTimeLocation", "Location updated: " + "{lat= " + location.getLatitude() + ", lon= " + location.getLongitude()+"}");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * Opens the edit dialog for one entry. It has date and time pickers for start and end, a
     * work/pause switch, a comment field and a cost center spinner. Saving checks the times
     * against neighbouring entries and sends the whole day.
     */
    public class WorkTimeClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag holds the day index and the entry index and is set in onBindViewHolder.
            final int[] pos = (int[]) view.getTag();
            final WorkTime currentWorkDay = workTimes.get(pos[0]);
            final WorkTime currentWorkTime = currentWorkDay.inner.get(pos[1]);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
            builder.setTitle(getString(R.string.work_time_activity_change_working_hours_dialog_title));

            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.modify_time_dialog, null);

            final TextView startDate = v.findViewById(R.id.start_date);
            final TextView startTime = v.findViewById(R.id.start_time);
            final TextView endDate = v.findViewById(R.id.end_date);
            final TextView endTime = v.findViewById(R.id.end_time);
            final TextInputLayout comment = v.findViewById(R.id.comment_layout);
            final Spinner costCenterSpinner = v.findViewById(R.id.cost_center_spinner);
            final Switch workTimeSwitch = v.findViewById(R.id.work_time_switch);
            final androidx.appcompat.app.AlertDialog dialog; //used in the onShowListener below



            /*
             * Setup Start Time Button Listeners
             */
            final Date currentStartD = WorkTime.parseDate(currentWorkTime.mStart);
            // The pickers change startC and endC in place, and the save button reads them. The
            // entry's tStart and tEnd are not edited by this dialog.
            final Calendar startC =  new GregorianCalendar();
            startC.setTime(currentStartD);
            startDate.setText(workDayFormat.format(startC.getTime()));
            startTime.setText(workElementFormat.format(startC.getTime()));
            startDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog dater = new DatePickerDialog(
                            WorkTimeActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                    // Calendar.set with year, month and day keeps the hour and
                                    // minute. The month is zero-based, as the DatePicker hands it
                                    // over.
                                    startC.set(year, month, dayOfMonth);
                                    startDate.setText(workDayFormat.format(startC.getTime()));
                                }
                            },
                            startC.get(Calendar.YEAR), startC.get(Calendar.MONTH), startC.get(Calendar.DAY_OF_MONTH)
                    );
                    dater.show();
                }
            });

            startTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int h = startC.get(Calendar.HOUR_OF_DAY);
                    int m = startC.get(Calendar.MINUTE);
                    TimePickerDialog timer = new TimePickerDialog(WorkTimeActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    // The picker uses a 24-hour clock (true below), and setting
                                    // the hour and minute keeps the chosen date.
                                    startC.set(Calendar.MINUTE, minute);
                                    startC.set(Calendar.HOUR_OF_DAY, hour);
                                    startTime.setText(workElementFormat.format(startC.getTime()));
                                }
                            }, h, m, true);
                    timer.show();
                }
            });
            /*
             * Setup End Time Button Listeners
             */
            final Date currentEndD;
            // An entry without an end time gets the current time as its starting value for the end
            // pickers.
            final Calendar endC = new GregorianCalendar();
            if (currentWorkTime.mEnd == null || currentWorkTime.mEnd.equals("")) { //its an ongoing or new entry
                endC.setTime(new Date());
            }
            else {
                currentEndD = WorkTime.parseDate(currentWorkTime.mEnd);
                endC.setTime(currentEndD);
            }
            endDate.setText(workDayFormat.format(endC.getTime()));
            endDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog dater = new DatePickerDialog(
                            WorkTimeActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                                    endC.set(year, month, dayOfMonth);
                                    endDate.setText(workDayFormat.format(endC.getTime()));
                                }
                            },
                            endC.get(Calendar.YEAR), endC.get(Calendar.MONTH), endC.get(Calendar.DAY_OF_MONTH)
                    );
                    dater.show();
                }
            });

            endTime.setText(workElementFormat.format(endC.getTime()));
            endTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int h = endC.get(Calendar.HOUR_OF_DAY);
                    int m = endC.get(Calendar.MINUTE);
                    TimePickerDialog timer = new TimePickerDialog(WorkTimeActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    endC.set(Calendar.MINUTE, minute);
                                    endC.set(Calendar.HOUR_OF_DAY, hour);
                                    endTime.setText(workElementFormat.format(endC.getTime()));
                                }
                            }, h, m, true);
                    timer.show();
                }
            });


            // Checked means WORK. On save, an unchecked switch makes the entry a PAUSE.
            workTimeSwitch.setChecked(currentWorkTime.type == WorkTime.WorkTimeType.WORK);

            Log.e("OLD TIME", currentWorkTime.tStart + " to " + currentWorkTime.tEnd);
            if (currentWorkTime.type == WorkTime.WorkTimeType.PAUSE) {
                comment.setVisibility(View.GONE);
            } else {
                comment.setVisibility(View.VISIBLE);
                comment.getEditText().setText(currentWorkTime.comment);
            }


            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    WorkTimeActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    CostCenter.getCostCenterDescriptionsFromArray(costCenters)
            );
            costCenterSpinner.setAdapter(spinnerArrayAdapter);
            // With no cost center stored, the spinner stays at position 0, the default.
            if (!currentWorkTime.costCenter.equals("")) { //there is already a cost center selected
                costCenterSpinner.setSelection(CostCenter.getPositionForCostCenterId(costCenters, currentWorkTime.costCenter));
            }



            builder.setView(v);

            // This button opens a delete confirmation. Confirming removes the entry at its index
            // and sends the whole day.
            builder.setNegativeButton(getString(R.string.work_time_activity_change_working_hours_dialog_negative_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //delete this entry
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                    builder.setTitle(getString(R.string.work_time_activity_delete_working_time_dialog_title));
                    builder.setMessage(getString(R.string.work_time_activity_delete_working_time_dialog_message));
                    builder.setNegativeButton(getString(R.string.btn_cancel), null);
                    builder.setPositiveButton(getString(R.string.work_time_activity_delete_working_time_dialog_positive_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            workTimes.get(pos[0]).inner.remove(pos[1]);
                            updateCurrentWorkTime(workTimes.get(pos[0]));
                        }
                    });
                    builder.create().show();
                }
            });
            builder.setNeutralButton(getString(R.string.btn_cancel), null);

            // The listener is attached in onShow instead. A listener set on the builder would
            // close the dialog even when a check fails, while this one closes it only after a
            // valid save.
            builder.setPositiveButton(getString(R.string.btn_save), null); //custom click listener in onShowListener below


            dialog = builder.create();
            DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button button = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //check before setting
                            if (startC.getTime().after(endC.getTime())) {
                                Toast.makeText(WorkTimeActivity.this, getString(R.string.error_end_time_before_start_time), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (pos[1] - 1 >= 0) {
                                WorkTime previousWorkTime = currentWorkDay.inner.get(pos[1] - 1);
                                if (previousWorkTime != null && previousWorkTime.mEnd != null && !previousWorkTime.mEnd.equals("") && startC.getTime().before(WorkTime.parseDate(previousWorkTime.mEnd))) {
                                    Toast.makeText(WorkTimeActivity.this, getString(R.string.error_time_before_booking), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            if (pos[1] + 1 < currentWorkDay.inner.size()) {
                                WorkTime nextWorkTime = currentWorkDay.inner.get(pos[1] + 1);
                                if (nextWorkTime != null && nextWorkTime.mStart != null && !nextWorkTime.mStart.equals("") && endC.getTime().after(WorkTime.parseDate(nextWorkTime.mStart))) {
                                    Toast.makeText(WorkTimeActivity.this, getString(R.string.error_time_after_booking), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            //save changes, once every check has passed
                            currentWorkTime.type = workTimeSwitch.isChecked() ? WorkTime.WorkTimeType.WORK : WorkTime.WorkTimeType.PAUSE;
                            currentWorkTime.comment = comment.getEditText().getText().toString();
                            // With position 0 the stored cost center is left as it is, not
                            // cleared.
                            if (costCenterSpinner.getSelectedItemPosition() != 0) { //position 0 is the default cost center
                                currentWorkTime.costCenter = costCenters.get(costCenterSpinner.getSelectedItemPosition()).id;
                            }
                            // The times are stored in Date.toString() form, like the button
                            // actions, and are read back through WorkTime.parseDate.
                            currentWorkTime.mStart = startC.getTime().toString();
                            currentWorkTime.mEnd = endC.getTime().toString();
                            Log.e("NEW TIME", currentWorkTime.mStart + " to " + currentWorkTime.mEnd);
                            updateCurrentWorkTime(currentWorkDay);
                            workTimes.get(pos[0]).inner.set(pos[1], currentWorkTime);
                            // The list shows the edited times before the server replies, and the
                            // reload after the reply replaces them.
                            workTimeView.getAdapter().notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                }
            };

            dialog.setOnShowListener(showListener);
            dialog.show();
        }
    }


    /**
     * One row per workday. Each row inflates one view per inner entry into its container, adds an
     * end row when the day has an end time, and shows the summed WORK time in the header.
     */
    public class WorkTimeAdapter extends RecyclerView.Adapter<WorkTimeAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder{
            public TextView headerName;
            public TextView headerWorkedTime;
            public LinearLayout inner;
            public MyViewHolder(View itemView) {
                super(itemView);
                headerName = itemView.findViewById(R.id.header_name);
                headerWorkedTime = itemView.findViewById(R.id.header_worked_time);
                inner = itemView.findViewById(R.id.inner_work_time);
            }
        }

        @Override
        public WorkTimeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(WorkTimeActivity.this).inflate(R.layout.item_worktime_workday, parent, false);
            return new WorkTimeAdapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final WorkTimeAdapter.MyViewHolder holder, final int position) {
            final WorkTime currentWorkDay = workTimes.get(position);
            // The header date comes from the day's tStart. Debug mode adds the server id, but not
            // for local-only days with id -1.
            String header = workDayFormat.format(WorkTime.parseDate(currentWorkDay.tStart));
            if(debug){
                if (currentWorkDay.id != -1) header+= " - " + currentWorkDay.id;
            }
            holder.headerName.setText(header);

            holder.headerName.setOnLongClickListener(new View.OnLongClickListener() {
                // The token is read when the listener is created during binding, not when the long
                // press happens.
                SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
                String entraAccessToken = userPrefs.getString("entraAccessToken", null);
                @Override
                public boolean onLongClick(View view) {
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                    builder.setTitle(getString(R.string.work_time_activity_delete_working_day_dialog_title));
                    builder.setMessage(getString(R.string.work_time_activity_delete_working_day_dialog_message));
                    builder.setNegativeButton(R.string.btn_cancel, null );
                    builder.setPositiveButton(R.string.work_time_activity_delete_working_day_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A stored day is deleted on the server, together with the worker id,
                            // and the reply triggers a reload. A local-only day is removed by its
                            // adapter position.
                            if (currentWorkDay.id != -1){ //remote first
                                BeaconWSClient client = new BeaconWSClient(WorkTimeActivity.this);
                                client.deleteWorkLog(WorkTimeActivity.this, currentWorkDay.id, currentWorker.id, entraAccessToken, new JsonHttpResponseHandler(){
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(WorkTimeActivity.this, getString(R.string.work_time_activity_toast_delete_working_day_dialog_success_message), Toast.LENGTH_SHORT).show();
                                                getWorkLogAsync(currentWorker.id);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // Forwards to the String overload, so both failure paths
                                        // show the error toast and reload the list.
                                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        super.onFailure(statusCode, headers, responseString, throwable);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(WorkTimeActivity.this,
                                                getString(R.string.work_time_activity_delete_working_day_dialog_error_message)
                                                        , Toast.LENGTH_SHORT).show();
                                                // The day is still stored, so the emptied list is loaded again.
                                                getWorkLogAsync(currentWorker.id);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                                        super.onPreProcessResponse(instance, response);
                                        // Every reply is logged here, successful ones included.
                                        Log.e("DeleteWorklog", "error: " + response.toString());
                                    }
                                });
                                // The local list is emptied at once. The reply reloads it from the
                                // server.
                                workTimes.clear();
                                workTimeView.getAdapter().notifyDataSetChanged();
                            }
                            else { //local only
                                workTimes.remove(position);
                                workTimeView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });

                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;
                }
            });

            LinearLayout workDayInner = holder.inner;
            // Holders are reused for other days, so the entry views from the previous binding are
            // removed first.
            workDayInner.removeAllViews();
            // Only closed WORK entries are counted. For example, work from 08:00 to 12:00 and from
            // 12:30 to 16:00 gives 14,400,000 + 12,600,000 = 27,000,000 ms, shown as "07h 30m".
            // Pauses and a running entry add nothing.
            long workTimeMillis = 0;
            for (int i = 0; i < currentWorkDay.inner.size(); i++) {
                final WorkTime currentWorkTime = currentWorkDay.inner.get(i);
                final View v = LayoutInflater.from(WorkTimeActivity.this).inflate(R.layout.item_worktime_workinner, workDayInner, false);
                v.setOnClickListener(workTimeClickedListener);
                // The click listener reads this day and entry index to find the entry to edit.
                v.setTag(new int[]{position, i});
                TextView timeStamp = v.findViewById(R.id.inner_time_stamp);
                TextView workType = v.findViewById(R.id.inner_work_type);
                TextView timeStampEnd = v.findViewById(R.id.inner_time_stamp_end);

                timeStamp.setText(workElementFormat.format(WorkTime.parseDate(currentWorkTime.mStart)));

                String type;
                // Types other than WORK and PAUSE show " - ".
                switch(currentWorkTime.type) {
                    case WORK:
                        type = getString(R.string.work_time_activity_work_type_work);
                        break;
                    case PAUSE:
                        type = getString(R.string.work_time_activity_work_type_pause);
                        break;
                    default:
                        type = " - ";
                        break;
                }
                workType.setText(type);
                workDayInner.addView(v);
                if (currentWorkTime.type == WorkTime.WorkTimeType.WORK && currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                    workTimeMillis += WorkTime.parseDate(currentWorkTime.mEnd).getTime() - WorkTime.parseDate(currentWorkTime.mStart).getTime();
                }
                if (currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                    timeStampEnd.setText(workElementFormat.format(WorkTime.parseDate(currentWorkTime.mEnd)));
                }
                else {
                    timeStampEnd.setText("");
                }

                // Binding also changes the model: a closed last entry copies its end into the
                // day's tEnd, so editing the last end time moves the day's end as well. An open
                // last entry cannot be edited.
                if (i == currentWorkDay.inner.size() -1) { //end tag ( or pause tag if its an ongoing Day
                    if (currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("") ) {
                        currentWorkDay.tEnd = currentWorkTime.mEnd;
                    }
                    else{
                        //day is ongoing so the last entry can't be edited
                        ImageView pencil = v.findViewById(R.id.edit_pen);
                        pencil.setVisibility(View.INVISIBLE);
                        v.setOnClickListener(null);
                    }
                }
            }
            // Only a day with an end time gets the extra end row, shown with a plus icon. Tapping
            // that row offers to add a new WORK entry.
            if (currentWorkDay.tEnd != null && !currentWorkDay.tEnd.equals("") ){
                final View v = LayoutInflater.from(WorkTimeActivity.this).inflate(R.layout.item_worktime_workinner, workDayInner, false);
                TextView timeStamp = v.findViewById(R.id.inner_time_stamp);
                TextView workType = v.findViewById(R.id.inner_work_type);
                ImageView pencil = v.findViewById(R.id.edit_pen);
                TextView timeStampEnd = v.findViewById(R.id.inner_time_stamp_end);

                pencil.setImageDrawable(getDrawable(R.drawable.plus_96));
                timeStamp.setText(workElementFormat.format(WorkTime.parseDate(currentWorkDay.tEnd)));
                workType.setText(getString(R.string.work_time_activity_work_type_end));
                timeStampEnd.setText("");
                workDayInner.addView(v);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                        builder.setTitle(getString(R.string.work_time_activity_add_working_time_dialog_title));
                        builder.setMessage(getString(R.string.work_time_activity_add_working_time_dialog_message));
                        builder.setNegativeButton(getString(R.string.btn_cancel), null);
                        builder.setPositiveButton(getString(R.string.work_time_activity_add_working_time_dialog_positive_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The new entry starts and ends at the day's end time, so it adds
                                // no worked time until it is edited.
                                WorkTime newWorktime = new WorkTime(WorkTime.WorkTimeType.WORK);
                                newWorktime.tStart = currentWorkDay.tEnd;
                                newWorktime.tEnd = currentWorkDay.tEnd;
                                newWorktime.mStart = currentWorkDay.tEnd;
                                newWorktime.mEnd = currentWorkDay.tEnd;
                                currentWorkDay.inner.add(newWorktime);

                                // The dialog click already runs on the UI thread, so runOnUiThread
                                // runs the update right away.
                                runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        updateCurrentWorkTime(currentWorkDay); //after updating remote we will automatically refresh screen.
                                    }
                                });
                            }
                        });

                        androidx.appcompat.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

            }
            // The total is written after the loop has added up every closed WORK entry of the day.
            holder.headerWorkedTime.setText(convertMillisToHMmSs(workTimeMillis));
        }

        @Override
        public int getItemCount() {
            // One row per day, read from the current workTimes list, which a reload may have
            // replaced.
            return workTimes.size();
        }




    }
}
