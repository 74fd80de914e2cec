/*
 * Shows the vehicles and drivers on a policy. The policy number comes from the launching intent,
 * and the data is fetched with a GET request to a web service. A background task shows a blocking
 * progress dialog while the request runs. When the reply arrives, the task may substitute cached
 * JSON if the reply looks like a connection failure, and it caches good replies. It then fills
 * four containers (vehicles, drivers, under-age and excluded drivers) with row views. A null
 * reply, an error message or unparseable JSON shows a dialog and closes the activity. The options
 * menu offers logout, a feedback email and a version dialog.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriversVehicles extends Activity {
	private ProgressDialog progressDialog;
	private FetchWsData fetchWsData;
	private static final String TAG = "DriversVehicles";
	/**
	 * Read once in onCreate and URL-encoded into the request. The task reads this field on its
	 * background thread.
	 */
	private String polnum;
	private Context context;

	/**
	 * No content view is set here. The layout is only applied after a successful reply, so only
	 * the progress dialog is visible while loading.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

        Intent intent = getIntent();
        polnum = intent.getStringExtra("polnum");

		getActionBar().setTitle(R.string.dv_title);
		// Kept in a field so onDestroy can cancel it.
		fetchWsData = new FetchWsData();
		fetchWsData.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CLEAR_TOP removes any screens above an existing Login instance before Login is shown.
        // This activity also finishes itself.
        if (item.getItemId() == R.id.action_logout) {
            Utils.logout(this);

            Intent i = new Intent(this, Login.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return true;
        }
    	
    	// This branch has no early return. Control continues through the version check, and the
    	// superclass result is returned.
    	if(item.getItemId() == R.id.action_sendFeedback) {
	    	String versionName = "Version not found";
	    	 // Get app version
	    	try {
	    		// If the package lookup fails, the placeholder text stays in the message body.
	    		versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    	} catch (PackageManager.NameNotFoundException e) { }
	    	
	
	    	// Create the message
	    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	    	// Each part is encoded separately, so spaces, newlines or ampersands in the subject or
	    	// body cannot split the mailto query.
	    	emailIntent.setData(Uri.parse("mailto:"+
	    			Uri.encode("android@insurer.example")+
	    			"?subject=" + Uri.encode("Feedback from Absolute App for Android") +
	    			"&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", version " + versionName + ")\n\n")
	    			));
	    	startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    	}
    	
    	if (item.getItemId() == R.id.action_version) {
    		String versionName = "Version not found";
	    	try {
		    	 // Get app version
		    	versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    	
		    	// The version dialog appears only if the lookup succeeds. A NameNotFoundException
		    	// shows nothing.
		    	new AlertDialog.Builder(context)
		    	.setMessage("App Version: " + versionName)
		        .setPositiveButton("OK", null)
		        .show();
	
	    	} catch (PackageManager.NameNotFoundException e) { }
    	} 
    	
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
    	// Cancelling the task stops AsyncTask from calling onPostExecute afterwards. Without this,
    	// a late reply would try to build views on a destroyed activity.
    	if (progressDialog != null) progressDialog.dismiss();
    	fetchWsData.cancel(true);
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
    
    
    /**
     * Produces the raw reply string, or null if getUrl throws IOException. All UI work happens in
     * onPostExecute on the main thread.
     */
    private class FetchWsData extends AsyncTask< Void, Void, String>{
		
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Retrieving data...");
            // Not cancelable, so the user cannot dismiss it and use the empty screen mid-request.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
        	String results = null;
        	try {
				GetWsData dl = new GetWsData();
				String wsUrl = getString(R.string.URL) + "/getDriversVehicles?as_policy=" + Uri.encode(polnum) + "&as_password=SERVICE_PASSWORD_PLACEHOLDER&language=" +  getString(R.string.language);
				// GetWsData turns HTTP errors and caught exceptions into text rather than null.
				// Those replies therefore reach onPostExecute as strings and are screened there.
				results = dl.getUrl(wsUrl);
			} catch (IOException e) {
				
			}
			return results;
        }

        @Override
        protected void onPostExecute(String results) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            if (results != null) {
    	    	try {
    	    		// get cached json data;
    	    		String cachedJsonResults = Utils.getFromPrefs(context, Utils.PREFS_DRIVERSVEHICLES_KEY);
    	    		
    	    		// this is in case there is no internet connection
    	    		if ((results.contains("Failed to connect") || 
    	    				results.contains("Exception")) 
    	    				&& !cachedJsonResults.equals("NULL"))
    	    			results = cachedJsonResults;
    	    		
					// The cache fallback applies only when the reply contains one of the failure
					// markers and a cached copy exists, with the string "NULL" taken to mean no
					// copy. Example: a reply holding "Exception" with a cache present causes the
					// cached JSON to be parsed instead. If no cache exists, the same reply fails
					// to parse and takes the JSONException branch.
					JSONObject json = new JSONObject(results);
	    	    	String error = json.optString("message");

					// Success requires the message key to hold JSON null, which optString renders
					// as "null". A missing key yields an empty string and takes the error branch.
					if (error.equals("null")) {
                        // The cache is written only after the success check, so an error reply
                        // never replaces stored data.
                        Utils.saveToPrefs(context, Utils.PREFS_DRIVERSVEHICLES_KEY, results);

						// The layout is set here, so the containers looked up below exist only on
						// this path.
						setContentView(R.layout.driversvehicles);
		    	    	// get all vehicles
				        JSONObject vehicles = json.optJSONObject("vehicles");
						// do we have multiple vehicles
						JSONArray vNames = vehicles.optJSONArray("vehicle_names");
						// The service sends vehicle_names either as an array or as a single
						// object. A single object is kept here with a count of 1, so the loop runs
						// once. An array of 3 gives a count of 3, and each pass picks element i.
						JSONObject vehicleName = null;
						int count = 1;
						if (vNames == null){
							vehicleName = vehicles.optJSONObject("vehicle_names");
						}
						else {
							count = vNames.length();
						}
						ViewGroup scroller = (ViewGroup)findViewById(R.id.vehicles);
						for(int i = 0; i < count; i++) {
							VehicleView vehicle = new VehicleView(context);
							if (vNames != null)
								vehicleName = vNames.optJSONObject(i);
							// The row's first text is "year make model", and the VIN is passed
							// separately. Missing keys become empty strings.
							vehicle.setVehicle(vehicleName.optString("year") + " " +
											   vehicleName.optString("make") + " " +
											   vehicleName.optString("model"),
										       vehicleName.optString("vin"));
							scroller.addView(vehicle);
						}
			    	    // get all drivers
				        JSONObject drivers = json.optJSONObject("drivers");
						// do we have multiple drivers
						JSONArray dNames = drivers.optJSONArray("driver_names");
						JSONObject driver = null;
						count = 1;
						if (dNames == null){
							driver = drivers.optJSONObject("driver_names");
						}
						else {
							count = dNames.length();
						}
						
						scroller = (ViewGroup)findViewById(R.id.drivers);
						for(int i = 0; i < count; i++) {
							DriverView dv = new DriverView(context);
							if (dNames != null)
								driver = dNames.optJSONObject(i);
							// The detail is always non-null ("state number", or a single space if
							// both are missing), so the second line always shows for regular
							// drivers.
							dv.setDriver(driver.optString("firstname") + " " +
											 driver.optString("lastname"),
										 driver.optString("dlstate") + " " +
										 driver.optString("dlnumber"));
							scroller.addView(dv);							}
	    	    	
			    	    // get under age drivers
				        JSONObject underage = json.optJSONObject("under_age");
				        if (underage != null) {
							// do we have multiple drivers
							JSONArray uNames = underage.optJSONArray("driver_names");
							JSONObject adriver = null;
							count = 1;
							if (uNames == null){
								adriver = underage.optJSONObject("driver_names");
							}
							else {
								count = uNames.length();
							}
							
							scroller = (ViewGroup)findViewById(R.id.underage);
							for(int i = 0; i < count; i++) {
								DriverView dv = new DriverView(context);
								if (uNames != null)
									adriver = uNames.optJSONObject(i);
								dv.setDriver(adriver.optString("firstname") + " " +
											 adriver.optString("lastname"), null);
								scroller.addView(dv);							}
				        }
				        else {
							scroller = (ViewGroup)findViewById(R.id.underage);
							DriverView dv = new DriverView(context);
							dv.setDriver("None", null);
							scroller.addView(dv);							
				        }
	    	    	
			    	    // get excluded drivers
				        JSONObject excluded = json.optJSONObject("excluded_drivers");
				        if (excluded != null) {
							// do we have multiple drivers
							JSONArray excNames = excluded.optJSONArray("driver_names");
							JSONObject edriver = null;
							count = 1;
							if (excNames == null){
								edriver = excluded.optJSONObject("driver_names");
							}
							else {
								count = excNames.length();
							}
							
							scroller = (ViewGroup)findViewById(R.id.excluded);
							for(int i = 0; i < count; i++) {
								DriverView dv = new DriverView(context);
								if (excNames != null)
									edriver = excNames.optJSONObject(i);
								dv.setDriver(edriver.optString("firstname") + " " +
											 edriver.optString("lastname"), null);
								scroller.addView(dv);							}
				        }
				        else {
							scroller = (ViewGroup)findViewById(R.id.excluded);
							DriverView dv = new DriverView(context);
							dv.setDriver("None", null);
							scroller.addView(dv);							
				        }
					}
					else {
						// The server's message is shown as text. The activity then finishes right
						// away rather than waiting for OK.
						new AlertDialog.Builder(context)
					    .setMessage(error)
					    .setPositiveButton("OK", null)
					    .show();
						finish();
					}
				} catch (JSONException e) {
					// Reached when the reply, or the cached copy used instead, is not valid JSON.
					new AlertDialog.Builder(context)
				    .setMessage(getString(R.string.json_exception))
				    .setPositiveButton("OK", null)
				    .show();
					e.printStackTrace();
					finish();
				}
            }
            else
            {
				// A null reply means getUrl threw IOException.
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();

		    	finish();
            }
        }
    }

}
