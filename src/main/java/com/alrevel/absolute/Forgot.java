/*
 * A password-reminder screen. The user types an email address, and submit first checks for an
 * active network. If one is present, a background task posts a JSON body with the email and a
 * SendMail action to the configured URL. The reply is matched against two fixed sentences to
 * choose a localized success, not-found or failure message, and pressing OK on that dialog closes
 * the activity. A link opens the registration screen, and the options menu offers a feedback email
 * and a version dialog.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot extends Activity {
	private ProgressDialog progressDialog;
	private static final String TAG = "Forgot";
	private FirebaseAnalytics mFirebaseAnalytics;
	Context context;
	EditText email;
	/**
	 * Copied from the field at click time on the main thread. The background task then reads this
	 * value instead of touching the EditText.
	 */
	String emailAddress;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.forgot);

        email = (EditText) findViewById(R.id.email);

        // Submit button Click Event
        Button btnForgot = (Button) findViewById(R.id.btnSubmit);
        btnForgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		// Without a connected network, only an alert is shown and no request is made.
        		if(!isNetworkOn(getBaseContext())){
    				new AlertDialog.Builder(context)
    				.setMessage("Please make sure you have a data connection.")
    				.setPositiveButton("OK", null)
    				.show();
    			}
    			else {
					emailAddress = email.getText().toString();
	        		new FetchData().execute();
    			}
            }
        });


        // Link to Register Screen
        TextView linkToRegisterScreen = (TextView) findViewById(R.id.link_to_register);
        linkToRegisterScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Registration opens on top, so this screen stays in the back stack.
                Intent i = new Intent(getApplicationContext(), Registration.class);
                startActivity(i);
            }
        });	


	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    // this is the app menu
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	// Uses the login menu. Only the feedback and version items are handled below, and
    	// everything else goes to the superclass.
    	inflater.inflate(R.menu.login, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// This branch has no early return. Control continues through the version check, and the
    	// superclass result is returned.
    	if(item.getItemId() == R.id.action_sendFeedback) {
	    	String versionName = "Version not found";
	    	 // Get app version
	    	try {
	    		versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    	} catch (PackageManager.NameNotFoundException e) { }
	    	
	
	    	// Create the message
	    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	    	// Each part is encoded separately, so spaces and newlines in the body cannot break the
	    	// mailto query.
	    	emailIntent.setData(Uri.parse("mailto:"+
	    			Uri.encode("android@insurer.example")+
	    			"?subject=" + Uri.encode("Feedback from UIG App for Android") +
	    			"&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", version " + versionName + ")\n\n")
	    			));
	    	startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    	}
    	
    	if (item.getItemId() == R.id.action_version) {
    		String versionName = "Version not found";
	    	try {
		    	 // Get app version
		    	versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    	
		    	// The dialog appears only if the package lookup succeeds.
		    	new AlertDialog.Builder(context)
		    	.setMessage("App Version: " + versionName)
		        .setPositiveButton("OK", null)
		        .show();
	
	    	} catch (PackageManager.NameNotFoundException e) { }
    	} 
    	
    	return super.onOptionsItemSelected(item);
    }

    /**
     * checks whether an active network connection is available
     * */
    public boolean isNetworkOn(Context context){
    	ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// A null active network (for example, airplane mode) returns false, as does one that
    	// exists but is not connected.
    	NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();

    	if (activeNetworkInfo != null
    	     && activeNetworkInfo.isConnected())
    	{
    		return true;
    	}else{
    		return false;
    	}
    }    
    
    private class FetchData extends AsyncTask< Void, Void, String>{
		
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Contacting server...");
            // Not cancelable, so the user cannot interact with the form while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
			// Sets the crash-report user id to the typed email before the request, so later crash
			// reports carry it.
			FirebaseCrashlytics.getInstance().setUserId(emailAddress);

			String results = null;
        	PostWsData dl = null;
        	try {
        		String wsUrl = getString(R.string.forgot_URL);
        		// A JSONException from building the body or an IOException from posting leaves
        		// results null.
        		JSONObject data = new JSONObject();
        		data.put("email", emailAddress);
        		data.put("Action", "SendMail");
        		dl = new PostWsData();

        		results = dl.postUrl(wsUrl, data);
        	}
        	catch (IOException e ) { }
        	catch (JSONException e) { e.printStackTrace(); }

			return results;
        }

        @Override
        protected void onPostExecute(String results) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
    	    // Null means no reply was obtained. Both dialogs finish the activity when OK is
    	    // pressed.
    	    if(results != null) {
				String text;
    	    	// Matching uses substrings of the reply text. A reply containing the not-found
    	    	// sentence selects email_notfound. Any other non-null reply, including an error
    	    	// page, selects email_failure.
    	    	if (results.contains("Your Password has been successfully sent to you via e-mail."))
					text = getString(R.string.email_success);
    	    	else if (results.contains("That e-mail address was not found in our database"))
					text = getString(R.string.email_notfound);
    	    	else 
					text = getString(R.string.email_failure);

				new AlertDialog.Builder(context)
					.setMessage(text)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
    	     }
    	     else{
    	    	 new AlertDialog.Builder(context)
				    .setMessage("Unable to login. Please make sure you have a data connection.")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
				    .show();
    	     }
        }
    }

}
