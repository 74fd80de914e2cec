/*
 * Registers a new account for the policy number passed in the launching intent's "policy" extra.
 * The create button validates the email and both password fields, marks each failing field, and
 * starts FetchWsData only when all checks pass. FetchWsData calls createAccountWithSource with the
 * encoded values. On an "OK" message, the email and password go to MainMenu as a credentials
 * array; any other outcome shows an alert and leaves the form open for another try.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Activity {
	private static final String TAG = "Register";
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private EditText emailET;
	private EditText passwordET;
	private EditText password2ET;
	/**
	 * Filled by the click handler and read by FetchWsData on its background thread and afterwards,
	 * so they hold the values from the latest click.
	 */
	private String email;
	private String password;
	private String password2;
	private String policy;
	private Context context;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    context = this;
		policy = getIntent().getStringExtra("policy");
		
		setContentView(R.layout.createaccount);
		
		emailET = (EditText)findViewById(R.id.email);
		passwordET = (EditText)findViewById(R.id.password);
		password2ET = (EditText)findViewById(R.id.password2);
		
		Button create = (Button) findViewById(R.id.btnCreate);
		create.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every check runs even after one fails, so all bad fields are marked at once.
				Boolean submit = true;
				email = emailET.getText().toString();
				
				if (email.isEmpty()) {
					emailET.setError("Required");
					submit = false;
				}
				
				// An empty email fails this check too, so its "Required" error is replaced by
				// "Invalid email address".
				if (!email.matches(EMAIL_PATTERN)) {
					emailET.setError("Invalid email address");
					submit = false;
				}
				
				password = passwordET.getText().toString();
				password2 = password2ET.getText().toString();
				
				if (password.isEmpty()) {
					passwordET.setError("Required");
					submit = false;
				}
				
				// Two empty fields count as matching here, but the empty check above still blocks
				// submission.
				if (!password.equals(password2)) {
					password2ET.setError("Does not match password");
					submit = false;
				}
				
				if (submit) {
	                new FetchWsData().execute();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	    // Dismissed here so the dialog does not outlive the activity's window.
	    if (progressDialog != null) {
	        progressDialog.dismiss();
	    }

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
	

	private class FetchWsData extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Creating Account...");
			// A modal, non-cancelable dialog also keeps the button from being pressed again while
			// the request runs.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String httpResp = null;

			try {
				GetWsData getWsData = new GetWsData();
				// User-supplied values are percent-encoded with Uri.encode, so characters such as
				// & or + in a password stay inside their own parameter; an IOException leaves the
				// result null.
				httpResp = getWsData.getUrl(getString(R.string.URL) + "/createAccountWithSource?as_password=API_PASSWORD_PLACEHOLDER&as_email="+ Uri.encode(email) +"&as_newpassword=" + Uri.encode(password) + "&as_policy_number=" + Uri.encode(policy) + "&as_source=android&language=" + getString(R.string.language));
			} catch (IOException error) {
			}
			return httpResp;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					String message = json.optString("message");
					// Only the exact message "OK" counts as success; any other text is the
					// server's reason and is shown as is.
					if (message.equals("OK")) {
					    String[] credentials = {email, password};
	                    // This activity is not finished, so it stays on the back stack under
	                    // MainMenu.
	                    Intent intent = new Intent(getApplicationContext(), MainMenu.class);	
	                    intent.putExtra("credentials", credentials);
	                    startActivity(intent);
					} else {
						new AlertDialog.Builder(context)
							.setMessage(message)
							.setPositiveButton("OK", null)
							.show();
					}
				} catch (JSONException e) {
					// A parse failure keeps the form open, and OK only closes the alert.
					new AlertDialog.Builder(context)
					.setMessage(getString(R.string.json_exception))
					.setPositiveButton("OK", null)
					.show();
					e.printStackTrace();
				}
			} else {
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
			}
		}
	}

}
