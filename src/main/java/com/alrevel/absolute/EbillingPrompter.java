/*
 * Decides at app launch whether to offer paperless billing, and builds that offer as a dialog.
 * app_launched counts launches and stores the first-launch time in a private preferences file,
 * then calls showPrompter once both thresholds are met. The dialog's Yes button opens
 * PaperlessBilling with the policy number, Later just dismisses, and No sets a flag. Once that
 * flag is set, app_launched returns immediately on every later launch.
 */
package com.alrevel.absolute;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EbillingPrompter {
    /**
     * With both thresholds at 0, both checks always pass, so the prompt appears on every launch
     * until No is chosen.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 0;//Min number of launches

    public static void app_launched(Context mContext, String polnum) {
        SharedPreferences prefs = mContext.getSharedPreferences("ebillingPrompter", 0);
        // Once No has been chosen, nothing is counted or stored anymore.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no launch time has been recorded yet. The first call stores the current time.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The day offset is computed in int arithmetic: 24*60*60*1000 = 86,400,000 ms per day.
            // This stays in int range up to 24 days (24 × 86,400,000 = 2,073,600,000). With 0 days
            // the offset is 0, so any current time passes.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showPrompter(mContext, editor, polnum);
            }
        }

        // Persists the launch count and first-launch time. This happens after showPrompter
        // returns, because the dialog is non-blocking.
        editor.commit();
    }

    /**
     * The editor passed in is also used by the No button. If it is null, No only dismisses and no
     * flag is stored.
     */
    public static void showPrompter(final Context mContext, SharedPreferences.Editor editor, final String mPolnum) {
        final Dialog dialog = new Dialog(mContext);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(mContext.getString(R.string.promptEbill));
        // Width is given in pixels, not density-independent units.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        ll.addView(tv);

        Button b = new Button(mContext);
        b.setText(mContext.getString(R.string.c_yes));
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PaperlessBilling.class);
                intent.putExtra("polnum", mPolnum);
                mContext.startActivity(intent);
                dialog.dismiss();
            }
        });
        ll.addView(b);

        Button b2 = new Button(mContext);
        b2.setText(mContext.getString(R.string.later));
        b2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText(mContext.getString(R.string.c_no));
        b3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the flag through the same editor, so any values still pending in that
                // editor are written with it.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();        
    }
}
