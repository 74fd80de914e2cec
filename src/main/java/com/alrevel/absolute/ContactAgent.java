/*
 * Shows an agent's contact details and a map of the agent's address. onCreate starts FetchWsData,
 * which shows a blocking progress dialog and reads the getAgentInfo service in the background. On
 * success it sets the contactagent layout, fills the agent fields and loads a Google Maps page in
 * an embedded WebView. The progress dialog is shared: FetchWsData creates it and relabels it when
 * data arrives, and GeoWebViewClient dismisses it once the map page loads. Failures show an alert
 * whose OK button closes the activity, and the options menu offers logout, a feedback email and
 * the app version.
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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAgent extends Activity {
	@SuppressWarnings("unused")
	private final static String TAG = ContactAgent.class.getSimpleName();
    /**
     * Created by FetchWsData.onPreExecute and null until then, so each dismiss site checks it
     * first.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel the request if the activity closes while it is still running.
     */
    private FetchWsData fetchWsData;
    private Context context;
    /**
     * Assigned only on a successful response, after the layout holding it has been set.
     */
    WebView map;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getActionBar().setTitle(R.string.ca_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// No layout is set here; the screen stays empty behind the progress dialog until the
		// task's result calls setContentView.
		fetchWsData = new FetchWsData();
		fetchWsData.execute();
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
			// Clears the stored session and returns to Login; FLAG_ACTIVITY_CLEAR_TOP removes any
			// activities above an existing Login instance, and finish() removes this one.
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
			// Each part is percent-encoded with Uri.encode so spaces, newlines and parentheses
			// stay inside one mailto URI; the body records this activity's class name, the device
			// maker and model, and the app version.
			String uriText = "mailto:" + Uri.encode("feedback@insurer.example")
			        + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
			        + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", version " + version +")\n\n");
			Uri uri = Uri.parse(uriText);
			feedback.setData(uri);
			startActivity(Intent.createChooser(feedback, "Send mail..."));
		}
		else if (item.getItemId() == R.id.action_version) {
			try {
				// If the package lookup throws, no dialog is shown at all.
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				new AlertDialog.Builder(context)
				.setMessage("App Version: " + version)
				.setPositiveButton("OK", null)
				.show();
			} catch (PackageManager.NameNotFoundException e) { }
		}

		// The feedback and version branches fall through to here, so they return the superclass
		// result rather than true.
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // cancel(true) may interrupt the background request, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so the destroyed activity's views are not touched.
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
   * Answers WebView location prompts: access is granted only when the requesting origin's host
   * ends with .google.com, and the choice is not retained. A missing host becomes the text "null"
   * through String.valueOf and is denied.
   */
  public class GeoWebChromeClient extends WebChromeClient {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
              GeolocationPermissions.Callback callback) {
          callback.invoke(origin, String.valueOf(Uri.parse(origin).getHost()).endsWith(".google.com"), false);
      }
  } 
	
	/**
	 * Keeps navigation inside the map view and ends the progress dialog once a page has loaded.
	 */
	public class GeoWebViewClient extends WebViewClient {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Every link is loaded into this same WebView, and returning true stops the system
	        // from opening it elsewhere.
	        view.loadUrl(url);

	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        // Runs after each finished page; the first one ends the "Getting map..." stage.
	        if (progressDialog != null) {
	            progressDialog.dismiss();
	        }
	    }
	 
	}
	
	/**
	 * Runs the agent lookup: the dialog is shown on the UI thread, the HTTP call runs on a
	 * background thread, and the result is applied back on the UI thread.
	 */
	private class FetchWsData extends AsyncTask<Void, Void, String> {
	    @Override
	    protected void onPreExecute() {
	        progressDialog = new ProgressDialog(context);
	        progressDialog.setTitle("Please wait");
	        progressDialog.setMessage("Retrieving data...");
	        // Not cancelable, so the user cannot dismiss it while the request is pending.
	        progressDialog.setCancelable(false);
	        progressDialog.setIndeterminate(true);
	        progressDialog.show();


	    }

	    @Override
	    protected String doInBackground(Void... params) {
	    	// The policy number comes from stored preferences, not from the launching intent.
	    	String polnum = Utils.getFromPrefs(context, Utils.PREFS_POLNUM_KEY);
	    	String httpResp = null;

	        // An IOException leaves httpResp null, which onPostExecute reports as an error.
	        try {
	            GetWsData getWsData = new GetWsData();
	            httpResp = getWsData.getUrl(getString(R.string.URL) + "/getAgentInfo?as_policy=" + polnum + "&as_password=API_PASSWORD_PLACEHOLDER&language=" + getString(R.string.language) + "&language=" + getString(R.string.language));
	        } catch (IOException error) {
	        }
	        return httpResp;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        if (progressDialog != null) {
	            // The dialog stays up with a new message; GeoWebViewClient.onPageFinished
	            // dismisses it when the map finishes loading.
	            progressDialog.setMessage("Getting map...");
	        }
	        
	        if (result != null) {
	        	try {
		        	JSONObject json = new JSONObject(result);
		        	String message = json.optString("message");

	        		// On Android, optString returns the text "null" for a JSON null message, and
	        		// that is taken as success. Any other text is shown as an error, including the
	        		// empty string returned for a missing key.
	        		if (message.equals("null")) {
	    	            // The layout is set only on this path, so the views looked up below exist
	    	            // only here.
	    	            setContentView(R.layout.contactagent);
	    	            
	    		        TextView textView = (TextView) findViewById(R.id.textViewAgentName);
	    		        textView.setText(json.optString("agent_name"));
	
	    		        TextView textView2 = (TextView) findViewById(R.id.textViewAgentAddress);
	    		        textView2.setText(json.optString("agent_address"));
	    		        
	    		        TextView textView3 = (TextView) findViewById(R.id.textViewAgentCSZ);
	    		        textView3.setText(json.optString("agent_city") + ", " + json.optString("agent_state") + " " + json.optString("agent_zip"));
	
	    		        TextView textView4 = (TextView) findViewById(R.id.textViewAgentPF);
	    		        textView4.setText(json.optString("agent_phone"));
	    		        
	    		        // When the agent URL is JSON null, the URL view keeps its layout text.
	    		        if (!json.optString("agent_url").equals("null"))
	    		        {
	    		        	TextView textView5 = (TextView) findViewById(R.id.textViewAgentURL);
	    		        	textView5.setText(json.optString("agent_url"));
	    		        }
	    		        
	    		        map = (WebView) findViewById(R.id.mapview);
	    		        // JavaScript and geolocation are enabled for the map page, and its
	    		        // location prompts go to GeoWebChromeClient.
	    		        map.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    		        map.getSettings().setBuiltInZoomControls(true);
	    		        map.setWebViewClient(new GeoWebViewClient());
	    		        map.getSettings().setJavaScriptEnabled(true);
	    		        map.getSettings().setGeolocationEnabled(true);
	    		        map.setWebChromeClient(new GeoWebChromeClient());
	    		        // Address, city, state and zip are joined with '+' into a place search;
	    		        // for example, the values A, B, C and D give place/A+B+C+D.
	    		        map.loadUrl("https://www.google.com/maps/place/" + json.optString("agent_address") + "+" + json.optString("agent_city") + "+" + json.optString("agent_state") + "+" + json.optString("agent_zip"));
	        		}
	        		else {
	        			// The server's message is shown, and OK closes the activity because there
	        			// is nothing to display.
	        			new AlertDialog.Builder(context)
	        			.setMessage(message)
	        			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					finish();
	        				}
	        			})
	        			.show();
	        		}
	        	} catch (JSONException e) {
	        		// An unparseable response also ends with an alert whose OK closes the
	        		// activity.
	        		new AlertDialog.Builder(context)
	        		.setMessage(getString(R.string.json_exception))
	        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				finish();
	        			}
	        		})
	        		.show();
	        	}
	        }
	        else {
				// A null result, from a failed request, gets the same error text and exit as a
				// parse failure.
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.show();
	        }
	    }
	}

}
