/*
 * Loads the ID-card data for one policy on a background task and shows one TextView card per
 * vehicle, each combining policy, vehicle and agent fields parsed by IDCard. Each reply whose
 * message reads "null" is saved in preferences under a key that ends with the policy number. A
 * later reply that mentions a connection failure or an exception is replaced by that saved copy. A
 * missing reply, an unparseable one, or any other message is shown in an alert and the activity
 * finishes. The progress dialog field is shared by the task's pre- and post-execute steps and
 * onDestroy, which also cancels the task.
 */
package com.alrevel.absolute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Shows one ID card per vehicle of the policy in the "polnum" extra
public class IdCards extends Activity {
	private static final String TAG = "IdCards";
	/**
	 * Created in onPreExecute and dismissed by onPostExecute or onDestroy, whichever runs; it
	 * stays null until the task starts, hence the null checks.
	 */
	private ProgressDialog progressDialog;
	private FetchWsData fetchWsData;
	private String polnum;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The policy number is used twice: it is URL-encoded into the request and appended to the
		// preference key of the cached reply.
		polnum = getIntent().getStringExtra("polnum");
		getActionBar().setTitle(R.string.idcard_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		fetchWsData = new FetchWsData();
		fetchWsData.execute();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no views are built
		// or dialogs shown for an activity that is already being destroyed.
		fetchWsData.cancel(true);
		super.onDestroy();
	}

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
		protected String doInBackground(Void... params) {
			String httpResp = null;
			try {
				// An IOException is swallowed and leaves httpResp null, which onPostExecute treats
				// as having no data at all.
				httpResp = new GetWsData().getUrl(getString(R.string.URL) + "/getIdCards?as_policy=" + Uri.encode(polnum) + "&language=" + getString(R.string.language));
			} catch (IOException error) {
			}
			return httpResp;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result == null) {
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
				// A null reply never reaches the cache fallback below. Only a reply whose text
				// mentions a failure gets swapped for the saved copy.
				finish();
				return;
			}

			try {
				// Fall back to this policy's cached response when the service could not be reached
				String cachedData = Utils.getFromPrefs(context, Utils.PREFS_IDCARDS_KEY + polnum);
				// getFromPrefs is compared against the text "NULL" for "nothing saved". For
				// example, a reply "Failed to connect to host" with an earlier good reply saved
				// parses that earlier JSON instead. With nothing saved, the failure text goes on
				// to the JSON parser and ends in the json_exception alert.
				if ((result.contains("Failed to connect") || result.contains("Exception")) && !cachedData.equals("NULL")) {
					result = cachedData;
				}
				IDCard card = new IDCard(new JSONObject(result));
				String message = card.getMessage();

				// The reply is saved only in this branch, so an error message never overwrites a
				// good cached copy; a cache hit is simply saved again unchanged.
				if (message.equals("null")) {
					Utils.saveToPrefs(context, Utils.PREFS_IDCARDS_KEY + polnum, result);
					setContentView(R.layout.idcards);
					ViewGroup cards = (ViewGroup) findViewById(R.id.cards);

					// The text below indexes pol up to 8, agent up to 5 and veh up to 3, so those
					// arrays need at least nine, six and four entries or an
					// ArrayIndexOutOfBoundsException ends the task.
					String[] pol = card.getPolicyInfo();
					String[] agent = card.getAgentInfo();
					for (int i = 0; i < card.getVehicleCount(); i++) {
						String[] veh = card.getVehicleInfo(i);
						TextView tv = new TextView(context);
						// Only bottom padding is set, so stacked cards in the container are
						// separated by 32 pixels.
						tv.setPadding(0, 0, 0, 32);
						tv.setText(pol[0] + "\n"
								+ pol[1] + " " + pol[2] + "\n"
								+ pol[3] + "\n"
								+ pol[4] + ", " + pol[5] + " " + pol[6] + "\n"
								+ "Effective " + pol[7] + " to " + pol[8] + "\n"
								+ veh[0] + " " + veh[1] + " " + veh[2] + "\n"
								+ "VIN " + veh[3] + "\n"
								+ "Agent: " + agent[0] + " " + agent[5]);
						cards.addView(tv);
					}
				} else {
					new AlertDialog.Builder(context)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
					finish();
				}
			} catch (JSONException e) {
				new AlertDialog.Builder(context)
				.setMessage(getString(R.string.json_exception))
				.setPositiveButton("OK", null)
				.show();
				finish();
			}
		}
	}
}
