/*
 * Shows coverage amounts and vehicles for the policy number in the launching intent's "polnum"
 * extra. onCreate starts two tasks: FetchWsData reads getPolicyCoverages, sets the dedcov layout
 * and fills the coverage fields. FetchWsDataVeh reads getDriversVehicles and adds one
 * VehicleViewCov row per vehicle to that layout. When a call reports a connection failure, each
 * task falls back to its last saved response in preferences, and it saves every successful
 * response for next time. Errors show an alert and finish the activity.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DedCov extends Activity {
	@SuppressWarnings("unused")
	private final static String TAG = DedCov.class.getSimpleName();
	/**
	 * Opened by FetchWsData.onPreExecute and dismissed by FetchWsDataVeh.onPostExecute or
	 * onDestroy, so it covers both requests.
	 */
	private ProgressDialog progressDialog;
	private FetchWsData fetchWsData;
	private FetchWsDataVeh fetchWsDataVeh;
	private TextView bi;
	private TextView pd;
	private TextView med;
	private TextView um;
	private TextView uim;
	private TextView umpd;
	private TextView adb;
	/**
	 * Written by both tasks' doInBackground from the same intent extra, and handed to every
	 * vehicle row.
	 */
	private String polnum;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		getActionBar().setTitle(R.string.dc_title);
		// Both tasks use execute(), which runs them one after another on AsyncTask's serial
		// executor. The coverage result, which sets the layout, therefore reaches the UI thread
		// before the vehicle result that adds rows to it.
		fetchWsData = new FetchWsData();
		fetchWsData.execute();
		fetchWsDataVeh = new FetchWsDataVeh();
		fetchWsDataVeh.execute();
	}
	
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cancelling both keeps their onPostExecute from running after the activity is destroyed.
        fetchWsData.cancel(true);
        fetchWsDataVeh.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.action_logout) 
		{
			Utils.logout(this);
			Intent login = new Intent(this, Login.class);
			login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(login);
			finish();
			return true;
		}
		else if (item.getItemId() == R.id.action_sendFeedback) {
			String version;
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "Version not found";
			}
			Intent feedback = new Intent(android.content.Intent.ACTION_SENDTO);
			String uriText = "mailto:" + Uri.encode("feedback@insurer.example")
			        + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
			        + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", version " + version +")\n\n");
			Uri uri = Uri.parse(uriText);
			feedback.setData(uri);
			startActivity(Intent.createChooser(feedback, "Send mail..."));
		}
		else if (item.getItemId() == R.id.action_version) {
			try {
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				new AlertDialog.Builder(context)
				.setMessage("App Version: " + version)
				.setPositiveButton("OK", null)
				.show();
			} catch (PackageManager.NameNotFoundException e) { }
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fetches the vehicle list; it has no onPreExecute because the dialog opened by FetchWsData
	 * already covers it.
	 */
	private class FetchWsDataVeh extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Intent intent = getIntent();
			polnum = intent.getStringExtra("polnum");
			String httpResp = null;

			try {
				GetWsData getWsData = new GetWsData();
				httpResp = getWsData.getUrl(getString(R.string.URL) + "/getDriversVehicles?as_policy=" + polnum + "&as_password=API_PASSWORD_PLACEHOLDER&language=" + getString(R.string.language));
			} catch (IOException error) {
			}
			return httpResp;
		}

		@Override
		protected void onPostExecute(String result) {
			// This is the last step of the two-request sequence, so the shared dialog closes here.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result != null) {
				try {
					// Fall back to the cached response when the service could not be reached
					String cachedData = Utils.getFromPrefs(context, Utils.PREFS_VEHDATA_KEY);
					// Either marker anywhere in the response counts as a failed call, and the
					// cache replaces it unless the stored value is the text "NULL". For example, a
					// response containing "Failed to connect" with a saved list renders the saved
					// list.
					if ((result.contains("Failed to connect") || result.contains("Exception")) && !cachedData.equals("NULL")) {
						result = cachedData;
					}
					JSONObject json = new JSONObject(result);
					String message = json.optString("message");

					if (message.equals("null")) {
						// The response, fresh or cached, is stored so a later connection failure
						// can still show it.
						Utils.saveToPrefs(context, Utils.PREFS_VEHDATA_KEY, result);
						JSONArray array;
						int length;
						JSONObject object = null;
						JSONObject vehicles = json.optJSONObject("vehicles");
						array = vehicles.optJSONArray("vehicle_names");
						// vehicle_names may be an array or, for a single vehicle, a bare object;
						// the object case is treated as a list of length 1.
						if (array == null) {
							object = vehicles.optJSONObject("vehicle_names");
							length = 1;
						} else {
							length = array.length();
						}

						// R.id.vehicles exists only after FetchWsData has set the dedcov layout.
						ViewGroup vehicleView = (ViewGroup) findViewById(R.id.vehicles);
						for (int i = 0; i < length; i++) {
							VehicleViewCov vehicleRow = new VehicleViewCov(context);
							// In the array case each index supplies its own object; otherwise the
							// single object found above is used.
							if (array != null) object = array.optJSONObject(i);
							// The row label joins year, make and model with spaces, so year 2015,
							// make X and model Y give "2015 X Y".
							vehicleRow.setVehicle(object.optString("year") + " " + object.optString("make") + " " + object.optString("model"), object.optString("vin"), polnum);
							vehicleView.addView(vehicleRow);
						}
					}
					else {
						new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton("OK", null)
						.show();
						// finish() is called right after show(), not from the OK button.
						finish();
					}
				} catch (JSONException e) {
					new AlertDialog.Builder(context)
					.setMessage(getString(R.string.json_exception))
					.setPositiveButton("OK", null)
					.show();
					e.printStackTrace();
					finish();
				}
			}
			else {
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
				finish();
			}
		}
	}
	
	/**
	 * Fetches the coverage amounts and opens the dialog that covers the whole screen load.
	 */
	private class FetchWsData extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Retrieving data...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();


		}

		@Override
		protected String doInBackground(Void... params) {
			Intent intent = getIntent();
			polnum = intent.getStringExtra("polnum");
			String httpResp = null;

			try {
				GetWsData getWsData = new GetWsData();
				httpResp = getWsData.getUrl(getString(R.string.URL) + "/getPolicyCoverages?as_policy=" + polnum + "&as_password=API_PASSWORD_PLACEHOLDER&language=" + getString(R.string.language));
			} catch (IOException error) {
			}

			return httpResp;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				try {
					// Fall back to the cached response when the service could not be reached
					String cachedData = Utils.getFromPrefs(context, Utils.PREFS_DEDCOV_KEY);
					// Same cache fallback as the vehicle task, but using the coverage preference
					// key.
					if ((result.contains("Failed to connect") || result.contains("Exception")) && !cachedData.equals("NULL")) {
						result = cachedData;
					}
					JSONObject json = new JSONObject(result);
					String message = json.optString("message");

					if (message.equals("null")) {
						// Stored before the layout is built, so the saved copy is the raw JSON
						// that the fallback parses later.
						Utils.saveToPrefs(context, Utils.PREFS_DEDCOV_KEY, result);
						// Setting the layout here is what gives FetchWsDataVeh its vehicles
						// container.
						setContentView(R.layout.dedcov);

						bi = (TextView) findViewById(R.id.textViewBi);
						bi.setText(json.optString("bi"));
						
						pd = (TextView) findViewById(R.id.textViewPd);
						pd.setText(json.optString("pd"));
						
						med = (TextView) findViewById(R.id.textViewMed);
						med.setText(json.optString("med"));
						
						um = (TextView) findViewById(R.id.textViewUm);
						um.setText(json.optString("um"));
						
						uim = (TextView) findViewById(R.id.textViewUim);
						uim.setText(json.optString("uim"));
						
						umpd = (TextView) findViewById(R.id.textViewUmpd);
						umpd.setText(json.optString("umpd"));
						
						adb = (TextView) findViewById(R.id.textViewADB);
						// The ADB field is filled from the accidental_death key, while the other
						// fields use keys matching their own names.
						adb.setText(json.optString("accidental_death"));
					}
					else {
						new AlertDialog.Builder(context)
						.setMessage(message)
						.setPositiveButton("OK", null)
						.show();
						// The server message is shown, and the activity finishes without waiting
						// for OK.
						finish();
					}
				} catch (JSONException e) {
					new AlertDialog.Builder(context)
					.setMessage(getString(R.string.json_exception))
					.setPositiveButton("OK", null)
					.show();
					e.printStackTrace();
					finish();
				}
			}
			else {
				// A null result means the request threw an IOException.
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
				finish();
			}
		}
	}
}
