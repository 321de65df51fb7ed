/*
 * Uploads stored beacon sightings to the web service in one scheduled JobService run. onStartJob
 * creates the SQLite helper and the web-service client, then updateBeacon reads every stored
 * beacon row, turns each row into a JSON entry, wraps the list with the login details and any
 * stored access token, and sends it through BeaconWSClient. The reply handler writes an outcome
 * row through insertBeaconUpLoad. On any server reply it deletes the sent rows, and on the error
 * paths it calls Utility.stopStartAgain. dbHelper and mBeaconWSClient are lateinit and are set
 * only in onStartJob, so updateBeacon must not run before it.
 */
package vellemex.beaconprototype.beaconService

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import java.io.IOException
import vellemex.beaconprototype.Classes.BeaconStatus
import vellemex.beaconprototype.Classes.BeaconWSClient
import vellemex.beaconprototype.Classes.MySQLiteHelper
import vellemex.beaconprototype.R
import vellemex.beaconprototype.utils.LoginUserInfoHelper
import vellemex.beaconprototype.utils.TelephonyManagerHelper
import vellemex.beaconprototype.utils.Utility
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BeaconUpdateService : JobService() {

    val classTag = "MyServiceBeacon =========== BeaconUpdateService"
    private lateinit var dbHelper : MySQLiteHelper
    private lateinit var mBeaconWSClient : BeaconWSClient
    init {
        Configuration.Builder()
            .setJobSchedulerJobIdRange(0, 1000)
            .build()
    }

    /**
     * Both helpers are rebuilt on each job start, before updateBeacon reads them. Returning false
     * tells JobScheduler the job is complete when this method returns, and the upload reply is
     * handled later in the callback.
     */
    override fun onStartJob(params : JobParameters): Boolean {
        dbHelper = MySQLiteHelper(this)
        mBeaconWSClient = BeaconWSClient(this)
        Log.d(classTag,"=========== JOb Scheduled");
        updateBeacon()
        return false
    }

    /**
     * Returning false asks JobScheduler not to reschedule the job when it is stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }

    /**
     * Sends one request holding every stored beacon row. With no rows it only records a "No Data
     * to upload" outcome and does not call stopStartAgain.
     */
    private fun updateBeacon() {
        Log.d(classTag,"=========== updateBeacon Call===")
        val account = LoginUserInfoHelper.getAccount()
        val username = LoginUserInfoHelper.getUser()
        val password = LoginUserInfoHelper.getPassword()

        val beaconList = dbHelper.beacon
        if (beaconList.size > 0) {
            // When no device id is available, sender is sent as an empty string, so the key is
            // always present.
            // Rows stored while the request is in flight get higher ids and are kept by the reply.
            val lastSentId = beaconList[0].beaconID
            val imei: String = if (TelephonyManagerHelper.getDeviceId(applicationContext) != null) {
                TelephonyManagerHelper.getDeviceId(applicationContext)!!
            } else {
                ""
            }


            try {
                val beacons = JSONArray()
                for (beacon in beaconList) {
                    val beaconObj = JSONObject()
                    // Stored timestamps are in milliseconds, and integer division gives whole
                    // seconds, so 1234567 ms becomes 1234 s and the 567 ms are dropped.
                    val seconds: Long = beacon.beaconTimeStamp / 1000
                    beaconObj.put("beacon", beacon.beaconMac)
                    // Every entry is sent with status BEACON_FOUND, whatever the stored row holds.
                    beaconObj.put("status", BeaconStatus.BEACON_FOUND)
                    beaconObj.put("latitude", beacon.beaconLat.toDouble())
                    beaconObj.put("longitude", beacon.beaconLong.toDouble())
                    beaconObj.put("timestamp", seconds)
                    beaconObj.put("speed", beacon.beaconSpeed.toDouble())
                    beaconObj.put("rssi", beacon.beaconRSSI.toInt())
                    beaconObj.put("sender", imei)
                    beacons.put(beaconObj)
                }
                val jsonParams = JSONObject()
                val userPrefs = getSharedPreferences(
                    "Credentials",
                    Context.MODE_PRIVATE
                )
                // A missing token gives null, and org.json's put with a null value removes the
                // key, so the request then has no entraAccessToken field.
                val entraAccessToken = userPrefs.getString("entraAccessToken", null)
                jsonParams
                    .put("account", account)
                    .put("user", username)
                    .put("password", password)
                    .put("beacons", beacons)
                    .put("entraAccessToken", entraAccessToken)

                // credentials and token are kept out of the log
                Log.d(classTag,"=========== JOb beacons$beacons")
                // The handler methods run after the request completes, and they use the dbHelper
                // and lastSentId captured here.
                mBeaconWSClient.requestUpdateBeacon(
                    this, jsonParams,
                    object : JsonHttpResponseHandler() {
                        override fun onSuccess(
                            statusCode: Int,
                            headers: Array<Header>,
                            response: JSONObject
                        ) {
                            super.onSuccess(statusCode, headers, response)
                            val hasResult = response.has("result")

                            // Every server reply deletes the sent rows: result 0, a non-zero
                            // result, an unreadable result and a missing result. Those rows are
                            // never resent. Only the non-zero paths call stopStartAgain.
                            if (hasResult) {
                                try {

                                    // getInt also accepts a numeric string such as "0". A value
                                    // that cannot be converted throws JSONException, which goes to
                                    // the catch block below.
                                    val result = response.getInt("result")
                                    // record the upload outcome
                                    if (result == 0) {
                                        dbHelper.insertBeaconUpLoad(
                                            "Schedule Upload Success"
                                        )
                                        dbHelper.deleteBeacon(lastSentId)
                                        // optString does not throw when the message is missing, so
                                        // a success reply without a message still completes this
                                        // branch.
                                        Log.e(classTag, "===========  onSuccess true : " + response.optString("message"))




                                    } else {
                                        // If the reply has no message, getString throws before
                                        // this row is written, and the catch block records the
                                        // exception text instead.
                                        dbHelper.insertBeaconUpLoad(
                                            "Schedule Upload Failed Reason: " + response.getString(
                                                "message"
                                            )
                                        )
                                        dbHelper.deleteBeacon(lastSentId)
                                       Utility.stopStartAgain(this@BeaconUpdateService,1)
                                        Log.e(classTag, "=========== onSuccess false : " + response.getString("message"))
                                    }

                                    Log.e(classTag, "=========== onSuccess result : $result")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    Log.e(classTag, "onSuccess false : " + e.message)
                                    Utility.stopStartAgain(this@BeaconUpdateService,1)
                                    dbHelper.insertBeaconUpLoad(
                                        "Schedule Upload Failed Reason : " + e.message
                                    )
                                    dbHelper.deleteBeacon(lastSentId)
                                }
                            } else {
                                dbHelper.insertBeaconUpLoad("Schedule Upload Failed Reason")
                                dbHelper.deleteBeacon(lastSentId)
                                Log.e(
                                    classTag, "=========== onSuccess false :" + getString(
                                        R.string.error_no_result
                                    )
                                )
                                Utility.stopStartAgain(this@BeaconUpdateService,1)
                            }
                        }

                        // A failure without a body, or with a JSON body, arrives here.
                        override fun onFailure(
                            statusCode: Int,
                            headers: Array<Header>?,
                            throwable: Throwable,
                            errorResponse: JSONObject?
                        ) {
                            // In Kotlin, toString on a null JSONObject yields "null", so a failure
                            // without a body still forwards a string to the overload below, and
                            // both kinds of failure share one handling.
                            onFailure(statusCode, headers, errorResponse.toString(), throwable)
                        }

                        override fun onFailure(
                            statusCode: Int,
                            headers: Array<Header>?,
                            responseString: String?,
                            throwable: Throwable
                        ) {
                            // Neither failure path calls deleteBeacon, so the sent rows stay in
                            // the table for any later run of updateBeacon.
                            super.onFailure(statusCode, headers, responseString, throwable)
                            Log.e(classTag, "=========== onFailure  : " + throwable.message)
                            // This check looks for the exception name inside the message text.
                            // Only messages that contain it get the connectivity wording, and all
                            // others record the raw message.
                            if (throwable.message?.contains("UnknownHostException") == true) {
                                dbHelper.insertBeaconUpLoad(
                                    "Schedule Upload Failed Reason : " +
                                            " Not able to connect with server. Please check your internet connection if it has limited connectivity"
                                )

                            } else {
                                dbHelper.insertBeaconUpLoad(
                                    "Schedule Upload Failed Reason : " + throwable.message
                                )
                            }
                            Utility.stopStartAgain(this@BeaconUpdateService,1)
                        }
                    }
                )
            } catch (e: IOException) {
                // This path records a failure and calls stopStartAgain but does not delete any
                // rows.
                dbHelper.insertBeaconUpLoad(
                    "Schedule Upload Failed Reason : " + e.message
                )

                Utility.stopStartAgain(this@BeaconUpdateService,1)
                Log.e(classTag, "===========  : " + e.message)

                e.printStackTrace()
            }
        } else {
            dbHelper.insertBeaconUpLoad(
                "Schedule Upload Failed Reason :  No Data to upload"
            )

            Log.e(classTag, "=========== No data : ")
        }
    }
}
