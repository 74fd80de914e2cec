/*
 * Pays the bill for one policy by posting the card number, expiry and amount as JSON to the
 * service's makePayment endpoint on a background task. The amount due and due date come from the
 * policies-and-bills JSON saved in preferences, read through AccountInfo, and the amount also
 * prefills the editable amount field. On an "OK" reply the same AccountInfo tree gets the new
 * payment date and amount and is written back to preferences. Those values then return to the
 * caller with RESULT_PAID once the user dismisses the confirmation. The click handler copies the
 * form into fields first, so the background step never reads views.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnovia.customviews.creditcardedittext.CcnTypeEnum;
import com.garnovia.customviews.creditcardedittext.CreditCardEditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Pays the bill of the policy in the "polnum" extra
public class MakePayment extends Activity {
	private static final String TAG = "MakePayment";
	/**
	 * Result code handed back to the caller on a completed payment, distinct from RESULT_OK and
	 * RESULT_CANCELED; package-private so a caller can compare against it.
	 */
	static final int RESULT_PAID = 123;
	private CreditCardEditText cardNumberET;
	private EditText expirationET;
	private EditText amountET;
	private String polnum;
	/**
	 * Filled from the form on each click, just before the task starts, and read by doInBackground.
	 */
	private String cardNumber;
	private String expiration;
	private String amount;
	/**
	 * Kept from onCreate so the success path can edit and re-save the same parsed JSON instead of
	 * reading preferences again.
	 */
	private AccountInfo ai;
	private Context context;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		polnum = getIntent().getStringExtra("polnum");

		getActionBar().setTitle(polnum);
		setContentView(R.layout.makepayment);

		cardNumberET = (CreditCardEditText) findViewById(R.id.cardNumber);
		expirationET = (EditText) findViewById(R.id.expiration);
		amountET = (EditText) findViewById(R.id.amount);

		// The bill comes from the policies that MainMenu saved at sign-in
		try {
			ai = new AccountInfo(new JSONObject(Utils.getFromPrefs(context, Utils.PREFS_POLICIES_AND_BILLS_KEY)));
			// Index 3 is the amount due and index 0 the due date, as the two labels and the amount
			// field below use them.
			String[] polInfo = ai.getPolicyInfo(polnum);
			((TextView) findViewById(R.id.textViewAmountDue)).setText("Amount due: " + polInfo[3]);
			((TextView) findViewById(R.id.textViewDueDate)).setText("Due " + polInfo[0]);
			amountET.setText(polInfo[3]);
		} catch (JSONException e) {
			// The screen closes only when the user taps OK, because finish is called from the
			// button's listener rather than straight after show.
			new AlertDialog.Builder(context)
			.setMessage(getString(R.string.json_exception))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
		}

		Button pay = (Button) findViewById(R.id.btnPay);
		pay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the card number is checked before sending, and only by pattern. A number
				// matching no network gets an error mark and starts no request; expiry and amount
				// go as typed.
				if (cardNumberET.validate() == CcnTypeEnum.INVALID) {
					cardNumberET.setError("Invalid card number");
					return;
				}
				// getNumber drops spaces and dashes, so a number typed in groups is sent as plain
				// digits.
				cardNumber = cardNumberET.getNumber();
				expiration = expirationET.getText().toString();
				amount = amountET.getText().toString();
				new SubmitPayment().execute();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private class SubmitPayment extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Submitting payment...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject json = new JSONObject();
			try {
				json.put("as_policy", polnum);
				json.put("as_amount", amount);
				json.put("as_card_number", cardNumber);
				json.put("as_expiration", expiration);
				json.put("language", getString(R.string.language));
				return new PostWsData().postUrl(getString(R.string.URL) + "/makePayment", json);
			} catch (IOException | JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Both an IOException and a JSONException in doInBackground arrive here as null.
			if (result == null) {
				new AlertDialog.Builder(context)
				.setMessage("Unable to send the payment. Please make sure you have a data connection.")
				.setPositiveButton("OK", null)
				.show();
				return;
			}

			try {
				final JSONObject json = new JSONObject(result);
				String message = json.optString("message");
				if (message.equals("OK")) {
					// Keep the saved bill in step, so that the next payment starts from what is still due
					ai.policy.put("next_payment_date", json.optString("next_payment_date"));
					ai.policy.put("next_payment_amount", json.optString("next_payment_amount"));
					// optString gives an empty string for a field the reply omits, and that empty
					// text is what is stored here and passed back to the caller.
					Utils.saveToPrefs(context, Utils.PREFS_POLICIES_AND_BILLS_KEY, ai.response.toString());
					new AlertDialog.Builder(context)
					.setMessage("Your payment has been received.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// json is final so this listener can still read the reply when OK is
						// tapped; RESULT_PAID is set only at that moment, right before finish.
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							data.putExtra("next_payment_date", json.optString("next_payment_date"));
							data.putExtra("next_payment_amount", json.optString("next_payment_amount"));
							setResult(RESULT_PAID, data);
							finish();
						}
					})
					.show();
				} else {
					new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
				}
			} catch (JSONException e) {
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
			}
		}
	}
}
