/*
 * Startup activity that builds an identity for the user from saved preferences and device
 * accounts, gets or reuses a GCM registration id, posts these to the backend and then opens
 * MainActivity. onCreate first resolves the email and phone fields. It then either starts
 * RegisterTask, whose onPostExecute calls SendDatatoServer, or calls SendDatatoServer directly.
 * SendDatatoServer fills the shared nameValuePair list that SenderTask reads on its background
 * thread. SenderTask writes the server's reply to preferences through the shared editor, then
 * launches MainActivity and finishes. Fields such as email1 to email3, regid, appVersion and
 * update_required are set by earlier steps and read by later ones, so the order of calls in
 * onCreate matters.
 */
package com.sydaren.totonew;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMActivity extends Activity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	// Project number from Google Console

	protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Request code for the Play Services error dialog
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String USER_EMAIL_KEY = "user_email";
	private static final String USER_NAME_KEY = "user_name";
	private static final String USER_ID_KEY = "user_id";
	private static final String USER_DEVICE_NUMBER = "device_number";

	/**
	 * Filled from the server's JSON reply in SenderTask and copied into preferences there.
	 */
	private String win_no1, win_no2, win_no3, win_no4, win_no5, win_no6,
			win_no7, win_date, next_draw_date, avail_row_cnt, order_cnt;

	private String userEmail;
	private String userName;
	private String userMobileNo;

	private ProgressDialog progressDialog;

	private Context context;
	private SharedPreferences prefs;
	protected boolean isInternetPresent;
	private ConnectionDetector cd;
	protected String regid;
	private String appVersion;
	private String update_required;

	public Object httpResponse;
	private ArrayList<NameValuePair> nameValuePair;
	private String user_id;

	private GoogleCloudMessaging gcm;
	private Intent mainIntent;
	private SharedPreferences.Editor editor;
	private String email1="",email2="",email3="";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gcm_new);

		context = getApplicationContext();

		// check connection detector object
		cd = new ConnectionDetector(getApplicationContext());

		// Every read and write in this class uses this one private preferences file; the single
		// editor made here is reused by all later writes, including those from the background
		// tasks.
		prefs = getSharedPreferences("com.sydaren.totonew",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
		// Resets the value stored under adbud_show_cnt to 0 every time this activity is created.
		editor.putInt("adbud_show_cnt", 0);
    	editor.commit();
    	
		mainIntent = new Intent(this, MainActivity.class);

		// Progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please Wait...");
		progressDialog.setCancelable(true);

		// ------------get current user email address from Android OS---------
		email1 = prefs.getString(USER_EMAIL_KEY, "");
		// With no saved email, getUserEmail fills email1 to email3 from device accounts; with no
		// accounts email1 stays empty.
		if(email1 == "" || email1 == null){
		getUserEmail();
		}
		userName = prefs.getString(USER_NAME_KEY, "");
		userMobileNo = prefs.getString(USER_DEVICE_NUMBER, "");
		// The number is derived only when none was saved, and getUserMobileNo saves what it finds
		// for the next launch.
		if (userMobileNo == "" || userMobileNo == null) {
			userMobileNo = getUserMobileNo();
		}
		// When no account supplied an email, the mobile number or device id is sent in email1
		// instead.
		if(email1 == "" || email1 == null){
			email1 = userMobileNo;
		}
		// ---- Check Google Play Services -------
		if (checkPlayServices()) {
			// If this check succeeds, proceed with normal processing.

			// Load Registration id
			gcm = GoogleCloudMessaging.getInstance(this);
			// getRegistrationId also sets appVersion and update_required, which both branches
			// below then send.
			regid = getRegistrationId(context);
			// Null means the saved id belongs to another versionCode, or no version was saved, so
			// a new id is requested; RegisterTask sends the data itself when it finishes.
			if (regid == null) {
				registerInBackground();
			} else {
				SendDatatoServer(userName, email1, email2, email3, userMobileNo, regid, appVersion, update_required);
			}
		} else {
			// Without Play Services no id can be obtained; appVersion and update_required stay
			// null because getRegistrationId is not called on this path.
			regid = "NA";
			SendDatatoServer(userName, email1, email2, email3, userMobileNo, regid, appVersion, update_required);
		}

	}

	private void registerInBackground() {
		new RegisterTask().execute();
	}

	private void getUserEmail() {
		AccountManager am = AccountManager.get(this);

		Account[] accounts = am.getAccounts();

		for (Account ac : accounts) {
			if (ac.name.contains("gmail")) {
				if (this.email1 == null || this.email1.isEmpty()) {
					email1 = ac.name;
				} else if (email2 == null || email2.isEmpty()) {
					email2 = ac.name;
				} else if (email3 == null || email3.isEmpty()) {
					email3 = ac.name;
				}
			}
		}
		if(email1.isEmpty() || email1 == "" || email1 == null){
		for (Account ac : accounts) {
			if (ac.name.contains("facebook")) {
				if (this.email1 == null || this.email1.isEmpty()) {
					email1 = ac.name;
				} else if (email2 == null || email2.isEmpty()) {
					email2 = ac.name;
				} else if (email3 == null || email3.isEmpty()) {
					email3 = ac.name;
				}
			}
		}
		}
		if(email1.isEmpty() || email1 == "" || email1 == null){
		for (Account ac : accounts) {
			if (ac.name.contains("hotmail")) {
				if (this.email1 == null || this.email1.isEmpty()) {
					email1 = ac.name;
				} else if (email2 == null || email2.isEmpty()) {
					email2 = ac.name;
				} else if (email3 == null || email3.isEmpty()) {
					email3 = ac.name;
				}
			}
		}
		}
		if(email1.isEmpty() || email1 == "" || email1 == null){
		for (Account ac : accounts) {
			if (ac.name.contains("yahoo")) {
				if (this.email1 == null || this.email1.isEmpty()) {
					email1 = ac.name;
				} else if (email2 == null || email2.isEmpty()) {
					email2 = ac.name;
				} else if (email3 == null || email3.isEmpty()) {
					email3 = ac.name;
				}
			}
		}
		}
		// The last pass takes accounts in the order AccountManager returns them, whatever their
		// type.
		if(email1.isEmpty() || email1 == "" || email1 == null){
		for (Account ac : accounts) {
			if (this.email1 == null || this.email1.isEmpty()) {
				email1 = ac.name;
			} else if (email2 == null || email2.isEmpty()) {
				email2 = ac.name;
			} else if (email3 == null || email3.isEmpty()) {
				email3 = ac.name;
			}
		}
		}
	
	}

	/**
	 * Takes the first account name starting with '+', '6', '8' or '9' as the phone number; failing
	 * that, it asks TelephonyManager for the line number, then the device id. Exceptions from
	 * these calls are printed and leave mobNo as found so far. Whatever results, even null from
	 * telephony, is saved under device_number.
	 */
	private String getUserMobileNo() {
		String mobNo = "";
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();

		for (Account ac : accounts) {
			String acname = ac.name;
			if (acname.startsWith("+") || acname.startsWith("6")
					|| acname.startsWith("8") || acname.startsWith("9")) {
				mobNo = ac.name;
				break;
			}
		}

		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mobNo.isEmpty())
				mobNo = tm.getLine1Number();
			// getLine1Number may return null or an empty string, so the device id is the fallback.
			if (mobNo == null || mobNo.isEmpty())
				mobNo = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.putString(USER_DEVICE_NUMBER, mobNo);
		editor.commit();

		return mobNo;
	}

	@SuppressLint("NewApi")
	private String getRegistrationId(Context appContext) {
		// Returns the saved id only when it was stored under the current versionCode. Otherwise it
		// sets update_required to "1" and returns null. Because a missing version reads as
		// Integer.MIN_VALUE, a first run never matches. Example: stored 3, current 4 gives null
		// and "1"; stored 4, current 4 gives the id and "0".
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId == null) {
			return null;
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		appVersion = String.valueOf(currentVersion);
		if (registeredVersion != currentVersion) {
			update_required = "1";
			return null;
		}
		update_required = "0";
		return registrationId;
	}

	/**
	 * Reads this package's versionCode; a NameNotFoundException for the app's own package is
	 * rethrown as a RuntimeException.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Saves the id together with the current versionCode, so that getRegistrationId treats it as
	 * stale after an app update.
	 */
	private void storeRegistrationId(Context context, String regid) {

		int appVersion = getAppVersion(context);
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	@Override
	protected void onResume() {
		// Runs the check again on every resume, which may show the error dialog again or finish
		// the activity; the result is ignored here.
		checkPlayServices();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Check the device to make sure it has the Google Play Services APK. If
	// it does not, display a dialog that allows users to download the APK from
	// the Google Play Store or enable it in the device's system settings.
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. A recoverable error shows the resolution dialog under the
		// request code above; any other error finishes the activity. Both failure cases return
		// false.
		boolean returnValue = true;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			returnValue = false;
		}
		return returnValue;
	}

	// Posting the account data to the server using Async Tasker

	private void SendDatatoServer(String Name, String email1, String email2,
			String email3, String mobileNo, String regId,
			String version, String status) {

		/**
		 * Builds the request parameters and starts the asynchronous task
		 * that posts them to the server
		 */

		try {
			// Every caller here runs on the main thread, which this pauses for 500 ms. An
			// interrupt restores the thread's interrupt flag and the method continues.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Replaces the list that SenderTask reads in the background; the google_plus_profile key
		// carries the mobile number.
		nameValuePair = new ArrayList<NameValuePair>(8);
		nameValuePair.add(new BasicNameValuePair("name", Name));
		nameValuePair.add(new BasicNameValuePair("email1", email1));
		nameValuePair.add(new BasicNameValuePair("email2", email2));
		nameValuePair.add(new BasicNameValuePair("email3", email3));
		nameValuePair.add(new BasicNameValuePair("version", version));
		nameValuePair.add(new BasicNameValuePair("update_required", status));	
		nameValuePair.add(new BasicNameValuePair("google_plus_profile",
				mobileNo));
		String gcmid =regId;
		// A null or empty id falls back to the saved one. After a failed register, regid is null,
		// so the previously saved id, or "", is sent.
		if(regId ==null || regId.isEmpty() || regId ==""){
			gcmid = prefs.getString(PROPERTY_REG_ID, "");
		}
		nameValuePair.add(new BasicNameValuePair("gcm_reg_id", gcmid));

		isInternetPresent = cd.isConnectingToInternet();
		// Offline, only a toast appears and SenderTask never runs, so MainActivity is not opened
		// from this path.
		if (isInternetPresent) {
			new SenderTask().execute();
		} else {
			Toast.makeText(getApplicationContext(), "Check Internet Connection",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Asynchronous task class to send the account data to server
	 * */
	class SenderTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			// creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// making a POST request to url and getting response
			httpResponse = sh.makeServiceCall(
					"https://app-backend.example/toto_app/create_account_new.php", ServiceHandler.POST,
					nameValuePair);
			// A null response skips parsing, but onPostExecute still opens MainActivity.
			if (httpResponse != null) {
				String jsonStr = httpResponse.toString();

				try {
					// Each key read below must be present, since getString throws JSONException on
					// a missing key; the catch then skips the commit, so nothing from the reply is
					// saved. order_cnt and avail_row_cnt must be integer strings for the parseInt
					// calls.
					JSONObject data = new JSONObject(jsonStr);
					user_id = data.getString("uid");
					userEmail = data.getString("email");
						win_no1 = data.getString("no1");
						win_no2 = data.getString("no2");
						win_no3 = data.getString("no3");
						win_no4 = data.getString("no4");
						win_no5 = data.getString("no5");
						win_no6 = data.getString("no6");
						win_no7 = data.getString("no7");
						win_date = data.getString("win_date");
						next_draw_date = data.getString("next_draw_date");
						avail_row_cnt = data.getString("avail_row_cnt");
						order_cnt = data.getString("order_cnt");
						String message = data.getString("message");
						
						int ordCntInt = Integer.parseInt(order_cnt);
						// Any order count above 0 enables ad_free_service; 0 or a negative count
						// disables it.
						if(ordCntInt > 0){
							editor.putBoolean("ad_free_service", true);
						}else{
							editor.putBoolean("ad_free_service", false);
						}
						
						
						editor.putString("user_id", user_id);
						editor.putString("user_email", userEmail);
						
						editor.putString("win_no1", win_no1);
						editor.putString("win_no2", win_no2);
						editor.putString("win_no3", win_no3);
						editor.putString("win_no4", win_no4);
						editor.putString("win_no5", win_no5);
						editor.putString("win_no6", win_no6);
						editor.putString("win_no7", win_no7);
						editor.putString("win_date", win_date);
						editor.putString("next_draw_date", next_draw_date);
						editor.putString("avail_row_cnt", avail_row_cnt);
						editor.putString("message", message);
						// avail_row_cnt is saved twice: as the raw string and, under max_rows, as
						// a parsed int.
						editor.putInt("max_rows",
								Integer.parseInt(avail_row_cnt));
						editor.putString("order_cnt", order_cnt);
						// A single commit writes all the values above together.
						editor.commit();

					
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the main thread after doInBackground, whether or not the reply was parsed.
			startActivity(mainIntent);
			finish();

			super.onPostExecute(result);

		}
	}

	/**
	 * gcm.register blocks on the network, so it runs off the main thread. On IOException nothing
	 * is stored; the data is still sent from the main thread, with the stored id or an empty one.
	 */
	private class RegisterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				// gcm is normally set in onCreate; this covers a missing instance.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(getBaseContext());
				}
				// register blocks on the network; on success the new id is saved with the current
				// versionCode before SendDatatoServer runs.
				regid = gcm.register(SENDER_ID);

				storeRegistrationId(context, regid);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			SendDatatoServer(userName, email1, email2, email3, userMobileNo, regid, appVersion, update_required);
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConnected(Bundle arg0) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

}
