/*
 * Shows the policy-management menu for one policy and launches the activity for whichever entry is
 * tapped. onCreate reads the policy fields from the starting intent, builds the list of menu
 * labels from the company code and policy status, and hands them to MenuAdapter. The adapter
 * copies that array into the items field, which onListItemClick and getView index by position and
 * match by label text. A paid result from the payment screen can rebuild the list without the
 * payment entry.
 */
package com.alrevel.absolute;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

public class ManagePolicy extends ListActivity {

    private static final String TAG = "ManagePolicy";
    /**
     * Set to this activity in onCreate and used as the context for logout and package lookups.
     */
    Context context;
    private String polnum = "";
    private String polStatus = "";
    private String nextPmtAmt = "";
    private String nextPmtDue = "";
    private String company = "";
    private String surepay = "";
    private String paymentOK = "";
    private int companyCode;
    /**
     * Labels currently shown, in list order; replaced each time a MenuAdapter is constructed, so
     * it always matches the adapter's rows.
     */
    private String[] items;
    /**
     * Working list of labels; onActivityResult removes from it and rebuilds the adapter from it.
     */
    private ArrayList<String> options;

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        options = new ArrayList<String>();

        // get intent extra for polnum
        Intent intent = getIntent();
        polnum = intent.getStringExtra("polnum");

        polStatus = intent.getStringExtra("polstatus");

        // Status codes 0, 3 and 5 get the cancelled suffix in the title; any other status shows
        // the bare policy number.
        if (!polStatus.equals("0") && !polStatus.equals("3") && !polStatus.equals("5")) {
            getActionBar().setTitle(polnum);
        } else {
            getActionBar().setTitle(polnum + " - " + getString(R.string.cancelled));
        }

        nextPmtDue = intent.getStringExtra("next_payment_date");
        company = intent.getStringExtra("company");
        nextPmtAmt = intent.getStringExtra("next_payment_amount");
        surepay = intent.getStringExtra("surepay");
        paymentOK = intent.getStringExtra("is_ok_to_accept_payment");

        // Throws NumberFormatException if the company extra is not an integer string; every later
        // branch compares against 4.
        companyCode = Integer.parseInt(company);

        // Row 0 is always the payment row: the surepay label when the flag is exactly "Y",
        // otherwise the make-payment label.
        if (surepay.equals("Y")) {
            options.add(getString(R.string.surepay));
        } else {
            options.add(getString(R.string.make_payment));
        }

        // Worked example: company 2, status "1", surepay "N" gives make payment, ID card, the dc
        // title, dv title, accident, submit claim, paperless (7 rows); company 5 gives payment,
        // policy information, dc title, accident, paperless (5); company 4 matches neither the
        // below-4 nor the above-4 tests and gets payment, dc title, accident, paperless (4).
        if (companyCode < 4 && (polStatus.equals("1") || polStatus.equals("2"))) {
            options.add(getString(R.string.idcard_title));
        }


        if (companyCode > 4 ) {
            options.add(getString(R.string.policyInformation));
        }
        options.add(getString(R.string.dc_title));
        if (companyCode < 4 ) {
           options.add(getString(R.string.dv_title));
        }
        options.add(getString(R.string.accident));
        if (companyCode < 4 ) {
            options.add(getString(R.string.submitClaim));
        }
        options.add(getString(R.string.paperless));

        // The typed array is needed because ArrayAdapter here takes String[]; the constructor also
        // publishes it to items.
        String[] optionsArray = new String[options.size()];
        optionsArray = options.toArray(optionsArray);

        setListAdapter(new MenuAdapter(optionsArray));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for the request started from the make-payment row; only the paid result code
        // updates the stored due date and amount.
        if (resultCode == MakePayment.RESULT_PAID) {
            nextPmtDue = intent.getStringExtra("next_payment_date");
            nextPmtAmt = intent.getStringExtra("next_payment_amount");

            // Only the exact text "No payment due" drops the row; removing by label leaves the
            // list unchanged when the row shown is the surepay label. Otherwise the old adapter
            // stays, so its rows still show the amount and date read when they were last drawn.
            if (nextPmtDue.equals("No payment due")) {
                options.remove(getString(R.string.make_payment));
                String[] optionsArray = new String[options.size()];
                optionsArray = options.toArray(optionsArray);
                setListAdapter(new MenuAdapter(optionsArray));
            }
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

        // Logout clears the stored login, returns to Login with CLEAR_TOP so activities above it
        // are removed, and finishes this one.
        if (id == R.id.action_logout) {
            Utils.logout(context);

            Intent intent = new Intent(this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            return true;
        }

        // Feedback opens a mail chooser whose encoded body carries this activity's simple class
        // name, device manufacturer and model and the app version name, or "Version not found"
        // when the package lookup fails; this branch then falls through to the superclass call.
        if (item.getItemId() == R.id.action_sendFeedback) {
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "Version not found";
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

            emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@app.example") + "?subject="
                    + Uri.encode("Feedback from Absolute App for Android") + "&body="
                    + Uri.encode("(Currently in " + this.getClass().getSimpleName() + " on " + Build.MANUFACTURER + " " + Build.MODEL + ", version " + version + ")\n\n")));
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        }

        // Shows the version name in a long toast; a failed lookup shows nothing.
        if (item.getItemId() == R.id.action_version) {

            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                Toast.makeText(getApplicationContext(), "App Version: " + version, Toast.LENGTH_LONG).show();
            } catch (PackageManager.NameNotFoundException e) {
                // app version not found, but no need to do anything
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Dispatch compares the tapped label with each string resource, so row order does not
        // matter; labels without a branch here (surepay, policy information) fall to the toast at
        // the end.
        if (Objects.equals(items[position], getString(R.string.idcard_title))) {
            Intent showIdIntent = new Intent(getApplicationContext(), IdCards.class);
            showIdIntent.putExtra("polnum", polnum);
            startActivity(showIdIntent);
        } else if (Objects.equals(items[position], getString(R.string.dc_title))) {
            Intent showDcIntent = new Intent(getApplicationContext(), DedCov.class);
            showDcIntent.putExtra("polnum", polnum);
            startActivity(showDcIntent);
        } else if (Objects.equals(items[position], getString(R.string.dv_title))) {
            Intent showDvIntent = new Intent(getApplicationContext(), DriversVehicles.class);
            showDvIntent.putExtra("polnum", polnum);
            startActivity(showDvIntent);
        } else if (Objects.equals(items[position], getString(R.string.accident))) {
            Intent showAccidentIntent = new Intent(getApplicationContext(), InCaseOfAnAccident.class);
            showAccidentIntent.putExtra("polnum", polnum);
            startActivity(showAccidentIntent);
        } else if (Objects.equals(items[position], getString(R.string.submitClaim)) && companyCode < 4) {
            Intent showClaimIntent = new Intent(getApplicationContext(), AutoClaim.class);
            showClaimIntent.putExtra("polnum", polnum);
            startActivity(showClaimIntent);
        } else if (Objects.equals(items[position], getString(R.string.make_payment))) {
            Intent showPaymentIntent = new Intent(getApplicationContext(), MakePayment.class);
            showPaymentIntent.putExtra("polnum", polnum);
            // Started for a result so onActivityResult can update the due fields and drop this row
            // after a payment.
            startActivityForResult(showPaymentIntent, 0);
        } else if (Objects.equals(items[position], getString(R.string.paperless))) {
            Intent showPaperlessIntent = new Intent(getApplicationContext(), PaperlessBilling.class);
            showPaperlessIntent.putExtra("polnum", polnum);
            startActivity(showPaperlessIntent);
        } else {
            Toast.makeText(getApplication(), items[position], Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class MenuAdapter extends ArrayAdapter<String> {
        MenuAdapter(String[] items) {
            // Rows inflate R.layout.menu with the label placed in R.id.line1 by ArrayAdapter's
            // default binding.
            super(ManagePolicy.this, R.layout.menu, R.id.line1, items);

            // initiated the items here, so that I can access them in the getView() method
            ManagePolicy.this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass sets the label text; the code below adds the icon and, for the two
            // payment rows, the second line.
            View row = super.getView(position, convertView, parent);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);

            if (items[position].equals(getString(R.string.make_payment))) {
                // mutate gives this row its own drawable state, so the colour filter does not
                // change other users of the same resource.
                Drawable drawable = getResources().getDrawable(R.drawable.card_in_use).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);

                TextView line2View = (TextView) row.findViewById(R.id.line2);
                // Renders as amount, then " due ", then date, from the values held when the row is
                // drawn.
                line2View.setText(nextPmtAmt + " due " + nextPmtDue);

            } else if (items[position].equals(getString(R.string.surepay))) {
                Drawable drawable = getResources().getDrawable(R.drawable.card_in_use).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);

                TextView line2View = (TextView) row.findViewById(R.id.line2);
                // Surepay rows show the bare "No payment due" text, otherwise "<amount> will be
                // drafted on <date>", with both lines in the same green.
                if (nextPmtDue.equals("No payment due")) {
                    line2View.setText(nextPmtDue);
                } else {
                    line2View.setText(nextPmtAmt + " will be drafted on " + nextPmtDue);
                }

                line2View.setTextColor(Color.parseColor("#6bbc44"));
                TextView line1View = (TextView) row.findViewById(R.id.line1);
                line1View.setTextColor(Color.parseColor("#6bbc44"));

            } else if (Objects.equals(items[position], getString(R.string.idcard_title))) {
                Drawable drawable = getResources().getDrawable(R.drawable.note).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else if (Objects.equals(items[position], getString(R.string.dc_title))) {
                Drawable drawable = getResources().getDrawable(R.drawable.overview_pages_1).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else if (Objects.equals(items[position], getString(R.string.dv_title))) {
                Drawable drawable = getResources().getDrawable(R.drawable.driver).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else if (Objects.equals(items[position], getString(R.string.accident))) {
                Drawable drawable = getResources().getDrawable(R.drawable.flash_bang).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else if (Objects.equals(items[position], getString(R.string.submitClaim))) {
                Drawable drawable = getResources().getDrawable(R.drawable.bandage).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else if (Objects.equals(items[position], getString(R.string.paperless))) {
                Drawable drawable = getResources().getDrawable(R.drawable.atsign).mutate();
                drawable.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            } else {
                // Any label without its own branch, such as policy information, gets the launcher
                // icon.
                icon.setImageResource(R.mipmap.ic_launcher);
            }
            return (row);
        }
    }
}
