/*
 * Runs the login screen, which offers two ways in: a form login with account, username and
 * password, and an MSAL interactive sign-in whose access token is sent to the backend. Both paths
 * first gather runtime permissions through Dexter, then check that location is on and that the app
 * may draw overlays, and only then call BeaconWSClient. A response with result 0 saves credentials
 * and login flags to shared preferences, opens DeviceListActivity, schedules a periodic worker and
 * starts the beacon foreground service. onResume skips the form entirely when the saved isLogin
 * flag is already true. The two ActivityResult launchers bring the user back from system settings
 * screens into the matching login path.
 */
package vellemex.beaconprototype.Activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.loopj.android.http.JsonHttpResponseHandler
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import cz.msebera.android.httpclient.Header

import java.util.concurrent.TimeUnit

import vellemex.beaconprototype.Classes.BeaconWSClient
import vellemex.beaconprototype.Classes.CommonUtils
import vellemex.beaconprototype.R
import vellemex.beaconprototype.beaconService.MyServiceBeacon
import vellemex.beaconprototype.beaconService.MyWorker
import vellemex.beaconprototype.utils.PermissionsManager
import vellemex.beaconprototype.utils.Utility

import org.json.JSONException
import org.json.JSONObject

/**
 * onCreate must run before any other member is used, because it assigns client, errorTV and
 * locationManager, which the rest of the class reads with !!.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Log tag used by the lifecycle, service and permission logs; TAG is used only by the
     * READ_PHONE_STATE permission path.
     */
    private val classTag: String = "dataClassLogin"
    /**
     * Unique name for the periodic work; with the KEEP policy, repeated scheduling under this name
     * leaves an already queued request in place.
     */
    private val UNIQUE_WORK_NAME = "StartMyServiceViaWorker"

    var TAG: String = "LoginActivity"
    /**
     * Created in onCreate; accountForMode, loginClick, loginClickWithToken and login all
     * dereference it with !!.
     */
    var client: BeaconWSClient? = null

    /**
     * Shows validation, network and server error text; checkNetworkState and validLogin write to
     * it but never clear it.
     */
    var errorTV: TextView? = null
    /**
     * Kept so onStop can dismiss the location prompt and the negative button can close it.
     */
    private var locationDialog: AlertDialog? = null
    /**
     * Replaced by a new dialog on each initProgressDialog call, so the response handlers dismiss
     * whichever dialog was created last.
     */
    var progress: ProgressDialog? = null
    /**
     * Set in onCreate and passed with !! to PermissionsManager.isLocationEnabled in the permission
     * callbacks.
     */
    var locationManager: LocationManager? = null

    /**
     * Returns from settings screens opened on the form-login path and, on RESULT_OK, runs
     * loginClick.
     */
    lateinit var resultLauncher: ActivityResultLauncher<Intent>
    /**
     * Returns from settings screens opened on the MSAL path and, on RESULT_OK, starts the
     * interactive sign-in.
     */
    lateinit var entraresultLauncher: ActivityResultLauncher<Intent>
    /**
     * Registration runs during construction because androidx requires registerForActivityResult to
     * be called before the activity reaches STARTED.
     */
    init {
        val activity = this
        resultLauncher =
            registerForActivityResult<Intent, ActivityResult>(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    // Form values are read again here, so a login resumed after the overlay screen
                    // uses whatever the fields hold at that moment.
                    activity.loginClick()
                }
            }

        entraresultLauncher =  registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()
        )  { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // When msalApp is still null, the ?. call skips the sign-in and nothing else
                // happens.
                activity.msalApp?.signIn(activity, null, activity.SCOPES, activity.getAuthInteractiveCallback())
            }
        }
    }

    /**
     * Assigned asynchronously in the onCreated callback; it stays null until MSAL finishes
     * creating the application, or for good if creation fails.
     */
    private var msalApp: ISingleAccountPublicClientApplication? = null
    private val SCOPES = arrayOf("User.Read") // Microsoft Graph scope
    /**
     * Sets up the form, starts MSAL creation in the background, prefills stored credentials and
     * wires both buttons. The early permission chain only starts a request when something is
     * missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        errorTV = findViewById<View>(R.id.error_message) as TextView
        errorTV!!.text = ""
        // With no active network, this check writes an error to errorTV and skips the permission
        // requests entirely.
        if(checkNetworkState()) {
            // Missing coarse location, fine location or either Bluetooth permission on Android 12
            // and later starts the MSAL permission path. Missing background location on Android 10
            // and later starts the background request, which continues into the MSAL path after a
            // grant. With everything granted, no branch runs and nothing starts.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                loginWithEnPermission()
            } else if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                loginWithEnPermission()
            } else if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                // Background location is requested on its own because the platform will not grant
                // it alongside foreground location in one request.
                backgroundEnPermission()
            } else if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                loginWithEnPermission()
            } else if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                loginWithEnPermission();
            }
        }

        // Reads its settings from the msal_config raw resource. Until onCreated fires, taps on the
        // Entra button do nothing because msalApp is null.
        PublicClientApplication.createSingleAccountPublicClientApplication(this, R.raw.msal_config, object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
            override fun onCreated(application: ISingleAccountPublicClientApplication) {
                msalApp = application
            }
            // Failure only shows a toast and a log entry; msalApp stays null, so every later
            // sign-in call is skipped.
            override fun onError(exception: MsalException) {
                val errorMessage = "Error creating MSAL application: ${exception.message}"
                Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_LONG).show()
                Log.e("LoginActivity", errorMessage, exception)
            }
        });
        // The toolbar is set as the action bar and then hidden at once.
        val toolbar: Toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
        // workerId is overwritten with the string "-1" every time this screen is created, before
        // any login runs.
        val prefs =
            getSharedPreferences("Setttings", MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putString("workerId", "-1")
        edit.apply()
        // Stored credentials are prefilled. The account is saved without the leading '+' that
        // accountForMode strips, so a non-life-mode account appears here without its prefix.
        var account: String? =
            getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", "")
        var username: String? =
            getSharedPreferences("Credentials", MODE_PRIVATE).getString("user", "")
        var password: String? =
            getSharedPreferences("Credentials", MODE_PRIVATE).getString("password", "")

        (findViewById<View>(R.id.account) as TextView).text = account
        (findViewById<View>(R.id.username) as TextView).text = username
        (findViewById<View>(R.id.password) as TextView).text = password
        // The client takes this activity as its context; accountForMode later calls setBaseUrl on
        // it.
        client = BeaconWSClient(this)
        // The cast to a nullable type leaves locationManager null if the service is unavailable;
        // later calls dereference it with !!.
        locationManager =
            this.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        val loginButton = findViewById<Button>(R.id.loginButton)
        // The login button checks the form, then the network, then the permissions. Every branch
        // except missing background location on Android 10+ leads to loginWithPermission, which
        // requests the foreground set again and continues to loginClick once everything is
        // granted.
        loginButton.setOnClickListener {
            // validLogin fails on a blank account or password; the username is not checked.
            if (validLogin()) {
                if (checkNetworkState()) {
                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        loginWithPermission()
                    } else if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        loginWithPermission()
                    } else if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ) {
                        // After a background-location grant, backgroundPermission calls
                        // loginWithPermission, so the form login continues from there.
                        backgroundPermission()
                    } else if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        loginWithPermission()
                    } else if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        loginWithPermission();
                    } else {
                        // Even with everything already granted, the path goes through
                        // loginWithPermission; Dexter reports the granted set and the location and
                        // overlay checks still run.
                        loginWithPermission();
                    }
                }
            }
        }

        val entraButton = findViewById<Button>(R.id.loginEntraButton)
        entraButton.setOnClickListener {
            // Starts sign-in without the permission, location or overlay checks that the form
            // button performs. If MSAL is not ready yet, the tap does nothing.
            msalApp?.signIn(this, null, SCOPES, getAuthInteractiveCallback())
        }
    }

    /**
     * Repeats the preference reset and field prefill from onCreate and also clears the error text.
     */
    private fun initializeViews() {
        val prefs = getSharedPreferences("Setttings", MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putString("workerId", "-1")
        edit.apply()

        val account = getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", "")
        val username = getSharedPreferences("Credentials", MODE_PRIVATE).getString("user", "")
        val password = getSharedPreferences("Credentials", MODE_PRIVATE).getString("password", "")

        findViewById<TextView>(R.id.account).text =account
        findViewById<TextView>(R.id.username).text =username
        findViewById<TextView>(R.id.password).text =password
        findViewById<TextView>(R.id.error_message).text=""
    }
    /**
     * Each call builds a new callback object. Only a successful result that carries a non-null
     * access token moves on to the backend call.
     */
    private fun getAuthInteractiveCallback(): AuthenticationCallback {
        return object : AuthenticationCallback {
            /**
             * A null result or null token is logged as a success, but no backend login follows.
             */
            override fun onSuccess(authenticationResult: IAuthenticationResult?) {
                // Success response with access token
                val accessToken = authenticationResult?.accessToken
                Log.d("LoginActivity", "Login successful.")

                // Proceed with the backend login using the token
                if (accessToken != null) {
                    // The token is the only identity sent onward; loginClickWithToken fills the
                    // form fields with empty strings.
                    loginClickWithToken(accessToken)
                }
            }

            /**
             * A null exception gives the text "Login failed: null".
             */
            override fun onError(exception: MsalException?) {
                val errorMessage = "Login failed: ${exception?.message}"
                Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_LONG).show()
                Log.e("LoginActivity", errorMessage, exception)
            }

            /**
             * A cancelled sign-in leaves the screen as it was and only shows a toast.
             */
            override fun onCancel() {
                // User cancelled the login flow
                val message = "Login cancelled"
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                Log.d("LoginActivity", message)
            }
        }
    }


    /**
     * Builds a new indeterminate spinner whose Cancel button only closes the dialog; the HTTP
     * request already sent keeps running.
     */
    private fun initProgressDialog() {
        progress = ProgressDialog(this)
        progress!!.setMessage(getString(R.string.login_activity_progress_dialog_logging_in_message))
        progress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progress!!.isIndeterminate = true
        // Cancel dismisses only the dialog. A response that arrives later is still handled and may
        // still navigate away.
        progress!!.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.btn_cancel),
            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
        // Any exception from show is ignored, so a failed show does not stop the login request
        // that follows it.
        try {
            progress!!.show()
        } catch (e: Exception) {
        }
    }

    /**
     * The login check runs on every resume, not only on first creation. This lets a user whose
     * isLogin flag is already saved skip straight past the form.
     */
    override fun onResume() {
        super.onResume()
        Log.d(classTag, "onResume")

        // Check if user is already logged in
        if (isLoggingIn()) {
            // openMainScreen calls finish, but the two calls below still run in this same pass.
            openMainScreen()
            startServiceViaWorker()
            startBeaconService()  // Ensure it's started for logged-in users
        } else {
            Log.d(classTag, "not login")
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(classTag, "onStart")
    }

    /**
     * Starts the beacon service only when CommonUtils reports it is not already running, so
     * repeated calls from onResume and from each login do not start it twice.
     */
    fun startBeaconService() {
        Log.d(classTag, "startService called")
        if (!CommonUtils.isServiceRunning(this, MyServiceBeacon::class.java)) {
            val serviceIntent = Intent(this, MyServiceBeacon::class.java)
            // From Android 8.0, a background-capable service must be started with
            // startForegroundService, and the platform then expects the service to call
            // startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

    /**
     * Shows a non-cancelable dialog that sends the user to the system location settings. This
     * screen does not resume the login afterwards; the user has to press the button again.
     */
    private fun promptForLocation() {
        val activity = this
        val dialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.location_services_disabled))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.btn_ok)
                ) { paramDialogInterface: DialogInterface?, paramInt: Int ->
                    val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // NEW_TASK is required because the intent is started from the application
                    // context rather than from an activity.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.application.startActivity(myIntent)
                }
                .setNegativeButton(
                    getString(R.string.btn_cancel)
                ) { paramDialogInterface: DialogInterface?, paramInt: Int ->
                    locationDialog!!.dismiss()
                }
        // The dialog is kept in locationDialog so that onStop and the Cancel button can close it.
        locationDialog = dialogBuilder.create()
        locationDialog!!.show()
    }

    /**
     * Closes any open location dialog and drops the reference, so no dialog window stays attached
     * once the activity is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        if (locationDialog != null) {
            if (locationDialog!!.isShowing()) {
                locationDialog!!.dismiss()
            }
            locationDialog = null
        }
    }

    /**
     * finish removes the login screen from the back stack, so Back from DeviceListActivity does
     * not return here.
     */
    private fun openMainScreen() {
        val activity: Activity = this
        val i = Intent(activity, DeviceListActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * Writes the three form values to "Credentials" and sets autoLoginEnabled in "Setttings".
     * apply writes asynchronously, and the method returns true in every case.
     */
    private fun saveCredentials(
        account: String,
        username: String,
        password: String
    ): Boolean {
        // Save credentials
        val userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE)
        val editor = userPrefs.edit()
        editor.putString("account", account)
        editor.putString("user", username)
        editor.putString("password", password)
        // The password is stored exactly as it was typed, after trimming.
        editor.apply()

        // Set a flag to enable auto-login
        val prefs = getSharedPreferences("Setttings", MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putBoolean("autoLoginEnabled", true)
        edit.apply()

        // The caller ignores this return value.
        return true
    }

    /**
     * Sets the isLogin flag that onResume reads; nothing in this class sets it back to false.
     */
    private fun setLoggingIn() {
        val prefs = getSharedPreferences("isLogin", MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putBoolean("isLogin", true)
        edit.apply()
    }

    /**
     * Defaults to false, so a fresh install always shows the form.
     */
    private fun isLoggingIn(): Boolean {
        val prefs = getSharedPreferences("isLogin", MODE_PRIVATE)
        return prefs.getBoolean("isLogin",false)
    }

    /**
     * The trim predicate it <= ' ' removes leading and trailing spaces and control characters, so
     * a password of "  " becomes "" and fails the check.
     */
    fun validLogin(): Boolean {
        val account =
            (findViewById<View>(R.id.account) as TextView).text.toString().trim { it <= ' ' }
        val password =
            (findViewById<View>(R.id.password) as TextView).text.toString().trim { it <= ' ' }
        // Only the account and the password are required; an empty username passes.
        if (account.equals("")
            || password.equals("")
        ) {
            errorTV!!.text = getString(R.string.login_data_missing)
            return false
        }
        return true
    }

    /**
     * Treats a null activeNetworkInfo as offline and shows the message. On success the old message
     * stays on screen.
     */
    private fun checkNetworkState(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo == null) {
            errorTV!!.text = getString(R.string.check_internet_connection)
        }
        // The getter is called a second time here, so this result reflects the network state at
        // this moment.
        return connectivityManager.activeNetworkInfo !== null
    }

    /**
     * A leading '+' selects life_mode false and is removed, so "+abc" becomes "abc". Any other
     * first character sets life_mode true and returns the account unchanged. The account must not
     * be empty, because account[0] is read without a length check; the button path guarantees this
     * through validLogin.
     */
    fun accountForMode(account: String): String {
        var result = account
        // life_mode is written before setBaseUrl, and both happen before the caller sends its
        // request. That way the client sees the mode for this attempt.
        if (account[0] == '+') {
            val userPrefs =
                getSharedPreferences("Setttings", MODE_PRIVATE)
            val editor = userPrefs.edit()
            editor.putBoolean("life_mode", false)
            editor.apply()
            client!!.setBaseUrl(this)
            // substring(1, length) removes only the first '+', so "++abc" becomes "+abc".
            result = account.substring(1, account.length)
        } else {
            val userPrefs =
                getSharedPreferences("Setttings", MODE_PRIVATE)
            val editor = userPrefs.edit()
            editor.putBoolean("life_mode", true)
            editor.apply()
            // setBaseUrl is called on both branches, so each login attempt resets the client's
            // base URL for the chosen mode.
            client!!.setBaseUrl(this)
        }
        return result
    }

    /**
     * The reverse of accountForMode: when auto-login is on, a credential is stored and life_mode
     * is false, it puts the '+' back in front of the stored account in the field.
     */
    fun checkIfDataSaved() {
        // A stored user or password alone is enough to pass the middle check, even when the stored
        // account is empty. In that case the field becomes just "+".
        if (getSharedPreferences("Setttings", MODE_PRIVATE)
                .getBoolean("autoLoginEnabled", false) && (getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", "") != ""
                    || getSharedPreferences("Credentials", MODE_PRIVATE).getString("user", "") != ""
                    || getSharedPreferences("Credentials", MODE_PRIVATE).getString("password", "") != "")
            && !getSharedPreferences("Setttings", MODE_PRIVATE)
                .getBoolean("life_mode", true)
        ) {
            (findViewById<View>(R.id.account) as TextView).text =
                "+" + getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", "")
        }
    }

    /**
     * Requests whatever PermissionsManager reports as missing, under
     * READ_PHONE_STATE_REQUEST_CODE, and sends the result to onRequestPermissionsResult.
     */
    private fun askForAppPermissions() {
        Log.d(TAG, "asking for permissions")
        val missingPermissions: List<String> = PermissionsManager.getMissingPermissions()
        // The list is copied into an array because ActivityCompat.requestPermissions takes an
        // array of permission names.
        val missingPerms = arrayOfNulls<String>(missingPermissions.size)
        for (i in missingPermissions.indices) {
            missingPerms[i] = missingPermissions.get(i)
        }
        // With an empty list, no request is made and no callback follows.
        if (missingPermissions.size > 0) {
            ActivityCompat.requestPermissions(
                this,
                missingPerms,
                READ_PHONE_STATE_REQUEST_CODE
            )
        }
    }

    /**
     * Handles only the request sent by askForAppPermissions; the Dexter requests deliver their
     * results to their own listeners.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            // Only the first permission in the result decides whether this counts as granted; the
            // full set is then checked again through PermissionsManager.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission has been granted by user")
                // If location services are off once every permission is in place, the user is sent
                // to the location settings prompt.
                if (PermissionsManager.getMissingPermissions().isEmpty()) {
                    if (!PermissionsManager.isLocationEnabled(locationManager!!)) {
                        promptForLocation()
                    }
                    }

            } else {
                Log.i(TAG, "Permission has been denied by user")
            }
        }
    }

    /**
     * Schedules MyWorker every 16 minutes, which is above WorkManager's 15-minute minimum. KEEP
     * means that a request already queued under UNIQUE_WORK_NAME stays as it is and this new one
     * is discarded.
     */
    private fun startServiceViaWorker() {
        Log.d(classTag, "startServiceViaWorker called")
        val workManager = WorkManager.getInstance(this)
        val request = PeriodicWorkRequest.Builder(
            MyWorker::class.java,
            16,
            TimeUnit.MINUTES
        ).build()
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    //Permissions
    private fun loginWithPermission() {
        // Requests the foreground permissions for the form login; Bluetooth scan and connect are
        // added only on Android 12 and later, where they exist. A full grant leads on through
        // location services and the overlay permission to loginClick.
        val activity = this
        val permission: MutableList<String> = ArrayList()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission += Manifest.permission.BLUETOOTH_SCAN
            permission += Manifest.permission.BLUETOOTH_CONNECT
            permission += Manifest.permission.READ_PHONE_STATE
            permission += Manifest.permission.ACCESS_COARSE_LOCATION
            permission += Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            permission += Manifest.permission.READ_PHONE_STATE
            permission += Manifest.permission.ACCESS_COARSE_LOCATION
            permission += Manifest.permission.ACCESS_FINE_LOCATION
        }

        // Dexter asks only for permissions not yet granted and reports the whole list, so calling
        // this with everything granted goes straight to onPermissionsChecked.
        Dexter.withContext(this)
            .withPermissions(permission)
            .withListener(object : MultiplePermissionsListener {
                // The granted check and the permanent-denial check are separate ifs. A plain
                // denial that is not permanent matches neither, so the flow simply stops.
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {


                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        Log.d(classTag," areAllPermissionsGranted : ")
                        // With location services off, the login stops at the prompt, and the
                        // button must be pressed again afterwards.
                        if (!PermissionsManager.isLocationEnabled(locationManager!!)) {
                            promptForLocation()
                        } else {
                            // The overlay permission is a special setting granted from a system
                            // screen rather than a runtime dialog, so its result comes back
                            // through resultLauncher.
                            if (!Settings.canDrawOverlays(activity)) {
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                // resultLauncher calls loginClick only on RESULT_OK.
                                resultLauncher.launch(intent)
                            } else {
                                loginClick()
                            }
                        }

                    }

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        // show alert dialog navigating to Settings
                        Log.d(classTag," notPermissionsGranted : ")
                        // A permanently denied permission can only be changed in app settings, so
                        // the dialog links there.
                        showSettingsDialog()
                    }
                }

                // continuePermissionRequest shows the system dialog again without any explanation
                // screen in between.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    // With a null token, the request stays pending and onPermissionsChecked is not
                    // called.
                    if (token != null) {
                        token.continuePermissionRequest()
                    }
                }
            }).withErrorListener {
                // Dexter errors appear only as a toast showing the error name.
                Utility.toast(
                    activity,
                    it.name
                )
            }.check()
    }

    /**
     * Same permission set and checks as loginWithPermission, but it ends in the MSAL sign-in, and
     * settings screens return through entraresultLauncher.
     */
    private fun loginWithEnPermission() {
        val activity = this
        val permission: MutableList<String> = ArrayList()
        // The permission list is built the same way as in loginWithPermission, so both login paths
        // require the same grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission += Manifest.permission.BLUETOOTH_SCAN
            permission += Manifest.permission.BLUETOOTH_CONNECT
            permission += Manifest.permission.READ_PHONE_STATE
            permission += Manifest.permission.ACCESS_COARSE_LOCATION
            permission += Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            permission += Manifest.permission.READ_PHONE_STATE
            permission += Manifest.permission.ACCESS_COARSE_LOCATION
            permission += Manifest.permission.ACCESS_FINE_LOCATION
        }

        // onCreate and checkAndRequestPermissions use this request to collect permissions before
        // the MSAL sign-in.
        Dexter.withContext(this)
            .withPermissions(permission)
            .withListener(object : MultiplePermissionsListener {
                // The granted check and the permanent-denial check are separate ifs, so a plain
                // denial that is not permanent ends the flow without a message.
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {


                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        Log.d(classTag," areAllPermissionsGranted : ")
                        // With location services off, the sign-in does not start; the user has to
                        // act again after changing the setting.
                        if (!PermissionsManager.isLocationEnabled(locationManager!!)) {
                            promptForLocation()
                        } else {
                            // The overlay screen returns through entraresultLauncher, which starts
                            // the sign-in on RESULT_OK.
                            if (!Settings.canDrawOverlays(activity)) {
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName")
                                )
                                // Control comes back through the init-block handler for
                                // entraresultLauncher, not here.
                                entraresultLauncher.launch(intent)
                            } else {
                                // the sign-in hands its token on to loginClickWithToken
                                msalApp?.signIn(activity, null, SCOPES, getAuthInteractiveCallback())
                            }
                        }

                    }

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        // show alert dialog navigating to Settings
                        Log.d(classTag," notPermissionsGranted : ")
                        // The MSAL variant of the settings dialog returns through
                        // entraresultLauncher.
                        showEnSettingsDialog()
                    }
                }

                // With a null token, the request stays pending and no result arrives.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    if (token != null) {
                        token.continuePermissionRequest()
                    }
                }
            }).withErrorListener {
                // A Dexter error shows only its name as a toast.
                Utility.toast(
                    activity,
                    it.name
                )
            }.check()
    }


    /**
     * Requests background location alone. A grant continues into loginWithPermission for the rest
     * of the form-login permissions, and a permanent denial leads to the settings dialog.
     */
    private fun backgroundPermission() {
        // onSameThread makes Dexter call the listener on the thread that called check, here the
        // main thread from the click handler.
        Dexter.withContext(this)
            .withPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                // A null report is ignored, so the flow stops without any message.
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        if (report.areAllPermissionsGranted()) {
                            // loginWithPermission asks for the foreground set again; permissions
                            // that are already granted only show up as granted in its report.
                            loginWithPermission()
                        }
                        // The granted and permanent-denial checks are independent, so both can run
                        // for one report.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    if (token != null) {
                        token.continuePermissionRequest()
                    }
                }
            }).withErrorListener(
                object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {

                    }
                }).onSameThread().check()
    }

    /**
     * The MSAL counterpart of backgroundPermission: a grant continues into loginWithEnPermission,
     * and a permanent denial leads to the MSAL settings dialog.
     */
    private fun backgroundEnPermission() {
        Dexter.withContext(this)
            .withPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                // A null report ends the flow without a message.
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null) {
                        if (report.areAllPermissionsGranted()) {
                            // Re-enters the MSAL permission path, which ends in signIn once
                            // location and overlay checks pass.
                            loginWithEnPermission()
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showEnSettingsDialog()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest?>?,
                    token: PermissionToken?
                ) {
                    if (token != null) {
                        token.continuePermissionRequest()
                    }
                }
            }).withErrorListener(
                object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {

                    }
                }).onSameThread().check()
    }



    // navigating user to app settings
    private fun showSettingsDialog() {
        // Opens this app's details page in system settings through resultLauncher. The form login
        // resumes only if that screen returns RESULT_OK.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton(
            "GOTO SETTINGS"
        ) { dialog, which ->
            dialog.cancel()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri =
                Uri.fromParts("package", this.packageName, null)
            intent.data = uri
            // The dialog is cancelled before launching, so it is already gone when the user comes
            // back.
            resultLauncher.launch(intent)
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialog.cancel() }
        builder.show()
    }

    /**
     * Identical to showSettingsDialog except that the return goes through entraresultLauncher, so
     * coming back resumes the MSAL sign-in.
     */
    private fun showEnSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton(
            "GOTO SETTINGS"
        ) { dialog, which ->
            dialog.cancel()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri =
                Uri.fromParts("package", this.packageName, null)
            intent.data = uri
            // Returns to the init-block handler that calls msalApp?.signIn on RESULT_OK.
            entraresultLauncher.launch(intent)
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialog.cancel() }
        builder.show()
    }

    /**
     * Sends the form values to the backend. With result 0, the session is stored and the app moves
     * to the main screen; any other result shows the server message. Network or HTTP failures show
     * a fixed connection error. Expects onCreate to have run and the account field to be
     * non-empty.
     */
    fun loginClick() {
        initProgressDialog()
        // accountForMode runs before the request, so life_mode and the client's base URL are set
        // for this attempt, and the '+' prefix never reaches the server.
        val account =
            accountForMode((findViewById<View>(R.id.account) as TextView).text.toString().trim { it <= ' ' })
        val username =
            (findViewById<View>(R.id.username) as TextView).text.toString().trim { it <= ' ' }
        val password =
            (findViewById<View>(R.id.password) as TextView).text.toString().trim { it <= ' ' }
        // The handler methods below refer to account, username and password as captured here, so
        // later edits to the fields do not change what gets saved.
        client!!.login(
            this,
            account,
            username,
            password,
            object : JsonHttpResponseHandler() {
                // The progress dialog is closed first, on the UI thread, whatever the response
                // holds.
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    response: JSONObject
                ) {
                    super.onSuccess(statusCode, headers, response)
                    // Dismissal is posted to the UI thread, so it may happen after the code below
                    // has already run.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            progress!!.dismiss()
                        }
                    })
                    // A response without a result key only shows the generic error toast.
                    if (response.has("result")) {
                        try {
                            // Only a result of exactly 0 counts as success; getInt throws
                            // JSONException for a non-numeric value, which is only printed.
                            if (response.getInt("result") == 0) {
                                setLoggingIn()
                                // The account saved here has the '+' already removed;
                                // checkIfDataSaved adds it back for display when life_mode is
                                // false.
                                saveCredentials(account, username, password)
                                openMainScreen()
                                startServiceViaWorker()
                                startBeaconService()
                            } else {
                                // getString throws JSONException if the message key is missing,
                                // and the catch below only prints it, so the user sees nothing.
                                errorTV!!.text = response.getString("message")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        // The generic toast is shown when the response has no result key.
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.error_occurred),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // A JSON error body is turned into text and passed on. A null errorResponse
                // becomes the string "null", so both failure cases end in the handler below.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONObject?
                ) {
                    // With no qualifier, this call resolves to this object's own four-argument
                    // onFailure below.
                    onFailure(statusCode, headers, errorResponse.toString(), throwable)
                }

                // Failures with a text body arrive here directly; failures with a JSON body arrive
                // through the overload above.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseString: String?,
                    throwable: Throwable?
                ) {
                    // Dismisses the dialog and shows the fixed connection error. The status code
                    // and response text are not shown to the user.
                    progress!!.dismiss()
                    errorTV!!.text = getString(R.string.error_not_able_to_connect_with_server)
                }
            })
    }
    /**
     * Sends the MSAL access token to EntraLogin with empty account, username and password. The
     * account and user IDs are then taken from the first entry of the response's userdata array.
     */
    private fun loginClickWithToken(token: String? = null) {
        initProgressDialog()

        val prefs = getSharedPreferences("Credentials", MODE_PRIVATE)
        // These are empty literals, so the three log lines below always print empty values, and
        // the stored password later becomes "".
        val account = ""
        val username = ""
        val password = ""
        // The token itself is never logged; only the fact that token login is used.
        Log.d("LoginActivity", "Using token for login")

        Log.d("LoginActivity", "Account: $account")
        Log.d("LoginActivity", "Username: $username")
        Log.d("LoginActivity", "Password: $password")
        // Execute the API call
        client!!.EntraLogin(
            this,
            account,
            username,
            password,
            token, // Pass the access token here
            object : JsonHttpResponseHandler() {
                // The progress dialog is dismissed here before the response is examined. On
                // failure it is hidden rather than dismissed.
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    response: JSONObject
                ) {
                    super.onSuccess(statusCode, headers, response)
                    // Dismissal is posted to the UI thread and may run after the navigation below.
                    runOnUiThread {
                        progress!!.dismiss()
                    }

                    Log.d("LoginActivity", "API Response: $response") // Log the API response

                    // The full response is logged above this check, so logcat holds whatever the
                    // server returned, including userdata.
                    if (response.has("result")) {
                        try {
                            // Success needs both result 0 and at least one userdata entry. With
                            // result 0 and no entries, only an error is logged, the user stays on
                            // this screen, and nothing is saved.
                            if (response.getInt("result") == 0) {
                                // Extract userdata array
                                val userdataArray = response.optJSONArray("userdata")
                                if (userdataArray != null && userdataArray.length() > 0) {
                                    // Only the first userdata entry is used; any further entries
                                    // are ignored.
                                    val userdata = userdataArray.getJSONObject(0)
                                    val newAccountID = userdata.optString("accountID", "")
                                    val newUserID = userdata.optString("userID", "")
                                    // The stored username is the userID; optString returns "" for
                                    // a missing key, so a missing userID gives an empty saved
                                    // username.
                                    val newUsername = newUserID
                                    Log.d("LoginActivity", "Extracted user details: accountID=$newAccountID, userID=$newUserID, username=$newUsername")

                                    // The details are saved only when a token exists, but
                                    // setLoggingIn and the navigation below run in either case.
                                    token?.let { saveEnUserDetails(newAccountID, newUsername, password, it) }

                                    // The isLogin flag lets onResume skip this screen on later
                                    // launches.
                                    setLoggingIn()
                                    openMainScreen()
                                    startServiceViaWorker()
                                    startBeaconService()
                                } else {
                                    // No toast is shown in this case; the user only sees the
                                    // progress dialog close.
                                    Log.e("LoginActivity", "No userdata found in the API response")
                                }
                            } else {
                                // getString throws JSONException when message is missing, and the
                                // catch below handles it by logging.
                                val errorMessage = response.getString("message")
                                errorTV!!.text = errorMessage
                                Log.d("LoginActivity", "Error Message: $errorMessage") // Log the error message
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e("LoginActivity", "JSON Parsing Error", e) // Log JSON parsing error
                        }
                    } else {
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.error_occurred),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // A null errorResponse becomes the string "null" before it is passed to the text
                // overload.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONObject?
                ) {
                    // Resolves to this object's own four-argument onFailure below.
                    onFailure(statusCode, headers, errorResponse.toString(), throwable)
                }

                // Calls the handler's own base failure method first, then hides the dialog and
                // shows the throwable's message. A null throwable gives "API call failed: null".
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseString: String?,
                    throwable: Throwable?
                ) {
                    super.onFailure(statusCode, headers, responseString, throwable)
                    runOnUiThread {
                        // hide keeps the dialog object alive; the next initProgressDialog replaces
                        // the field with a new one.
                        progress!!.hide()
                    }

                    Log.e("LoginActivity", "API call failed: StatusCode=$statusCode, ResponseString=$responseString", throwable)
                    Toast.makeText(
                        this@LoginActivity,
                        "API call failed: ${throwable?.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    /**
     * Uses the same order of checks as onCreate, but when nothing is missing it opens the main
     * screen and starts the worker and service without any login call.
     */
    private fun checkAndRequestPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            loginWithEnPermission()
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            loginWithEnPermission()
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundEnPermission()
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            loginWithEnPermission()
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            loginWithEnPermission()
        } else {
            // This branch depends only on permissions, not on isLogin or any stored credentials.
            openMainScreen()
            startServiceViaWorker()
            startBeaconService()
        }
    }

    /**
     * Like saveCredentials, but it also stores the access token under entraAccessToken and logs
     * the saved account and user IDs.
     */
    private fun saveEnUserDetails(account: String, username: String, password: String, token: String) {
        // Save credentials
        val userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE)
        val editor = userPrefs.edit()
        editor.putString("account", account)
        editor.putString("user", username)
        editor.putString("password", password)
        // The token is stored alongside the other credentials in the private "Credentials"
        // preferences.
        editor.putString("entraAccessToken", token) // Store the access token
        editor.apply()

        // Set a flag to enable auto-login
        val prefs = getSharedPreferences("Setttings", MODE_PRIVATE)
        val edit = prefs.edit()
        // The MSAL path sets the same autoLoginEnabled flag as the form path, so checkIfDataSaved
        // treats the two the same.
        edit.putBoolean("autoLoginEnabled", true)
        edit.apply()

        Log.d("LoginActivity", "Saved user details: accountID=$account, userID=$username")
    }






    /**
     * Another form-login flow: permissions are requested through askForAppPermissions instead of
     * Dexter, and the overlay screen is opened with startActivityForResult under request code
     * 1234. The response handling matches loginClick, except that the dialog is hidden rather than
     * dismissed.
     */
    fun login() {
        // Missing permissions end this call after the request; onRequestPermissionsResult does not
        // call login again.
        if (!PermissionsManager.getMissingPermissions().isEmpty()) {
            askForAppPermissions()
        } else {
            // Location is checked only after every permission is in place, the same order as in
            // the Dexter paths.
            if (!PermissionsManager.isLocationEnabled(locationManager!!)) {
                promptForLocation()
            } else {
                // The overlay screen's result comes back under request code 1234, not through
                // either launcher.
                if (!Settings.canDrawOverlays(this)) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivityForResult(intent, 1234)
                } else {
                    // validLogin and checkNetworkState write their own error text when they fail,
                    // so nothing further is shown here.
                    if (validLogin()) {
                        if (checkNetworkState()) {
                            // Any exception from show is printed and the login continues, so the
                            // request is sent even when no dialog appears.
                            try {
                                progress!!.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            // accountForMode sets life_mode and the base URL before client.login
                            // is called, as in loginClick.
                            val account = accountForMode(
                                (findViewById<View>(R.id.account) as TextView).text.toString()
                                    .trim { it <= ' ' })
                            val username = (findViewById<View>(R.id.username) as TextView).text.toString()
                                .trim { it <= ' ' }
                            val password = (findViewById<View>(R.id.password) as TextView).text.toString()
                                .trim { it <= ' ' }
                            // Only onSuccess is overridden here, so failures go to
                            // JsonHttpResponseHandler's own handling.
                            client!!.login(
                                this,
                                account,
                                username,
                                password,
                                object : JsonHttpResponseHandler() {
                                    // Success handling follows loginClick: result 0 stores the
                                    // session and navigates, any other result shows the server
                                    // message.
                                    override fun onSuccess(
                                        statusCode: Int,
                                        headers: Array<Header>,
                                        response: JSONObject
                                    ) {
                                        super.onSuccess(statusCode, headers, response)
                                        // hide is posted to the UI thread and may run after
                                        // navigation has started.
                                        runOnUiThread {
                                            progress!!.hide()
                                        }

                                        if (response.has("result")) {
                                            try {
                                                // A non-numeric result throws JSONException, which
                                                // is only printed.
                                                if (response.getInt("result") == 0) {
                                                    setLoggingIn()
                                                    saveCredentials(account, username, password)
                                                    openMainScreen()
                                                    startServiceViaWorker()
                                                    startBeaconService()
                                                } else {
                                                    errorTV!!.text = response.getString("message")
                                                }
                                            } catch (e: JSONException) {
                                                e.printStackTrace()
                                            }
                                        } else {
                                            // The generic error toast is shown when the response
                                            // has no result key.
                                            Toast.makeText(
                                                this@LoginActivity,
                                                getString(R.string.error_occurred),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                })
                        }
                    }
                }
            }
        }
    }



    /**
     * Get a Device ID from the rawDeviceID
     * @param rawId the given id
     * @return the readable id (with :)
     */
    companion object {
        /**
         * Not used by any code in this class.
         */
        private val BLUETOOTH_REQUEST_CODE = 102
        /**
         * Passed to ActivityCompat.requestPermissions in askForAppPermissions and matched again in
         * onRequestPermissionsResult.
         */
        private val READ_PHONE_STATE_REQUEST_CODE = 101

        @JvmStatic
        fun rawIdToId(rawId: String): String {
            var id: String = rawId
            val idLength = id.length
            // No characters are validated, so any 12-character string is split into pairs.
            if (idLength == 12) {
                var s: String = ""
                var counter = 0
                // Each pass appends one character, so the loop runs 12 times and adds 6 colons.
                for (i in 0 until idLength) {
                    val s1 = id.substring(i, i + 1)
                    s += s1
                    counter++
                    if (counter == 2) {
                        // The counter resets after every second character, so a colon follows each
                        // pair, including the last one.
                        counter = 0
                        s += ":"
                    }
                }
                // The colon after the last pair is cut off before uppercasing, so the result is 17
                // characters long.
                id = s.substring(0, s.length - 1).uppercase()
            }
            // For any length other than 12, rawId is returned unchanged.
            return id
        }
    }
}
