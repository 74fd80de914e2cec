/*
 * Collects an auto accident claim for one policy and posts it as JSON to a web service. On
 * creation the activity reads the policy number, wires three spinners and starts FetchWsData,
 * which downloads the policy's vehicles and drivers and fills two of those spinners. Spinner
 * picks, radio answers, text fields, and the date and time chosen through the two static dialog
 * fragments are all held in fields. The submit button copies the remaining inputs into those
 * fields and starts SubmitData, which builds the request from them. Both tasks share the single
 * progressDialog field, and onDestroy dismisses that dialog.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the selection listener for all three spinners, and onItemSelected tells them apart by
 * view id.
 */
public class AutoClaim extends Activity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "AutoClaim";

    private Spinner locSee, insVeh, insDriver;
    private String vehicle, driver, location;
    private String polnum, reporting, phone;
    /**
     * These are static so the static picker fragments can write them, which means they outlive any
     * one activity instance.
     */
    private static String dol, tol;
    private String driveable, busaddr, med, airbag, otherveh, police, what;

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel the download.
     */
    private FetchWsData fetchWsData;

    private ArrayAdapter<String> aaVehicle, aaDriver, aaLocation;

    private EditText editTextPersonName, editTextPhone, editTextBusAddr, editTextWhat;
    /**
     * These are static for the same reason as dol and tol, and they point at the buttons of the
     * most recently created AutoClaim.
     */
    private static Button dateButton, timeButton;
    private RadioGroup radioGroupDriv, radioGroupAirbag, radioGroupMed, radioGroupOtherVeh, radioGroupPolice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Clears any date and time left from an earlier instance. Without this, a new claim would
        // carry the previous claim's date and time unless the user picked them again.
        dol = tol = null;
        getActionBar().setTitle(R.string.c_submit);

        // The extra "polnum" is tried first. If it is missing or empty, the "polnum" query
        // parameter of the intent's data URI is used; for example, a URI ending in ?polnum=123
        // yields "123".
        polnum = getIntent().getStringExtra("polnum");

        if(polnum==null||polnum.isEmpty()){
            Uri data = getIntent().getData();
            polnum = data.getQueryParameter("polnum");
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.autoclaim);

        locSee = (Spinner)findViewById(R.id.spinnerLocation);
        locSee.setOnItemSelectedListener(this);
        // Position 0 is a prompt. Because onItemSelected stores the selected label itself,
        // location holds whatever text the spinner last reported, including this prompt.
        String[] items = new String[] {
                getString(R.string.selectOne),
                getString(R.string.ownersHome),
                getString(R.string.bodyShop),
                getString(R.string.towYard),
                getString(R.string.other)
        };
        aaLocation = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        aaLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locSee.setAdapter(aaLocation);

        // This spinner and insDriver get no adapter here; FetchWsData.onPostExecute supplies both.
        insVeh = (Spinner)findViewById(R.id.spinnerInsVeh);
        insVeh.setOnItemSelectedListener(this);

        insDriver = (Spinner)findViewById(R.id.spinnerDriver);
        insDriver.setOnItemSelectedListener(this);

        // onPostExecute runs on the UI thread only after onCreate returns, so the view lookups
        // below finish before the spinners are filled.
        fetchWsData = new FetchWsData();
        fetchWsData.execute();

        editTextPersonName = (EditText)findViewById(R.id.editTextPersonName);
        editTextPhone = (EditText)findViewById(R.id.editTextPhone);
        editTextBusAddr = (EditText)findViewById(R.id.editTextBusAddr);
        editTextWhat = (EditText)findViewById(R.id.editTextWhatHappened);

        radioGroupDriv = (RadioGroup)findViewById(R.id.radioGroupDriv);
        radioGroupAirbag = (RadioGroup)findViewById(R.id.radioGroupAirbag);
        radioGroupMed = (RadioGroup)findViewById(R.id.radioGroupMed);
        radioGroupOtherVeh = (RadioGroup)findViewById(R.id.radioGroupOtherVeh);
        radioGroupPolice = (RadioGroup)findViewById(R.id.radioGroupPolice);

        timeButton = (Button)findViewById(R.id.timeButton);
        dateButton = (Button)findViewById(R.id.dateButton);

        Button submit = (Button)findViewById(R.id.submit);

        // Reads the text fields, maps each radio group's checked id to "Yes", "No" or "Unsure",
        // and then starts the upload.
        submit.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                int sid;

                reporting = editTextPersonName.getText().toString();
                phone = editTextPhone.getText().toString();

                // getCheckedRadioButtonId returns -1 when nothing is checked. That matches no
                // case, so the field keeps its prior value, which is null on a fresh instance and
                // is later sent as "".
                sid = radioGroupDriv.getCheckedRadioButtonId();
                switch(sid) {
                    case R.id.radioButtonDrivYes:
                        driveable = "Yes";
                        break;
                    case R.id.radioButtonDrivNo:
                        driveable = "No";
                        break;
                    case R.id.radioButtonDrivUnsure:
                        driveable = "Unsure";
                        break;
                }

                sid = radioGroupAirbag.getCheckedRadioButtonId();
                switch(sid) {
                    case R.id.radioButtonAirbagYes:
                        airbag = "Yes";
                        break;
                    case R.id.radioButtonAirbagNo:
                        airbag = "No";
                        break;
                    case R.id.radioButtonAirbagUnsure:
                        airbag = "Unsure";
                        break;
                }

                busaddr = editTextBusAddr.getText().toString();

                sid = radioGroupMed.getCheckedRadioButtonId();
                switch(sid) {
                    case R.id.radioButtonMedYes:
                        med = "Yes";
                        break;
                    case R.id.radioButtonMedNo:
                        med = "No";
                        break;
                    case R.id.radioButtonMedUnsure:
                        med = "Unsure";
                        break;
                }

                // The other-vehicle and police questions offer only Yes or No.
                sid = radioGroupOtherVeh.getCheckedRadioButtonId();
                switch(sid) {
                    case R.id.radioButtonOtherVehYes:
                        otherveh = "Yes";
                        break;
                    case R.id.radioButtonOtherVehNo:
                        otherveh = "No";
                        break;
                }

                sid = radioGroupPolice.getCheckedRadioButtonId();
                switch(sid) {
                    case R.id.radioButtonPoliceYes:
                        police = "Yes";
                        break;
                    case R.id.radioButtonPoliceNo:
                        police = "No";
                        break;
                }

                what = editTextWhat.getText().toString();

                // A new task is created on each click because an AsyncTask instance can execute
                // only once.
                new SubmitData().execute();
            }
        });
    }

    /**
     * Stores the item's text, not its position. A vehicle entry is therefore sent as the "year
     * make model" string built in FetchWsData.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch(parent.getId()) {
            case R.id.spinnerInsVeh:
                vehicle = (String)parent.getItemAtPosition(pos);
                break;
            case R.id.spinnerDriver:
                driver = (String)parent.getItemAtPosition(pos);
                break;
            case R.id.spinnerLocation:
                location = (String)parent.getItemAtPosition(pos);
                break;
        }
    }

    /**
     * Leaves the last stored value unchanged.
     */
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.claim_menu, menu);

        // Returning true makes the inflated claim_menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logs out, then returns to Login. FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked
        // above an existing Login, and finish() closes this screen.
        if(item.getItemId() == R.id.action_logout) {
            Utils.logout(this);
            Intent intent = new Intent(this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        // Opens a mail chooser with a mailto URI. Each part goes through Uri.encode so spaces and
        // newlines survive in the query. The body is prefilled with this class name, the device
        // maker and model, and the app version.
        if(item.getItemId() == R.id.action_sendFeedback) {
            String curVersion;
            try {
                curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Used as the body text when the version cannot be read.
                curVersion = "Version not found";
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Uri.encode("android@insurer.example") +
                    "?subject=" + Uri.encode("Feedback from Absolute App for Android") +
                    "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on " + Build.MANUFACTURER + " " +
                    Build.MODEL + ", version " + curVersion + ")\n\n") ));
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }

        // Shows the app version in a dialog. If the package lookup fails, nothing is shown.
        if(item.getItemId() == R.id.action_version) {
            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                AlertDialog.Builder aboutBox = new AlertDialog.Builder(context);
                aboutBox.setMessage("App Version: " + version).setPositiveButton("OK", null).show();
            } catch (PackageManager.NameNotFoundException e) { }
        }

        // Hands the same policy number to the image upload screen.
        if(item.getItemId() == R.id.action_picture) {
            Intent intent = new Intent(this, ImageUpload.class);
            intent.putExtra("polnum", polnum);
            startActivity(intent);
        }

        // The feedback, version and picture branches do not return true, so they also reach the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        // With cancel(true), the task's onPostExecute is not delivered, so the spinners of a
        // destroyed activity are never touched.
        fetchWsData.cancel(true);
        super.onDestroy();
    }

    /**
     * A static fragment has no outer instance, so it reports through the static timeButton and
     * tol.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Worked examples: hour 13 gives "1:05 PM", hour 0 gives "12:05 AM", and hour 12 stays
            // 12 with "PM".
            String amOrPm = (hourOfDay < 12) ? "AM" : "PM";

            // the button shows a 12-hour clock, the submitted time stays 24-hour
            int displayHour = hourOfDay;
            if(displayHour > 12) {
                displayHour = displayHour - 12;
            }
            if(displayHour == 0) {
                displayHour = 12;
            }
            timeButton.setText(String.format("%d:%02d %s", displayHour, minute, amOrPm));
            // tol keeps the 24-hour value with an unpadded hour, so 13:05 becomes "13:05" and 9:05
            // becomes "9:05".
            tol = String.format("%d:%02d", hourOfDay, minute);
        }
    }

    public void showTimePickerDialog(View v) {
        // A fresh fragment is shown on every call under the tag "timePicker".
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Works like TimePickerFragment, writing to the static dateButton and dol.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            month++; // 0 based, 1-12 is what we really want

            // Month 2 and day 7 arrive here already incremented to 3. The button then shows
            // "03/07/<year>" and dol becomes "<year>-03-07".
            dateButton.setText(String.format("%02d/%02d/%d", month, day, year));
            dol = String.format("%d-%02d-%02d", year, month, day);
        }
    }

    public void showDatePickerDialog(View v) {
        // A fresh fragment is shown on every call under the tag "datePicker".
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    // Fetches driver/vehicle info
    private class FetchWsData extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Retrieving data...");
            // The dialog cannot be cancelled, so the form stays blocked until the download
            // finishes.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            GetWsData wsData = new GetWsData();
            // Uri.encode keeps characters such as spaces or & in the policy number from breaking
            // the query string.
            String url = getString(R.string.URL) + "/getDriversVehicles?as_policy=" +
                    Uri.encode(polnum) + "&as_password=AS_PASSWORD_PLACEHOLDER&language=" + getString(R.string.language);
            String result = null;

            try {
                // On an IOException, result stays null, and onPostExecute treats that as a
                // failure.
                result = wsData.getUrl(url);
            } catch (IOException e) { }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            ArrayList<String> dList = new ArrayList<String>(), vList = new ArrayList<String>();
            JSONObject root, jo;
            String error;
            String vehStr;
            JSONObject vehObject = null, drvObject = null;
            JSONArray vehArray = null, drvArray = null;
            int i, vehCount = 0, drvCount = 0;

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // With no response, an alert is shown, and pressing OK closes the activity.
            if(result == null) {
                AlertDialog.Builder alertMsg = new AlertDialog.Builder(context);
                alertMsg.setMessage(getString(R.string.json_exception)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                alertMsg.show();
                return;
            }

            try {
                root = new JSONObject(result);

                // optString turns a JSON null into the text "null", which signals success. Any
                // other text, including "" when the key is missing, is shown to the user as an
                // error.
                error = root.optString("message");

                if (!error.equals("null")) {
                    AlertDialog.Builder alertMsg = new AlertDialog.Builder(context);
                    alertMsg.setMessage(error).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    alertMsg.show();
                    return;
                }

                jo = root.optJSONObject("vehicles");

                // "vehicle_names" may be an array or a single object. The single-object case
                // counts as one vehicle and is reused on every loop pass.
                vehArray = jo.optJSONArray("vehicle_names");
                if(vehArray == null) {
                    vehObject = jo.optJSONObject("vehicle_names");
                    vehCount = 1;
                } else {
                    vehCount = vehArray.length();
                }

                // The prompt is added only on the first pass, so an empty array yields just the
                // "other" entry. Two vehicles yield four items: the prompt, both vehicles, and
                // "other".
                for(i = 0; i < vehCount; i++) {
                    if(i == 0) {
                        vList.add(getString(R.string.selectOne));
                    }

                    if(vehArray != null) {
                        vehObject = vehArray.optJSONObject(i);
                    }

                    // Missing keys become "", so a vehicle with no model ends with a trailing
                    // space.
                    vehStr = vehObject.optString("year") + " " + vehObject.optString("make") + " " + vehObject.optString("model");
                    vList.add(vehStr);
                }

                vList.add(getString(R.string.other));

                String[] items = vList.toArray(new String[vList.size()]);
                aaVehicle = new ArrayAdapter<String>(AutoClaim.this, android.R.layout.simple_spinner_item, items);
                aaVehicle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                insVeh.setAdapter(aaVehicle);

                // Drivers are parsed the same way as vehicles, from "driver_names".
                jo = root.optJSONObject("drivers");

                drvArray = jo.optJSONArray("driver_names");
                if(drvArray == null) {
                    drvObject = jo.optJSONObject("driver_names");
                    drvCount = 1;
                } else {
                    drvCount = drvArray.length();
                }

                for(i = 0; i < drvCount; i++) {
                    if(i == 0) {
                        dList.add(getString(R.string.selectOne));
                    }

                    if(drvArray != null) {
                        drvObject = drvArray.optJSONObject(i);
                    }

                    // vehStr is reused here to hold a driver's "first last" name.
                    vehStr = drvObject.optString("firstname") + " " + drvObject.optString("lastname");
                    dList.add(vehStr);
                }
                dList.add(getString(R.string.other));

                items = dList.toArray(new String[dList.size()]);
                aaDriver = new ArrayAdapter<String>(AutoClaim.this, android.R.layout.simple_spinner_item, items);
                aaDriver.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                insDriver.setAdapter(aaDriver);

            } catch(JSONException e) {
                // Malformed JSON gets the same alert as a missing response and also closes the
                // activity on OK.
                AlertDialog.Builder alertErr = new AlertDialog.Builder(context);
                alertErr.setMessage(getString(R.string.json_exception)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                alertErr.show();
            }
        }
    }

    /**
     * Sends the collected answers as a single JSON post and reports the outcome in a dialog.
     */
    private class SubmitData extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Submitting Data...");
            // Unlike the fetch, this dialog can be cancelled. No cancel listener is set, so
            // cancelling only hides the dialog while the post continues.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jo = new JSONObject();
            String url = getString(R.string.URL) + "/addAutoClaim";
            String result = null;

            // unset fields are sent as empty strings
            if(reporting == null) { reporting = ""; }
            // org.json's put removes a key when given null, so these defaults keep every key
            // present in the request. They also write the "" back into the activity's fields.
            if(phone == null) { phone = ""; }
            if(dol == null) { dol = ""; }
            if(tol == null) { tol = ""; }
            if(location == null) { location = ""; }
            if(busaddr == null) { busaddr = ""; }
            if(vehicle == null) { vehicle = ""; }
            if(driver == null) { driver = ""; }
            if(otherveh == null) { otherveh = ""; }
            if(police == null) { police = ""; }
            if(what == null) { what = ""; }
            if(driveable == null) { driveable = ""; }
            if(airbag == null) { airbag = ""; }
            if(med == null) { med = ""; }

            try {
                // These key names form the request body. language comes from the same resource
                // used by the fetch.
                jo.put("as_password", "AS_PASSWORD_PLACEHOLDER");
                jo.put("as_policy", polnum);
                jo.put("reportingPerson", reporting);
                jo.put("reportingPhone", phone);
                jo.put("dol", dol);
                jo.put("tol", tol);
                jo.put("vehicleLocation", location);
                jo.put("vehicleAddress", busaddr);
                jo.put("insuredVehicle", vehicle);
                jo.put("insuredDriver", driver);
                jo.put("otherVehicle", otherveh);
                jo.put("policeCame", police);
                jo.put("description", what);
                jo.put("vehicleDriveable", driveable);
                jo.put("airbagsDeployed", airbag);
                jo.put("injuries", med);
                jo.put("language", getString(R.string.language));
            } catch(JSONException e) {
                e.printStackTrace();
            }
            PostWsData data = new PostWsData();
            try {
                // An IOException leaves result null, which onPostExecute reports as a connection
                // problem.
                result = data.postUrl(url, jo);
            } catch(IOException e) {
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // There are three outcomes. No response shows a connection message and leaves the form
            // open. "OK" confirms and closes the activity. Any other message is shown and then
            // closes the activity.
            if(s != null) {
                JSONObject root = null;
                try {
                    // If parsing fails, root stays null. The optString call below then throws
                    // NullPointerException, which the catch turns into the generic problem
                    // message.
                    root = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String message = root.optString("message");
                    // Only an exact "OK" counts as success.
                    if (message.contentEquals("OK")) {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
                        alertBox.setMessage("Your claim information has been submitted and your adjuster will be assigned shortly.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        alertBox.show();
                    } else {
                        AlertDialog.Builder alertMsg = new AlertDialog.Builder(context);
                        alertMsg.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
                    }
                } catch(NullPointerException e) {
                    AlertDialog.Builder alertErr = new AlertDialog.Builder(context);
                    // This alert has no click listener, so the user stays on the form and can
                    // retry.
                    alertErr.setMessage("There was a problem sending claim information. Please try again or submit your claim on our website.").setPositiveButton("OK", null).show();

                }

            } else {
                AlertDialog.Builder alertNetErr = new AlertDialog.Builder(context);
                alertNetErr.setMessage("Unable to send claim information. Please make sure you have a data connection.").setPositiveButton("OK", null);
                alertNetErr.show();
            }
        }
    }

    @Override
    public void onStart() { super.onStart();  }

    @Override
    public void onStop()  { super.onStop();   }
}
