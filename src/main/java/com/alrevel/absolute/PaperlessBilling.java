/*
 * Lets the user turn paperless billing on or off for one policy. onCreate starts
 * FetchWsDataEbilling, which GETs the policy data and, from the status and email in the parsed
 * ebilling array, fills the email field and sets the checkbox. Toggling the checkbox POSTs an
 * enable request with the typed email or a disable request, each in its own AsyncTask with its own
 * progress dialog. All three tasks share the email and polnum fields and report results in
 * dialogs; a success dialog's OK closes the activity.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaperlessBilling extends Activity {

	private static final String TAG = "PaperlessBilling";
	private EditText editTextEmail;
	private CheckBox checkBoxEbilling;
	/**
	 * One progress dialog per task, so each task dismisses only the dialog it opened; this one
	 * belongs to SetEbilling, the second to DisableEbilling and the third to the initial fetch.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog2;
	private ProgressDialog progressDialog3;
	/**
	 * Kept so onDestroy can cancel the initial fetch.
	 */
	private FetchWsDataEbilling fetchWsDataEbilling;
	Context context;
	/**
	 * Ebilling array from the fetch: index 0 is the enrolled email and index 3 the status text.
	 */
	private String[] ebillInfo;
	private AutoPolicyInfo ebillingInfo;
	String polnum;
	/**
	 * Starts as the saved login username, may be replaced by the server's email, and is read by
	 * SetEbilling on its background thread after onCheckBoxClicked copies in the field text.
	 */
	String email;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		getActionBar().setTitle(getString(R.string.paperless));

		setContentView(R.layout.paperlessbilling);
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);

		Intent intent = getIntent();
		polnum = intent.getStringExtra("polnum");

		email = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_USERNAME_KEY);
		fetchWsDataEbilling = new FetchWsDataEbilling();
		fetchWsDataEbilling.execute();

	}

	public void onCheckBoxClicked(View v) {

		// The click arrives after the box has toggled, so isChecked is the new state.
		boolean checked = ((CheckBox) v).isChecked();

		if (checked) {
			email = editTextEmail.getText().toString();

			new SetEbilling().execute();
			// The field is locked or unlocked at once, before the request's result is known.
			editTextEmail.setEnabled(false);
		} else {
			new DisableEbilling().execute();
			editTextEmail.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_logout) {
			Utils.logout(this);
			Intent intent = new Intent(this, Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

			return true;
		}

		if (item.getItemId() == R.id.action_sendFeedback) {
			String version;
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "Version not found";
			}
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

			emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@app.example")
					+ "?subject=" + Uri.encode("Feedback from Absolute App for Android") + "&body="
					+ Uri.encode("(Currently in " + this.getClass().getSimpleName() + " on "
							+ Build.MANUFACTURER + " " + Build.MODEL + ", version " + version
							+ ")\n\n")));
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}

		if (item.getItemId() == R.id.action_version) {

			try {
				String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				AlertDialog.Builder dialog = new AlertDialog.Builder(context)
						.setMessage("App Version: " + version).setPositiveButton("OK", null);
				
				dialog.show();
			} catch (PackageManager.NameNotFoundException e) {
				// app version not found, but no need to do anything
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private class FetchWsDataEbilling extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the screen stays blocked until the fetch finishes or the activity
			// is destroyed.
			progressDialog3 = new ProgressDialog(context);
			progressDialog3.setTitle("Please wait");
			progressDialog3.setMessage("Retrieving data...");
			progressDialog3.setCancelable(false);
			progressDialog3.setIndeterminate(true);
			progressDialog3.show();

		}

		@Override
		protected String doInBackground(Void... arg0) {

			String urlContents;

			try {
				// The query carries the policy number and the language string resource; an
				// IOException is logged and turns into a null result.
				urlContents = new GetWsData().getUrl(getString(R.string.URL)
						+ "/getAutoPolicyData?as_policy=" + polnum
						+ "&as_password=YOUR_SERVICE_PASSWORD&language="
						+ getString(R.string.language));
			} catch (IOException e) {
				Log.e(TAG, "Failed to fetch URL: ", e);
				urlContents = null;
			}

			return urlContents;
		}

		@Override
		protected void onPostExecute(String urlContents) {

			if (progressDialog3 != null) {
				progressDialog3.dismiss();
			}

			if (urlContents != null) {
				Log.i(TAG, "Fetched contents of URL" + urlContents);

				try {
					ebillingInfo = new AutoPolicyInfo(new JSONObject(urlContents));

					String response = ebillingInfo.getMessage();

					// The literal string "null" is accepted alongside "Success" as a usable
					// response.
					if ("Success".equals(response) || "null".equals(response)) {
						ebillInfo = ebillingInfo.getEbillingInfo();

						// Inactive prefills the login username and puts the cursor at its end;
						// Active and Pending show the server's email, lock the field and check the
						// box, and Pending also relabels and disables the box. Any other status
						// leaves the form unchanged.
						if (ebillInfo[3].equals("Inactive")) {
							editTextEmail = (EditText) findViewById(R.id.editTextEmail);
							editTextEmail.setText(email);
							editTextEmail.setSelection(editTextEmail.getText().length());
						} else if (ebillInfo[3].equals("Active")) {
							email = ebillInfo[0];
							editTextEmail = (EditText) findViewById(R.id.editTextEmail);
							editTextEmail.setText(email);
							editTextEmail.setEnabled(false);
							checkBoxEbilling = (CheckBox) findViewById(R.id.checkBoxEbilling);
							checkBoxEbilling.setChecked(true);
						} else if (ebillInfo[3].equals("Pending")) {
							email = ebillInfo[0];
							editTextEmail = (EditText) findViewById(R.id.editTextEmail);
							editTextEmail.setText(email);
							editTextEmail.setEnabled(false);
							checkBoxEbilling = (CheckBox) findViewById(R.id.checkBoxEbilling);
							checkBoxEbilling.setChecked(true);
							checkBoxEbilling.setText(R.string.pending);
							checkBoxEbilling.setEnabled(false);
						}
					} else {

						AlertDialog.Builder dialog = new AlertDialog.Builder(context)
								.setMessage(
										"There was a problem retrieving policy information from the database. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});

						dialog.show();
					}
				} catch (JSONException e) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage(
									"Unable to retrieve necessary information. Please make sure you have a data connection.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});

					dialog.show();
				}
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context)
						.setMessage(
								"Unable to retrieve necessary information. Please make sure you have a data connection.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

				dialog.show();
			}
		}
	}

	private class DisableEbilling extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog2 = new ProgressDialog(context);
			progressDialog2.setTitle("Please wait");
			progressDialog2.setMessage("Submitting Data...");
			// Cancelable only dismisses the dialog; the request itself keeps running and still
			// reports its result.
			progressDialog2.setCancelable(true);
			progressDialog2.setIndeterminate(true);
			progressDialog2.show();

		}

		@Override
		protected String doInBackground(Void... arg0) {

			String urlContents;

			// Request body is a JSON object holding only as_policy.
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put("as_policy", polnum);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				// Both a network IOException and a JSONException from the post become a null
				// result, shown as the data-connection message.
				urlContents = new PostWsData().postUrl(getString(R.string.URL) + "/set_ebilling_disable",
						jsonRequest);
			} catch (IOException e) {
				urlContents = null;
			} catch (JSONException e) {
				e.printStackTrace();
				urlContents = null;
			}

			return urlContents;
		}

		@Override
		protected void onPostExecute(String urlContents) {

			if (progressDialog2 != null) {
				progressDialog2.dismiss();
			}

			if (urlContents != null) {

				// Success is detected by searching the response for a fixed sentence, so any
				// change in the server wording is treated as failure.
				if (urlContents.contains("You are unenrolled in paperless billing.")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage("Your policy is no longer enrolled in paperless billing.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only the success dialog closes the screen; failure dialogs
									// leave it open so the user can toggle again.
									finish();
								}
							});

					// Builds and displays the dialog box
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage(
									"There was a problem submitting the request. Please try again or contact your agent.")
							.setPositiveButton("OK", null);

					// Builds and displays the dialog box
					dialog.show();
				}
			} else {

				AlertDialog.Builder dialog = new AlertDialog.Builder(context)
						.setMessage(
								"Unable to send request. Please make sure you have a data connection.")
						.setPositiveButton("OK", null);

				// Builds and displays the dialog box
				dialog.show();
			}
		}
	}

	private class SetEbilling extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Submitting Data...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		}

		@Override
		protected String doInBackground(Void... arg0) {

			String urlContents;

			// Request body carries as_policy and the email copied from the field when the box was
			// checked.
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put("as_policy", polnum);
				jsonRequest.put("as_email", email);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				urlContents = new PostWsData().postUrl(getString(R.string.URL) + "/set_ebilling_enable",
						jsonRequest);
			} catch (IOException e) {
				urlContents = null;
			} catch (JSONException e) {
				e.printStackTrace();
				urlContents = null;
			}

			return urlContents;
		}

		@Override
		protected void onPostExecute(String urlContents) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (urlContents != null) {

				// Matched by substring like the disable case; enrollment still needs the user to
				// confirm from the email.
				if (urlContents.contains("A paperless billing confirmation email was sent.")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage(
									"Your policy has been enrolled in paperless billing. Please check your email to confirm.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});

					// Builds and displays the dialog box
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
							.setMessage(
									"There was a problem submitting ebilling information. Please try again or contact your agent.")
							.setPositiveButton("OK", null);

					// Builds and displays the dialog box
					dialog.show();
				}
			} else {

				AlertDialog.Builder dialog = new AlertDialog.Builder(context)
						.setMessage(
								"Unable to send ebilling information. Please make sure you have a data connection.")
						.setPositiveButton("OK", null);

				// Builds and displays the dialog box
				dialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog3 != null) {
			progressDialog3.dismiss();
		}
		// cancel(true) interrupts the fetch thread, and a cancelled AsyncTask skips onPostExecute,
		// so no dialogs are built for a destroyed activity.
		fetchWsDataEbilling.cancel(true);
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
}
