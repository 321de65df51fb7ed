/*
 * Drives the settings screen and the work time screen under Robolectric and checks what they
 * store, show and send. The settings tests load preset preferences, reject bad input with toasts,
 * and save valid values. They check the effect of a save on the location tracker and the upload
 * job, and that the device-id dialog stores its input. The work time test takes one worker through
 * start, pause, resume and stop, then edits and deletes the stored day, including failed web
 * service replies. Screens finish their work asynchronously, so the helpers poll for toasts,
 * titles and the progress dialog. openWorkTime must run before waitForState, since it sets the
 * progress dialog that waitForState reads.
 */
package vellemex.beaconprototype;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vellemex.beaconprototype.Activities.DeviceListActivity;
import vellemex.beaconprototype.Activities.SettingsActivity;
import vellemex.beaconprototype.Activities.WorkTimeActivity;
import vellemex.beaconprototype.Classes.MySQLiteHelper;
import vellemex.beaconprototype.utils.Utility;

public class SettingsWorkTimeTest extends AppTestBase {
    /**
     * Progress dialog of the most recently opened work time screen. waitForState treats the screen
     * as busy while it shows.
     */
    private Dialog progress;

    @Before
    public void login() {
        // Every test here starts with a logged-in user.
        loggedIn();
    }

    private SharedPreferences settings() {
        // The preferences file that both screens read and write, under this exact name.
        return app.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsLoadValidateSaveAndRestartUpload() throws Exception {
        // Preset values the screen must show on opening. No upload interval is stored, so the
        // screen falls back to its default of 60.
        settings().edit().putBoolean("show_all_devices", true).putInt("meters", 700).putInt("timeout", 250).putString("IMEI", "G-1").commit();
        // Schedules the upload job first, so a later save can replace its interval (checked below
        // as job 1).
        Utility.jobScheduler(app);
        LocationTracker tracker = LocationTracker.getInstance();
        SettingsActivity screen = start(SettingsActivity.class, new Intent());
        assertTrue(((CheckBox) screen.findViewById(R.id.show_all_devices)).isChecked());
        assertEquals("700", text(screen, R.id.meter));
        assertEquals("60", text(screen, R.id.etUploadBeacon));
        assertEquals("Timeout: 250 Sekunden", text(screen, R.id.seekbar_text));
        assertEquals("Geräte-ID: G-1", text(screen, R.id.imei_show));

        setText(screen, R.id.etUploadBeacon, "10");
        press(screen, R.string.btn_save);
        // 10 is under the 15-minute minimum, so the save is refused.
        assertEquals("Minimum Interval to upload data should be > 15 minutes", ShadowToast.getTextOfLatestToast());
        setText(screen, R.id.etUploadBeacon, "99999999999");
        press(screen, R.string.btn_save);
        // 99999999999 does not fit an int, so it is reported as a non-integer.
        assertEquals(app.getString(R.string.error_only_integers_allowed), ShadowToast.getTextOfLatestToast());
        setText(screen, R.id.etUploadBeacon, "45");
        // A valid interval with a unit after the distance still fails, because the whole field
        // must be an integer.
        setText(screen, R.id.meter, "800 m");
        press(screen, R.string.btn_save);
        assertEquals(app.getString(R.string.error_only_integers_allowed), ShadowToast.getTextOfLatestToast());
        // None of the refused saves wrote anything.
        assertFalse(settings().contains("beaconUploadInterval"));

        setText(screen, R.id.meter, "800");
        ((SeekBar) screen.findViewById(R.id.time_out)).setProgress(199);
        // The label shows progress plus one: 199 is shown as 200 seconds.
        assertEquals("Timeout: 200 Sekunden", text(screen, R.id.seekbar_text));
        press(screen, R.string.btn_save);
        assertEquals(app.getString(R.string.settings_activity_toast_data_saved), ShadowToast.getTextOfLatestToast());
        // After a valid save, distance and timeout are stored as typed.
        assertEquals(800, settings().getInt("meters", 0));
        assertEquals(200, settings().getInt("timeout", 0));
        // the tracker works with the saved distance: a fast fix 745 m away is no report at 800 m
        assertTrue(tracker.handleLocationUpdate(fix(48.0, 0f)));
        assertFalse(tracker.handleLocationUpdate(fix(48.0067, 20f)));
        // The upload job now repeats every 45 minutes, the saved interval.
        assertEquals(TimeUnit.MINUTES.toMillis(45), app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(1).getIntervalMillis());
        // A successful save goes on to the device list screen.
        assertEquals(DeviceListActivity.class.getName(), nextStarted().getComponent().getClassName());

        MySQLiteHelper db = new MySQLiteHelper(app);
        db.insertLog("alter Absturz");
        // Resetting the history empties the crash log written just before.
        press(screen, R.string.btn_reset_history);
        assertTrue(db.getCrash().isEmpty());
    }

    @Test
    public void deviceIdDialogStoresTheEnteredId() {
        SettingsActivity screen = start(SettingsActivity.class, new Intent());
        // No device id is stored in this test, so the screen opens with a dialog asking for one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = findEditText(dialog.getWindow().getDecorView());
        entry.setText("GERAET-17");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GERAET-17", settings().getString("IMEI", null));
        assertEquals("Geräte-ID: GERAET-17", text(screen, R.id.imei_show));
    }

    /**
     * Depth-first search of a view tree. It returns the first EditText found, or null when there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the screen shows the given state, has loaded the work log and takes input again. */
    private void waitForState(WorkTimeActivity screen, String title) throws InterruptedException {
        // All three must hold at once. The title alone can change before the log has loaded or
        // while input is still blocked.
        waitFor(title, () -> title.contentEquals(screen.getSupportActionBar().getTitle())
                && screen.findViewById(R.id.play_pause_button).isClickable() && !progress.isShowing());
    }

    /** Opens the work time screen and keeps its progress dialog. */
    private ActivityController<WorkTimeActivity> openWorkTime() {
        // Dialogs already shown, for example by an earlier screen, are excluded, so only the new
        // screen's progress dialog is picked. get() fails the test if none appeared.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        ActivityController<WorkTimeActivity> screen = Robolectric.buildActivity(WorkTimeActivity.class).setup();
        progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && !before.contains(d)).findFirst().get();
        return screen;
    }

    /** Presses a button and waits until the server confirmed the step and the screen shows it. */
    private void step(WorkTimeActivity screen, View button, int confirmation, String title) throws InterruptedException {
        // The toast comes first: waiting only for the title could pass before the server confirmed
        // the step.
        button.performClick();
        waitForToast(app.getString(confirmation));
        waitForState(screen, title);
    }

    /** The rows of the day at the given position: one per entry, then the end row of a closed day. */
    private static LinearLayout dayRows(WorkTimeActivity screen, int day) {
        RecyclerView list = screen.findViewById(R.id.work_time_container);
        // A fresh holder bound to the position renders that day's rows without the list being laid
        // out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, day);
        return holder.itemView.findViewById(R.id.inner_work_time);
    }

    private static String rowText(LinearLayout rows, int row, int id) {
        // Text of one field in one row of a day.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void workDayIsStartedPausedResumedStoppedEditedAndDeleted() throws Exception {
        inCentralEuropeanTime(this::workDayInDefaultZone);
    }

    private void workDayInDefaultZone() throws Exception {
        settings().edit().putBoolean("debug_mode", true).commit(); // the screen then confirms each stored step
        ActivityController<WorkTimeActivity> firstScreen = openWorkTime();
        WorkTimeActivity screen = firstScreen.get();
        View playPause = screen.findViewById(R.id.play_pause_button);
        playPause.performClick(); // before a worker is chosen: nothing happens
        assertTrue(playPause.isClickable());
        // Until a worker is chosen, the title stays at the login state.
        assertEquals(app.getString(R.string.work_time_activity_login_state_title), screen.getSupportActionBar().getTitle().toString());
        // The worker choice appears asynchronously. Confirming it picks the first worker, whose
        // name then becomes the title.
        waitFor("worker choice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForState(screen, "Max Mustermann");

        // a day the web service does not store is dropped, and the buttons work again
        webServiceFails(500, "{\"result\":-1}");
        // With every web service call failing, starting a day leaves the list empty and the title
        // unchanged.
        playPause.performClick();
        waitForState(screen, "Max Mustermann");
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.work_time_container)).getAdapter().getItemCount());
        webServiceRecovers();

        // Start, pause and resume each need their own confirmation before the next press.
        step(screen, playPause, R.string.work_time_activity_toast_worklog_successfully_created, "Max Mustermann (Arbeit)");
        step(screen, playPause, R.string.work_time_activity_toast_break_started_successfully, "Max Mustermann (Pause)");
        step(screen, playPause, R.string.work_time_activity_toast_pause_successfully_ended, "Max Mustermann (Arbeit)");
        // a stop the web service does not store: the stored state comes back, and the buttons work
        webServiceFails(500, "{\"result\":-1}", "updateWorkLog");
        screen.findViewById(R.id.stop_button).performClick();
        waitForState(screen, "Max Mustermann (Arbeit)");
        webServiceRecovers();
        // A successful stop closes the day, and the title loses its state suffix.
        step(screen, screen.findViewById(R.id.stop_button), R.string.work_time_activity_toast_worklog_successful_update, "Max Mustermann");

        // A second screen loads the day from the web service, not from the first screen.
        ActivityController<WorkTimeActivity> reopenedScreen = openWorkTime();
        WorkTimeActivity reopened = reopenedScreen.get();
        RecyclerView list = reopened.findViewById(R.id.work_time_container);
        waitFor("stored day", () -> list.getAdapter().getItemCount() == 1);
        LinearLayout rows = dayRows(reopened, 0);
        // Three entries (work, pause, resumed work) and the end row of the closed day.
        assertEquals(4, rows.getChildCount());
        assertEquals("Arbeit", rowText(rows, 0, R.id.inner_work_type));
        assertEquals("Pause", rowText(rows, 1, R.id.inner_work_type));
        assertEquals("Ende", rowText(rows, 3, R.id.inner_work_type));

        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        String storedStart = ((TextView) edit.findViewById(R.id.start_date)).getText().toString();
        edit.findViewById(R.id.start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1 of next year moves the start beyond the entry's end.
        date.updateDate(date.getDatePicker().getYear() + 1, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.Switch) edit.findViewById(R.id.work_time_switch)).setChecked(false);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is refused with a toast, and the dialog stays open for correction.
        assertEquals(app.getString(R.string.error_end_time_before_start_time), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // cancelled: the entry stays as it was
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unchanged = (AlertDialog) ShadowDialog.getLatestDialog();
        // After cancelling, a new dialog shows the stored values: switch on and the old start
        // date.
        assertTrue(((android.widget.Switch) unchanged.findViewById(R.id.work_time_switch)).isChecked());
        assertEquals(storedStart, ((TextView) unchanged.findViewById(R.id.start_date)).getText().toString());
        unchanged.dismiss();

        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog valid = (AlertDialog) ShadowDialog.getLatestDialog();
        valid.findViewById(R.id.start_date).performClick();
        // A start at 00:00 today lies before the entry's end, so this edit is valid.
        Calendar today = Calendar.getInstance();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        valid.findViewById(R.id.start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.Spinner) valid.findViewById(R.id.cost_center_spinner)).setSelection(1);
        valid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.work_time_activity_toast_worklog_successful_update));
        waitForState(reopened, "Max Mustermann");
        // The list now shows the new start time.
        assertTrue(rowText(dayRows(reopened, 0), 0, R.id.inner_time_stamp).startsWith("00:00:"));
        dayRows(reopened, 0).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog costCenter = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cost center choice was stored with the entry.
        assertEquals(1, ((android.widget.Spinner) costCenter.findViewById(R.id.cost_center_spinner)).getSelectedItemPosition());
        costCenter.dismiss();

        // The holder stays bound to day 0, so the same header can be long-clicked for both delete
        // attempts.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        // a delete the web service refuses: the day is listed again
        webServiceFails(500, "{\"result\":-1}", "deleteWorkLog");
        holder.itemView.findViewById(R.id.header_name).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused delete shows the error toast and puts the day back in the list.
        waitForToast(app.getString(R.string.work_time_activity_delete_working_day_dialog_error_message));
        waitFor("day listed again", () -> list.getAdapter().getItemCount() == 1);
        webServiceRecovers();

        holder.itemView.findViewById(R.id.header_name).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second, successful delete empties the list.
        waitForToast(app.getString(R.string.work_time_activity_toast_delete_working_day_dialog_success_message));
        waitForState(reopened, "Max Mustermann");
        assertEquals(0, list.getAdapter().getItemCount());

        firstScreen.pause().stop().destroy(); // GPS updates end with the screens
        reopenedScreen.pause().stop().destroy();
        // Once both screens are destroyed, no location listener is left registered.
        assertTrue(shadowOf(app.getSystemService(android.location.LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
