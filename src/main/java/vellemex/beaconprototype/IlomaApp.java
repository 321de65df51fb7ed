/*
 * Application subclass that, when the process starts, installs a global crash handler, opens the
 * "Setttings" preferences and loads the accepted beacon list from the local database into static
 * fields for other code to read. getInstance returns the object stored in onCreate, so it is null
 * until the framework has created the application.
 */
package vellemex.beaconprototype;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import vellemex.beaconprototype.Classes.AcceptedBeacon;
import vellemex.beaconprototype.Classes.MySQLiteHelper;

public class IlomaApp extends Application
{
	private static IlomaApp instance = null;
	public static Dialog mBluetoothDialog;
	public static ArrayList<AcceptedBeacon> serverBeaconList;

	MySQLiteHelper dbHelper = new MySQLiteHelper(this);

	public static String myDateFormat = "dd-MM-yyyy HH:mm:ss";
	public static SharedPreferences userPrefs;
	@Override
	public void onCreate()
	{
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(e);
			}
		});
		instance = this;

		userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);

		mBluetoothDialog = new Dialog(this);

		try
		{
			// If loading fails, the exception is printed and serverBeaconList stays null.
			serverBeaconList = dbHelper.getAcceptedBeacon();
			Log.d("IlomaDatabaseLog", "Fetched accepted beacon list from database. Number of beacons: " + (serverBeaconList != null ? serverBeaconList.size() : 0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the message and stack trace through the database helper and then exits with status 1.
	 * The previous default handler is replaced, not called.
	 */
	private void handleUncaughtException(Throwable e) {
		// Save exception details to the database
		String exceptionDetails = e.getMessage() + "\n" + Log.getStackTraceString(e);
		dbHelper.insertLog(exceptionDetails);

		// Terminate the app
		System.exit(1);
	}
	/**
	 * Instance getter
	 * @return  AppInstance
	 */
	public static IlomaApp getInstance()
	{
		return instance;
	}
}
