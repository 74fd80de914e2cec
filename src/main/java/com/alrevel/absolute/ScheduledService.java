/*
 * Background job run on each alarm. With a network and stored credentials, it posts the
 * credentials to the service, parses the returned policies and bills, and notifies for each policy
 * with a payment date in the coming seven days. Tapping a notification opens MakePayment for that
 * policy. Network, response and parse failures end the job without any notice.
 */
package com.alrevel.absolute;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledService extends JobIntentService{

    private static final String TAG = "ScheduledService";
    /**
     * JobIntentService needs the same job id on every enqueue for this class.
     */
    static final int JOB_ID = 1000;

    private AccountInfo accountInfo = null;

    static void enqueueWork(Context ctxt, Intent i) {
        enqueueWork(ctxt, ScheduledService.class, JOB_ID, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(isNetworkOn(getBaseContext())) {

            String username = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_USERNAME_KEY);
            String password = Utils.getFromPrefs(this, Utils.PREFS_LOGIN_PASSWORD_KEY);
            String[] loginCredentials = { username, password };
            String response = null;

            // "NULL" is both the default for missing prefs and the logout value, so both cases
            // skip the request.
            if (!loginCredentials[0].equals("NULL") && !loginCredentials[1].equals("NULL")) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("as_email", loginCredentials[0]);
                    jObject.put("as_password", loginCredentials[1]);
                    jObject.put("language", getString(R.string.language));
                } catch (JSONException e) { /*Do nothing*/ }

                try {
                    // PostWsData returns error text instead of throwing. That text fails to parse
                    // below and ends in the JSONException catch.
                    response = new PostWsData().postUrl(getString(R.string.URL) + "/getPoliciesAndBills", jObject);
                } catch (IOException | JSONException e) { /*Do nothing*/ }

                try {
                    if (response != null) {
                        accountInfo = new AccountInfo(new JSONObject(response));
                        // As in Registration, a message of "null" means success.
                        if (accountInfo.getMessage().equals("null")) {
                            Calendar currentCal = Calendar.getInstance();
                            // currentCal is now plus 7 days, the upper bound for a reminder.
                            currentCal.add(Calendar.DATE, 7);
                            String polNum;
                            String [] terms;
                            int numPolicies = accountInfo.getPolicyCount();

                            for (int i = 0; i < numPolicies; ++i) {
                                polNum = accountInfo.getPolicyNum(i);
                                terms = accountInfo.getPolicyInfo(polNum);

                                // terms[0] holds the due date or "No payment due". Policies whose
                                // terms[4] is "Y" are skipped.
                                if (!terms[0].equals("No payment due") && !terms[4].equals("Y")) {
                                    Calendar dueCal = new GregorianCalendar();
                                    Date paymentDate = null;

                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                    try {
                                        // An unparsable date skips only this policy.
                                        paymentDate = sdf.parse(terms[0]);
                                    } catch (ParseException e) { continue; }
                                    // The parsed date is at midnight. If now is Tuesday 14:00, a
                                    // due date of today is before now, so only isToday admits it.
                                    // Next Tuesday 00:00 is before next Tuesday 14:00 and is
                                    // notified, while next Wednesday is not.
                                    dueCal.setTime(paymentDate);

                                    // Notify when the payment is due within the next 7 days
                                    if (dueCal.before(currentCal) && (dueCal.after(Calendar.getInstance()) || DateUtils.isToday(paymentDate.getTime()))) {
                                        Intent launchIntent = new Intent(ScheduledService.this, MakePayment.class);
                                        launchIntent.putExtra("polnum", polNum);
                                        // Request code i gives each policy its own PendingIntent,
                                        // and FLAG_CANCEL_CURRENT replaces any older one so the
                                        // "polnum" extra is current.
                                        PendingIntent pIntent = PendingIntent.getActivity(ScheduledService.this, i, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                        // Build notification
                                        Notification n = new Notification.Builder(ScheduledService.this)
                                                .setContentTitle("Payment Due Soon")
                                                .setContentText(terms[3] + " due " + terms[0])
                                                .setContentIntent(pIntent)
                                                .setSmallIcon(R.mipmap.ic_launcher).build();
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        // The notification clears when tapped and uses the default
                                        // sound, vibration and lights.
                                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                                        n.defaults |= Notification.DEFAULT_ALL;

                                        // The id is the policy index, so a later run replaces that
                                        // policy's notification instead of adding a second one.
                                        notificationManager.notify(i, n);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                        /* Do nothing */
                }
            }
        }
    }

    public boolean isNetworkOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();
    }
}
