/*
 * Activity that shows the Google Maps web page in a WebView with JavaScript and geolocation on. It
 * also offers a dial action for a fixed roadside number and menu actions for logout, feedback and
 * version. A progress dialog appears when the WebView client is constructed and closes when a page
 * finishes loading. Location prompts are answered in code, granted only to google.com subdomains
 * and never remembered.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Roadside extends Activity {

    private static final String TAG = "Roadside";

    private WebView map;
    private Context context;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.roadside);
        map = findViewById(R.id.mapview);
        map.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        map.getSettings().setBuiltInZoomControls(true);
        // Constructing GeoWebViewClient shows the progress dialog at once, before loadUrl starts
        // the page.
        map.setWebViewClient(new GeoWebViewClient());
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setGeolocationEnabled(true);
        map.setWebChromeClient(new GeoWebChromeClient());

        map.loadUrl("https://maps.google.com");
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        if (progressDialog != null)
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here. The action bar will
        //automatically handle clicks on the Home/Up button, so long
        //as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == R.id.action_logout) {
            // Only username, password and policy number are reset, by writing "NULL", which
            // getFromPrefs also returns for a missing key. The cached data keys that Utils.logout
            // resets are left unchanged.
            Utils.saveToPrefs(Roadside.this, Utils.PREFS_LOGIN_USERNAME_KEY, "NULL");
            Utils.saveToPrefs(Roadside.this, Utils.PREFS_LOGIN_PASSWORD_KEY, "NULL");
            Utils.saveToPrefs(Roadside.this, Utils.PREFS_POLNUM_KEY, "NULL");

            Intent i = new Intent(this, Login.class);
            // If Login is already in the back stack, the activities above it are removed.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

            return true;
        }

        if (item.getItemId() == R.id.action_sendFeedback) {
            String version = null;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Exception Version Name: " + e.getLocalizedMessage());
                version = "Version not found";
            }

            // Same mailto format as Registration, with this class's name in the body.
            Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + Uri.encode("feedback@mail.example") + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
                    + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on "
                    + Build.MANUFACTURER + " " + Build.MODEL + ", version " + version + ")" + "\n\n")));
            startActivity(Intent.createChooser(i, "Send mail..."));
        }

        if (item.getItemId() == R.id.action_version) {
            String version;
            try {
                // When the lookup fails, only a log line is written and no dialog appears.
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                new AlertDialog.Builder(context)
                        .setMessage("App Version: " + version)
                        .setPositiveButton("OK", null)
                        .show();
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Exception Version Name: " + e.getLocalizedMessage());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the dialer with the number filled in, without placing the call. Nothing happens when
     * the SIM is not ready.
     */
    public void dial(View v) {
        if (isTelephonyEnabled()) {
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-010-0199"));
            startActivity(i);
        }
    }

    private boolean isTelephonyEnabled() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service, or any SIM state other than READY such as absent or locked, gives
        // false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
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
     * Keeps navigation inside the WebView and ties the progress dialog to page loading.
     */
    public class GeoWebViewClient extends WebViewClient {
        public GeoWebViewClient() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Loading current location...");
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this WebView instead of going to another app. Returning true
            // tells WebView this call has handled the load.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs for every finished page. Dismissing an already closed dialog has no
            // effect, and the user can also cancel the dialog by hand.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            callback.invoke(origin, String.valueOf(Uri.parse(origin).getHost()).endsWith(".google.com"), false);
        }
    }
}
