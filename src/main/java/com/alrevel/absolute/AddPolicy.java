/*
 * Screen for linking a policy to the logged-in account. The policy number is built from three
 * parts: a prefix spinner, a second spinner filled from the getDBnums service, and a typed suffix.
 * The user also enters a last name. On create, FetchWsData loads the second spinner's items. Its
 * onPreExecute creates progressDialog, which AddPolicyToAccount later reuses. The button starts
 * AddPolicyToAccount, which sends the number, the name and the stored login to addPolicy. An "OK"
 * reply opens MainMenu. Other replies are shown in alerts.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPolicy extends Activity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "AddPolicy";
	/**
	 * Current spinner selections, set only by onItemSelected. They stay null until a selection
	 * event fires.
	 */
	private String polNum1,polNum2;
	private Spinner polnum1,polnum2;
	private EditText polnum3,lname;
	private String policyNumber,lastName;
	private ProgressDialog progressDialog;
	private FetchWsData fetchWsData;
	private ArrayAdapter<String> aaPolnum2,aaPolnum1;
	private String loggedInUserName, loggedInUserPassword;
    private Context context;
    private static final String[] prefix = {"AZA","AZB"};
	
	 @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        context = this;
	        // The stored credentials are sent with the addPolicy request and passed on to MainMenu
	        // on success.
	        loggedInUserName = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_USERNAME_KEY);
	        loggedInUserPassword = Utils.getFromPrefs(context, Utils.PREFS_LOGIN_PASSWORD_KEY);
			setContentView(R.layout.addpolicy);
	        polnum1 = (Spinner)findViewById(R.id.polnum1);
	        polnum1.setOnItemSelectedListener(this);
	        aaPolnum1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,prefix);
	        aaPolnum1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        polnum1.setAdapter(aaPolnum1);
	        
	        polnum2 = (Spinner)findViewById(R.id.polnum2);
	        polnum2.setOnItemSelectedListener(this);
	        
	        fetchWsData = new FetchWsData();
	        // Started here, before the button can be used, so progressDialog exists by the time
	        // AddPolicyToAccount calls it.
	        fetchWsData.execute();
	        polnum3 = (EditText)findViewById(R.id.polnum3);
	        lname = (EditText)findViewById(R.id.lname);
	     
	        
	        final Button btnRegister = (Button) findViewById(R.id.btnRegister);
	         btnRegister.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	            	 // Joins the parts with dashes. For example, AZB selected, 123 selected and
	            	 // 456 typed give AZB-123-456.
	            	 policyNumber = polNum1 + "-" + polNum2 + "-" + polnum3.getText().toString();
	            	 lastName = lname.getText().toString();
	                 new AddPolicyToAccount().execute();
	             }

	         });
	 }
	
	/**
	 * Called when item is selected from spinner
	 */	 
	public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
		// Both spinners share this listener, and the view id decides which field is updated.
		switch(parent.getId()){
		case R.id.polnum1:
			polNum1 = (String)parent.getItemAtPosition(position);
			break;
		case R.id.polnum2:
			polNum2 = (String)parent.getItemAtPosition(position);
			break;
		}
	}
	
	/**
	 * Called when nothing is selected from spinner
	 */
	public void onNothingSelected(AdapterView<?> parent){
	}
	
	 
	 @Override
		protected void onDestroy() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Cancelling keeps the fetch's onPostExecute from running against a destroyed screen.
			// AsyncTask calls onCancelled instead.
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
		 * Async task class to get json by making HTTP call
		 * */
		private class FetchWsData extends AsyncTask<Void, Void, String> {

			@Override
		    protected void onPreExecute() {
				// Showing progress dialog
		    	progressDialog = new ProgressDialog(context);
		        progressDialog.setTitle("Please wait");
		        progressDialog.setMessage("Retrieving data...");
		        progressDialog.setCancelable(false);
		        progressDialog.setIndeterminate(true);
		        progressDialog.show();

		    }

			@Override
		    protected String doInBackground(Void... arg0) {
		        // Create instance of GetWsData
		      GetWsData getWsData = new GetWsData();
		        
		        //Building the wsUrl
		        StringBuilder wsUrl = new StringBuilder();
		        // The base URL and the language both come from string resources.
		        wsUrl.append( getString(R.string.URL));
		        wsUrl.append( "/getDBnums?as_password=API_PASSWORD&language=");
		        wsUrl.append( getString(R.string.language));
		        String stringUrl = null;
				try {
					// An IOException leaves stringUrl null, and onPostExecute treats null as a
					// failure.
					stringUrl = getWsData.getUrl(wsUrl.toString());
				} catch (IOException e) {
				}
		        return stringUrl;
		    }

			@Override
		    protected void onPostExecute(String stringUrl) {
				JSONObject jsonObject;
				ArrayList<String> dblist = new ArrayList<String>();
				// Dismiss the progress dialog
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (stringUrl != null) {
					try {
						jsonObject = new JSONObject(stringUrl);
						String message = jsonObject.optString("message");
						// A message of "null" means success. Each entry of the dbnums.dbnum array
						// adds its agentnum to the list, in order.
						if(message.equals("null")){
							JSONObject dbnumsObject = jsonObject.optJSONObject("dbnums");
							JSONArray dbnums = dbnumsObject.optJSONArray("dbnum");
							for(int i=0;i<dbnums.length();i++){
								JSONObject dbnum = dbnums.optJSONObject(i);
								String agentnum = dbnum.optString("agentnum");
								dblist.add(agentnum);
							}
							
							String[] dbnumlist = dblist.toArray(new String[dblist.size()]);
							//Adding items to the spinner
					        aaPolnum2 = new ArrayAdapter<String>(AddPolicy.this, android.R.layout.simple_spinner_item, dbnumlist);
					        aaPolnum2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					        // Once the adapter is set, the spinner's selection callback fills
					        // polNum2 with the shown item.
					        polnum2.setAdapter(aaPolnum2);
							
						} else{
							// Any other message is shown, and pressing OK closes this screen
							// because the number cannot be built without the list.
							new AlertDialog.Builder(context)
					        .setMessage(message)
					        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	AddPolicy.this.finish();
					            }
					            })
					        .show();
						}
					} catch (JSONException e) {
						// Unparseable JSON also ends the screen after the alert.
						new AlertDialog.Builder(context)
				        .setMessage(getString(R.string.json_exception))
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	AddPolicy.this.finish();
				            }
				            })
				        .show();
					}
				} else {
					// No response at all, such as after an IOException, shows the same alert and
					// closes.
					new AlertDialog.Builder(context)
			        .setMessage(getString(R.string.json_exception))
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	AddPolicy.this.finish();
			            }
			            })
			        .show();
				}
		    }

		}
		
		private class AddPolicyToAccount extends AsyncTask<Void, Void, String> {

			@Override
		    protected void onPreExecute() {
				// Showing progress dialog
		        progressDialog.setTitle("Please wait");
		        progressDialog.setMessage("Adding policy...");
		        progressDialog.setCancelable(false);
		        progressDialog.setIndeterminate(true);
		        progressDialog.show();

		    }

			@Override
		    protected String doInBackground(Void... arg0) {
		        // Create instance of GetWsData
		      GetWsData getWsData = new GetWsData();
		        
		        //Building the wsUrl
		        StringBuilder wsUrl = new StringBuilder();
		        wsUrl.append( getString(R.string.URL));
		        wsUrl.append( "/addPolicy?as_password=API_PASSWORD");
		        // Uri.encode escapes characters such as spaces and ampersands, so user text cannot
		        // split the query string.
		        wsUrl.append( "&as_policy_number=" + Uri.encode(policyNumber));
		        wsUrl.append( "&as_last_name=" + Uri.encode(lastName));
		        wsUrl.append( "&as_username=" + Uri.encode(loggedInUserName));
		        wsUrl.append( "&as_userpassword=" + Uri.encode(loggedInUserPassword));
		        wsUrl.append( "&language=" + getString(R.string.language));
		        String stringUrl = null;
				try {
					stringUrl = getWsData.getUrl(wsUrl.toString());
				} catch (IOException e) {
				}
		        return stringUrl;
		    }

			@Override
		    protected void onPostExecute(String stringUrl) {
				JSONObject jsonObject;
				// Dismiss the progress dialog
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (stringUrl != null) {
					try {
						jsonObject = new JSONObject(stringUrl);
						String message = jsonObject.optString("message");
						// "OK" means the policy was added. MainMenu gets the credentials as a
						// two-element array, username then password. CLEAR_TOP drops activities
						// above an existing MainMenu.
						if(message.equals("OK")){
							String[] credentials = {loggedInUserName, loggedInUserPassword};
							Intent intent = new Intent(getApplicationContext(), MainMenu.class);
							intent.putExtra("credentials", credentials);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							AddPolicy.this.finish();
							
						} else{
							// Unlike fetch failures, a rejected add keeps the screen open, so the
							// user can correct the number or name and try again.
							new AlertDialog.Builder(context)
					        .setMessage(message)
					        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					            @Override
								public void onClick(DialogInterface dialog, int which) {
					            }
					            })
					        .show();
						}
					} catch (JSONException e) {
						// A malformed reply closes the screen after the alert.
						new AlertDialog.Builder(context)
				        .setMessage(getString(R.string.json_exception))
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	AddPolicy.this.finish();
				            }
				            })
				        .show();
					}
				} else {
					// A null reply, from an IOException, also closes the screen.
					new AlertDialog.Builder(context)
			        .setMessage(getString(R.string.json_exception))
			        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	AddPolicy.this.finish();
			            }
			            })
			        .show();
				}
		    }

		}
}
