/*
 * Activity where a user enters a policy number and last name to start registration. On creation a
 * background task loads agent numbers from the web service into the second spinner, while the
 * first spinner offers fixed prefixes. onItemSelected caches each spinner's choice in a field. The
 * register button joins those choices with the typed suffix and checks the policy in a second
 * background task, which opens CreateAccount when the server answers "OK". Both tasks share one
 * progress dialog that only the fetch task creates.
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
import android.view.Menu;
import android.view.MenuItem;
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

public class Registration extends Activity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "Register";
    private static final String prefix[] = { "AZA", "AZB" };

    private Spinner polnum1;
    private Spinner polnum2;
    private EditText polnum3;
    private EditText lname;
    /**
     * Written on the UI thread by the button handler and read by CheckPolicy's background step.
     */
    private String policyNumber;
    private ArrayAdapter<String> aaPolnum1;
    private ArrayAdapter<String> aaPolnum2;
    private Context context;
    private ProgressDialog progressDialog;
    private FetchWsData fetchWsData;
    private String lastName;
    /**
     * These hold the current spinner choices. A spinner normally reports its first item once an
     * adapter is set, so they fill in without a user tap.
     */
    private String polNum1;
    private String polNum2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.register);

        polnum1 = findViewById(R.id.polnum1);
        polnum1.setOnItemSelectedListener(this);
        aaPolnum1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, prefix);
        aaPolnum1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        polnum1.setAdapter(aaPolnum1);

        polnum2 = findViewById(R.id.polnum2);
        polnum2.setOnItemSelectedListener(this);

        // execute() runs onPreExecute synchronously, so progressDialog exists before any button
        // click can start CheckPolicy.
        fetchWsData = new FetchWsData();
        fetchWsData.execute();

        polnum3 = findViewById(R.id.polnum3);

        lname = findViewById(R.id.lname);

        Button btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefix AZA, agent 1234 and typed 5678 give "AZA-1234-5678".
                policyNumber = polNum1 + "-" + polNum2 + "-" + polnum3.getText().toString();
                lastName = lname.getText().toString();

                // A new task is needed on every click because an AsyncTask instance can execute
                // only once.
                new CheckPolicy().execute();
            }

        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();

        // One listener serves both spinners, and the view id picks which field to update.
        switch (viewId) {
            case R.id.polnum1:
                polNum1 = (String) parent.getItemAtPosition(position);
                break;
            case R.id.polnum2:
                polNum2 = (String) parent.getItemAtPosition(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null)
            progressDialog.dismiss();
        // Cancelling makes AsyncTask skip onPostExecute, so the fetch result never touches a
        // destroyed activity.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here. The action bar will
        //automatically handle clicks on the Home/Up button, so long
        //as you specify a parent activity in AndroidManifest.xml.

        String version = "Version not found";

        // Builds a mailto link whose body names this activity, the device and the app version. It
        // falls back to "Version not found" when the lookup fails.
        if (item.getItemId() == R.id.action_sendFeedback) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
            }

            Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
            // Each part is Uri.encode'd so spaces and the trailing newlines survive inside the
            // query.
            i.setData(Uri.parse("mailto:" + Uri.encode("feedback@mail.example") + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
                    + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on "
                    + Build.MANUFACTURER + " " + Build.MODEL + ", version " + version + ")" + "\n\n")));
            startActivity(Intent.createChooser(i, "Send mail..."));
        }

        // When the version lookup fails, no dialog is shown.
        if (item.getItemId() == R.id.action_version) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                new AlertDialog.Builder(context)
                        .setMessage("App Version: " + version)
                        .setPositiveButton("OK", null)
                        .show();
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Every item also reaches the superclass, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the agent numbers that fill the second spinner. When loading fails, it closes the
     * activity.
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
        protected String doInBackground(Void... voids) {
            // This stays null when GetWsData throws, and onPostExecute treats null as having no
            // connection.
            String webServiceData = null;
            try {
                webServiceData = new GetWsData().getUrl(getString(R.string.URL) +
                        "/getDBnums?as_password=YOUR_SERVICE_PASSWORD&language=" + getString(R.string.language));
            }
            catch (IOException e) { /*Do nothing*/ }
            return webServiceData;
        }

        @Override
        protected void onPostExecute(String s) {
            ArrayList<String> polNums = new ArrayList<>();
            String agentNumberMessage;
            JSONArray dbnums;
            String [] agentNumbers;
            if (progressDialog != null)
                progressDialog.dismiss();

            if (s != null) {
                try {
                    JSONObject jObject = new JSONObject(s);
                    agentNumberMessage = jObject.optString("message");

                    // The server marks success with a message of "null". optString also turns a
                    // JSON null into "null". A missing key gives "", which goes to the else branch
                    // and shows an empty message.
                    if (agentNumberMessage.equals("null")) {
                        // The expected shape is {"dbnums":{"dbnum":[{"agentnum":"..."}, ...]}}.
                        dbnums = jObject.optJSONObject("dbnums").optJSONArray("dbnum");

                        int length = dbnums.length();
                        for (int i = 0; i < length; ++i) {
                            // An entry without agentnum adds "" to the list.
                            polNums.add(dbnums.optJSONObject(i).optString("agentnum"));
                        }

                        agentNumbers = polNums.toArray(new String[polNums.size()]);
                        aaPolnum2 = new ArrayAdapter<>(Registration.this, android.R.layout.simple_spinner_item, agentNumbers);
                        aaPolnum2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Setting the adapter makes the spinner report its first item, which sets
                        // polNum2.
                        polnum2.setAdapter(aaPolnum2);
                    }
                    else {
                        // Any other server message is shown, and the activity closes only when OK
                        // is pressed.
                        new AlertDialog.Builder(context)
                                .setMessage(agentNumberMessage)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
                catch (JSONException e) {
                    // On unparsable data the alert is shown, but finish() runs at once without
                    // waiting for OK.
                    new AlertDialog.Builder(context)
                            .setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
                            .setPositiveButton("OK", null)
                            .show();
                    e.printStackTrace();
                    finish();
                }
            }
            else {
                new AlertDialog.Builder(context)
                        .setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
                        .setPositiveButton("OK", null)
                        .show();
                finish();
            }
        }
    }

    /**
     * Checks the entered policy and last name with the service. It reuses the progress dialog that
     * FetchWsData created.
     */
    private class CheckPolicy extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

            // progressDialog is not null-checked here, because FetchWsData.onPreExecute already
            // set it in onCreate.
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Checking for policy...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String webServiceData = null;
            try {
                // Both user values are Uri.encode'd: a last name "O'Neil Smith" is sent as
                // "O'Neil%20Smith", since the apostrophe is left unencoded.
                webServiceData = new GetWsData().getUrl(getString(R.string.URL) +
                        "/checkPolicy?as_password=YOUR_SERVICE_PASSWORD&as_policy_number=" + Uri.encode(policyNumber) + "&as_last_name=" + Uri.encode(lastName) +
                        "&language=" + getString(R.string.language));
            }
            catch (IOException e) { /*Do nothing*/ }
            return webServiceData;
        }

        @Override
        protected void onPostExecute(String s) {
            String message;
            if (progressDialog != null)
                progressDialog.dismiss();

            if (s != null) {
                try {
                    JSONObject jResponse = new JSONObject(s);
                    message = jResponse.optString("message");
                    // Only an exact "OK" continues. Any other message is shown and the user stays
                    // on this screen to retry.
                    if (message.equals("OK")) {
                        Intent i = new Intent(getApplicationContext(), CreateAccount.class);
                        // CreateAccount receives the joined policy number under the extra
                        // "policy".
                        i.putExtra("policy", policyNumber);
                        startActivity(i);
                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
                catch (JSONException e) {
                    new AlertDialog.Builder(context)
                            .setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
                            .setPositiveButton("OK", null)
                            .show();
                    e.printStackTrace();
                    // A parse failure or a missing response closes this activity, unlike a
                    // rejected policy.
                    finish();
                }
            }
            else {
                new AlertDialog.Builder(context)
                        .setMessage("Unable to retrieve necessary information. Please make sure you have a data connection.")
                        .setPositiveButton("OK", null)
                        .show();
                finish();
            }
        }
    }
}
