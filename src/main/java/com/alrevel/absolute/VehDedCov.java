/*
 * Shows the deductible and coverage details of one vehicle, identified by the "vin", "polnum" and
 * "veh" extras of the intent that started it. onCreate reads those extras and starts a background
 * fetch. The fetch shows a blocking progress dialog, calls the getVehicleCoverages web service
 * with the policy number and VIN, and parses the JSON reply on the UI thread. Only a reply whose
 * message is "null" fills in the coverage layout, including a roadside-assistance panel chosen by
 * a one-letter code; every other outcome shows an alert whose OK button closes the screen.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VehDedCov extends Activity 
{
	private static final String TAG = "VehDedCov";
    /**
     * vin and polnum come from the starting intent and are URI-encoded into the request; polnum
     * also forms the roadside membership number.
     */
    private String vin;
    private String polnum;
    /**
     * Vehicle label as passed by the caller, shown unchanged at the top of the coverage layout.
     */
    private String vehicle;
    private LinearLayout mMotorclub;
    /**
     * Created in onPreExecute and dismissed when the reply arrives or in onDestroy, whichever
     * comes first.
     */
    private ProgressDialog progressDialog;
    private FetchWsData fetchWsData;
    private TextView veh;
    private TextView coll;
    private TextView comp;
    private TextView tow;
    private TextView se;
    private TextView memNum;
    /**
     * Set to this activity in onCreate before the fetch starts, because the task's dialogs and the
     * menu handlers use it.
     */
    private Context context;
    private LayoutInflater mInflater;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	this.getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	context = this;
    	
    	Intent vehIntent = getIntent();
    	vin = vehIntent.getStringExtra("vin");
    	polnum = vehIntent.getStringExtra("polnum");
    	vehicle = vehIntent.getStringExtra("veh");
    	
    	this.getActionBar().setTitle(R.string.dc_vehcov);
    	
    	// A new task for each activity instance, since an AsyncTask can be executed only once; the
    	// reference is kept so onDestroy can cancel it.
    	fetchWsData = new FetchWsData();
    	fetchWsData.execute();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.action_logout)
	    {
			// Logging out overwrites the stored credentials and saved replies with the string "NULL"
			// rather than removing them.
			Utils.logout(this);
	    	Intent intent = new Intent(this, Login.class);
	    	// With CLEAR_TOP, if a Login activity is already in the task, the activities above it
	    	// are closed rather than a second Login being stacked; finish then removes this screen
	    	// either way.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
	    }
		
		if (item.getItemId() == R.id.action_sendFeedback)
		{
			// Fallback text that stays in the mail body if the package lookup fails.
			String version = "Version not found";
			try {version = context.getPackageManager()
			 .getPackageInfo(context.getPackageName(), 0).versionName;} 
			catch (PackageManager.NameNotFoundException e1){}

			Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
			String uriText;
			// Each part is encoded separately so spaces, parentheses and line breaks survive in
			// the URI; the body starts with the activity name, device maker, model and app version
			// in parentheses, followed by a blank line.
			uriText = "mailto:" + Uri.encode("android@company.example") + "?subject=" + Uri.encode("Feedback from Absolute App for Android") + "&body=" + Uri.encode("(Currently in " + this.getClass().getSimpleName() + " on " + Build.MANUFACTURER + " " + Build.MODEL + ", version " + version + ")\n\n");
			Uri uri = Uri.parse(uriText);
			mailIntent.setData(uri);
			// A chooser lets the user pick which mail app handles ACTION_SENDTO.
			startActivity(Intent.createChooser(mailIntent, "Send mail..."));
		}
		
		if(item.getItemId() == R.id.action_version) 
		{
			try
			{
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				// A null listener on OK just dismisses the dialog.
				new AlertDialog.Builder(context)
		    	.setMessage("App Version: " + version)
		    	.setPositiveButton("OK", null)
		    	.show();
			}
			catch(PackageManager.NameNotFoundException nnfe){}
		}
		
		// The home button enabled in onCreate matches none of the items above and is left to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}


    @Override
    protected void onDestroy()
    {
    	// The dialog exists only once onPreExecute has run, hence the null check.
    	if(progressDialog!=null)
    		progressDialog.dismiss();
    	// A fetch still running must not reach this destroyed screen; a recreated one fetches anew.
    	fetchWsData.cancel(true);
    	
    	super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    
    /**
     * Runs the coverage request off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread and share the activity's progressDialog and view fields.
     */
    private class FetchWsData extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Retrieving data...");
            // Not cancelable, so the user cannot close it before the reply arrives; only
            // onPostExecute or onDestroy close it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Stays null if getUrl throws an IOException, and onPostExecute treats that as no
            // connection.
            String result = null;
            try
            {
                GetWsData gwd = new GetWsData();
                // Policy number and VIN are URI-encoded as query values; the base URL and language
                // code come from string resources.
                result = gwd.getUrl(getString(R.string.URL) + "/getVehicleCoverages?as_policy=" + Uri.encode(polnum) + "&as_password=YOUR_SERVICE_PASSWORD&as_vin=" + Uri.encode(vin) + "&language=" + getString(R.string.language));
            }
            catch (IOException ex) {}
             
            return result;
        }
       
        @Override
        protected void onPostExecute(String result)
        {
        	if(progressDialog != null)
        		progressDialog.dismiss();
        	
            if(result != null)
            {
                try {
                    // Text that is not a JSON object throws JSONException and reaches the catch
                    // below.
                    JSONObject jObject = new JSONObject(result);
                    // optString returns an empty string for an absent key, so a reply without a
                    // message goes to the alert branch with empty text.
                    String message = jObject.optString("message");
                    // A "null" message means the coverages were returned
                    if("null".equals(message))
                    {
	                    // The layout is set only here, so until a successful reply the activity
	                    // shows nothing of its own behind the dialogs, and every view lookup must
	                    // follow this call.
	                    setContentView(R.layout.vehdedcov);
	                    veh = (TextView)findViewById(R.id.veh);
	                    veh.setText(vehicle);
	
	                    coll = (TextView)findViewById(R.id.textViewColl);
	                    // Coverage values are shown as raw strings from the reply; a missing key
	                    // shows empty text.
	                    coll.setText(jObject.optString("collision"));
	                    
	                    comp = (TextView)findViewById(R.id.textViewComp);
	                    comp.setText(jObject.optString("comp"));
	                    
	                    tow = (TextView)findViewById(R.id.textViewTow);
	                    tow.setText(jObject.optString("roadside_assistance"));
	                    
	                    se = (TextView)findViewById(R.id.textViewSe);
	                    se.setText(jObject.optString("safety_equipment"));
	                    
	                    mInflater = LayoutInflater.from(context);
	                    // Container that receives at most one roadside panel, chosen by the code
	                    // below.
	                    mMotorclub = (LinearLayout) findViewById(R.id.motorclub);
	                    
	                    // Codes D and P add the roadside_d panel and a membership number ending in
	                    // "-P"; for example, polnum 12345 gives the membership string followed by
	                    // 12345-P. N, U and any other code add no panel.
	                    if(jObject.optString("roadside_assistance_code").equals("D") | jObject.optString("roadside_assistance_code").equals("P")) {
		                    View motorclub = mInflater.inflate(R.layout.roadside_d, null, false);
		                    mMotorclub.addView(motorclub);
		                    // Looked up after addView so the inflated panel's TextView is inside
		                    // the activity's view hierarchy.
		                    memNum = (TextView)findViewById(R.id.textViewMembership);
		                    memNum.setText(getString(R.string.membership) + polnum + "-P");
	                    } else if (jObject.optString("roadside_assistance_code").equals("N")) {
	                    } else if (jObject.optString("roadside_assistance_code").equals("R") | jObject.optString("roadside_assistance_code").equals("B")) {
	                    	View motorclub = mInflater.inflate(R.layout.roadside_r, null, false);
		                    mMotorclub.addView(motorclub);
		                    memNum = (TextView)findViewById(R.id.textViewMembership);
		                    memNum.setText(getString(R.string.membership) + polnum + "-B");
	                    } else if (jObject.optString("roadside_assistance_code").equals("U")){
	                    }
                    } else {
                    	// Any other message is shown as the service's own error text; OK closes
                    	// the screen, since no coverage layout was set.
                    	new AlertDialog.Builder(context)
                    	.setMessage(message)
                    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                		public void onClick(DialogInterface dialog, int which)
	                        {
	                			finish();
	                        }
	                	})
                    	.show();
                    }
                } 
                catch (JSONException e) 
                { 
                	// Unparseable replies get the same connection alert as a failed request.
                	new AlertDialog.Builder(context)
                	.setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
                	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which)
                        {
                			finish();
                        }
                	})
                	.show();
                	e.printStackTrace();
                }
            }
            else
            {
                 // The web service could not be reached
            	new AlertDialog.Builder(context)
            	.setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which)
                    {
            			finish();
                    }
            	})
            	.show();
            }
        }
    }
}
