/*
 * Runs the main menu after login. onCreate schedules the PollReceiver alarms and starts
 * FetchWsData, which posts the email and password passed in the intent to the getPoliciesAndBills
 * endpoint off the UI thread. onPostExecute parses the reply into AccountInfo. When the reply
 * reports a connection failure or exception, it uses the cached response from shared preferences
 * instead. On success it caches the credentials and data, builds the list of menu rows from the
 * policies and installs MenuAdapter; otherwise it shows the message and closes. The fields items,
 * polNums, policyCount, payLine2 and polnum are filled there and read later by getView and
 * onListItemClick, so both depend on the fetch having finished.
 */
package com.alrevel.absolute;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//Menu screen
public class MainMenu extends ListActivity
{
	private static final String TAG = "MainMenu";
	
	/**
	 * Created in onPreExecute and dismissed either in onPostExecute or in onDestroy, whichever
	 * runs.
	 */
	private ProgressDialog m_ProgressDialog;
	/**
	 * Kept as a field so onDestroy can cancel the task.
	 */
	private FetchWsData fetchWsData;
	/**
	 * Stays null until a reply parses; onListItemClick reads it only for manage rows, and those
	 * rows exist only after parsing.
	 */
	private AccountInfo ai = null;
	/**
	 * Assigned by MenuAdapter's constructor, so its indexes match the list positions used in
	 * getView and onListItemClick.
	 */
	private String[] items;
	private String[] credentials;
	private String payLine2;
	private String polnum;
	/**
	 * Holds one policy number per manage row, in the same order as those rows.
	 */
	private ArrayList<String> polNums = new ArrayList<String>();
	private Context context;
	/**
	 * Counts every policy AccountInfo reports, including those that get no row, so it is not the
	 * number of rows.
	 */
	private int policyCount;
	
	@Override  
	public void onCreate(Bundle savedInstanceState)
	{      
	    super.onCreate(savedInstanceState);
	    
	    // Start our pollReceiver alarm
	    PollReceiver.scheduleAlarms(this);

	    context = this;
	    
	    // Fetch the policies from the server
	    fetchWsData = new FetchWsData();
	    fetchWsData.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		if (item.getItemId() == R.id.action_logout)
		{
			// Same logout path as the other screens: Utils.logout first, then Login with
			// CLEAR_TOP, then this activity closes.
			Utils.logout(context);
			
			Intent logoutIntent = new Intent(context, Login.class);
			logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(logoutIntent);
			finish();
			return true;
		}
		
		if (item.getItemId() == R.id.action_sendFeedback)
		{
			String version = "Version not found";
			
			try 
			{
			    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    version = info.versionName;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
			}
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@insurer.example")
			        + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
			        + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on "
	                        + Build.MANUFACTURER + " " + Build.MODEL + 
	                        ", version " + version + ")\n\n")));
			// This branch does not return, so it falls through to the later checks and to super.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		
		if (item.getItemId() == R.id.action_version)
		{
			try 
			{
			    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    String version = info.versionName;
			    new AlertDialog.Builder(context)
					    .setMessage("App Version: " + version)
					    .setPositiveButton("OK", null)
					    .show();
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected void onDestroy()
	{
		// Dismissed here too so the spinner does not outlive the activity if the task has not
		// finished.
		if (m_ProgressDialog != null) 
    		m_ProgressDialog.dismiss();
		
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the result handling
		// never touches a destroyed activity.
		fetchWsData.cancel(true);
		super.onDestroy();
	}
	
	//Checks whether Google Play services are available on this device
	protected boolean readyToGo()
	{
		// Only a SUCCESS status gives true; any other status code, such as services missing or
		// needing an update, gives false.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	class MenuAdapter extends ArrayAdapter<String>
	{
		MenuAdapter(String[] items)
		{
			// Each row is inflated from R.layout.menu, and the item string is placed in
			// R.id.line1.
			super(MainMenu.this, R.layout.menu, R.id.line1, items);
			// Overwrites the outer field so onListItemClick reads the same array the adapter
			// displays.
			MainMenu.this.items = items;
		}
		
		public View getView(int position, View convertView,ViewGroup parent)
		{
			// The superclass inflates or reuses convertView and fills line1; line2 and the icon
			// are set below.
			View row = super.getView(position, convertView, parent);
			ImageView imageView = (ImageView) row.findViewById(R.id.icon);
			if(items[position].equals(getString(R.string.menu_manageAuto)))
			{
				TextView text = (TextView) row.findViewById(R.id.line2);
				// Pay-bill can only sit at position 0, so the manage rows shift by one when it is
				// present. Example: items [payBill, manageAuto, manageAuto] with polNums [P1, P2]
				// gives position 2 → index 1 → P2.
				text.setText(polNums.get(items[0].equals(getString(R.string.menu_payBill)) ? position-1 : position));
			}
			// Pay-bill is only ever the first row, and it exists only when policyCount is at least
			// one.
			if(position < policyCount)
			{
				//Highlight if pay bill option is on
				if(items[position]== getString(R.string.menu_payBill))
				{
					TextView txtview = (TextView)row.findViewById(R.id.line2);
					// payLine2 is still null when the first policy's next payment date is "No
					// payment due".
					txtview.setText(payLine2);
					txtview.setBackgroundColor(Color.YELLOW);
					// mutate() gives this drawable its own state, so the tint is not shared with
					// other uses of the same resource.
					Drawable pbsfront = getResources().getDrawable(R.drawable.card_in_use).mutate();
					pbsfront.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
					imageView.setImageDrawable(pbsfront);
				}
				
			}
			
			//Set the icons on every LI
			if(items[position]== getString(R.string.menu_manageAuto))
			{
				Drawable pb1 = getResources().getDrawable(R.drawable.convertible).mutate();
				pb1.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(pb1);
			}
			else if(items[position]== getString(R.string.menu_addAnother))
			{
				Drawable pb1 = getResources().getDrawable(R.drawable.plus).mutate();
				pb1.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(pb1);
			}
			else if(items[position]== getString(R.string.menu_roadside))
			{
				Drawable pb1 = getResources().getDrawable(R.drawable.tow_truck).mutate();
				pb1.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(pb1);
			}
			else if(items[position]== getString(R.string.menu_contact))
			{
				Drawable pb1 = getResources().getDrawable(R.drawable.phone).mutate();
				pb1.setColorFilter(getResources().getColor(R.color.uig_color), PorterDuff.Mode.SRC_ATOP);
				imageView.setImageDrawable(pb1);
			}
		
			return row;
		}
	}
	
	@Override																					  
	public void onListItemClick(ListView parent, View v, int position, long id) //depending on the menu item that the user selects, redirect user to different screen
	{
		if(items[position].equals(getString(R.string.menu_manageAuto)))//Manage vehicle screen
		{
			// The policy number is read back from the row's line2 text, which getView filled from
			// polNums.
			TextView txt = (TextView) v.findViewById(R.id.line2);
			Intent intent = new Intent(getApplicationContext(),ManagePolicy.class);
			
			// The extras below take elements 0 to 5 of the returned array, in this order.
			String [] button_settings = ai.getPolicyInfo(txt.getText().toString());
			intent.putExtra("polnum", txt.getText().toString());
			intent.putExtra("next_payment_date", button_settings[0]);
			intent.putExtra("polstatus", button_settings[1]);
			intent.putExtra("company", button_settings[2]);
			intent.putExtra("next_payment_amount", button_settings[3]);
			intent.putExtra("surepay", button_settings[4]);
			intent.putExtra("is_ok_to_accept_payment", button_settings[5]);
			
			startActivity(intent);
		}
		else if(items[position].equals(getString(R.string.menu_payBill)))//Pay Bill screen
		{
			Intent intent = new Intent(getApplicationContext(),MakePayment.class);
			// polnum is set only when the first policy qualifies, and that is also the only case
			// in which a pay-bill row exists.
			intent.putExtra("polnum", polnum);
			startActivity(intent);
		}
		else if(items[position].equals(getString(R.string.menu_addAnother)))//Add another vehicle screen
		{
			
			startActivity(new Intent(getApplicationContext(), AddPolicy.class));
			// Closes this menu after launching AddPolicy, so returning later means starting it
			// again.
			finish();
		}
		else if(items[position].equals(getString(R.string.menu_roadside)))//RoadSide Assistance screen
		{
			startActivity(new Intent(getApplicationContext(), Roadside.class));
		}
		else if(items[position].equals(getString(R.string.menu_contact)))//Contact us Screen
		{
			startActivity(new Intent(getApplicationContext(), ContactAgent.class));
		}
	}
	
	private class FetchWsData extends AsyncTask<Void, Void, String> // AsyncTask
	{
		
		@Override
		protected void onPreExecute() // Run on UI Thread
		{
			//This method executes before doInBackground: Turn on the progress spinner
			m_ProgressDialog = new ProgressDialog(context);
        	m_ProgressDialog.setTitle("Please wait");
        	m_ProgressDialog.setMessage("Logging in...");
        	// The spinner cannot be cancelled by the user; it goes away only in onPostExecute or
        	// onDestroy.
        	m_ProgressDialog.setCancelable(false);
        	m_ProgressDialog.setIndeterminate(true);
        	m_ProgressDialog.show();
        	
		}
		
		@Override
		protected String doInBackground(Void... params) // Run on background thread
		{
			//grab credentials passed in the intent
			Intent intent = getIntent();
	    	// credentials is expected as [email, password]. If the extra is missing, it is null
	    	// and the indexing on the next line throws.
	    	credentials = intent.getStringArrayExtra("credentials");
	    	FirebaseCrashlytics.getInstance().setUserId(credentials[0]);
	    	
			JSONObject json = new JSONObject();
			try
			{
				json.put("as_email",credentials[0]);
				json.put("as_password",credentials[1]); 
				// The language value comes from string resources, so it follows the device locale.
				json.put("language", MainMenu.this.getString(R.string.language));
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			
			//get policies and bills
			String result;
			try
			{
				// The endpoint is the URL string resource with "/getPoliciesAndBills" appended.
				result = new PostWsData().postUrl(MainMenu.this.getString(R.string.URL)+"/getPoliciesAndBills",json);
			}
			catch (IOException e)
			{
				// An I/O failure returns null, which onPostExecute turns into the data-connection
				// alert.
				return null;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) // Run on UI Thread
		{
			// This local list shadows the items field; it is turned into an array and handed to
			// MenuAdapter, which stores it in the field.
			ArrayList<String> items = new ArrayList<String>();
			
			//Turn off the progress spinner
			if (m_ProgressDialog != null) 
	    		m_ProgressDialog.dismiss();
			
			if (result != null) // Got a result!
			{
				//If no data then retrieve from shared pref else grab from JSON object
				try
				{
					// A stored value of "NULL" is treated as meaning there is no cached response.
					String prefsData = Utils.getFromPrefs(context, Utils.PREFS_POLICIES_AND_BILLS_KEY);
					
					// Example: a reply containing "Failed to connect" with a cached response
					// switches to the cached JSON. Without a cache, the raw text reaches
					// JSONObject, which throws, and the catch below shows the alert.
					if((result.contains("Failed to connect") || result.contains("Exception")) && !prefsData.equals("NULL"))
					{
						result = prefsData;
					}
					ai = new AccountInfo(new JSONObject(result));
					
					//If there's a message check what it is and display if not
					//"null" then there's a problem
					//with signing in!
					String message = ai.getMessage();
					boolean ebillingEnrolled = true;
					// The string "null" means the server reported no error.
					if(message.equals("null"))
					{
						//Save in the Shared Preferences in case the data connection goes down
						Utils.saveToPrefs(context, Utils.PREFS_LOGIN_USERNAME_KEY, credentials[0]);
						Utils.saveToPrefs(context, Utils.PREFS_LOGIN_PASSWORD_KEY, credentials[1]);
						// What gets cached may itself be the earlier cached response, when the
						// fallback was taken.
						Utils.saveToPrefs(context, Utils.PREFS_POLICIES_AND_BILLS_KEY, result);
						
						policyCount = ai.getPolicyCount();
						boolean automobile = false;
						for(int i=0;i<policyCount;i++)
						{
							// The first policy's number is saved whatever its type.
							if(i == 0)
								Utils.saveToPrefs(context, Utils.PREFS_POLNUM_KEY, ai.getPolicyNum(i));

							String polType = ai.getPolicyType(i);
							String [] polInfo = ai.getPolicyInfo(ai.getPolicyNum(i));
							String nextPmtDate = polInfo[0];
							String nextPmtAmt = polInfo[3];
							String iseBillActive = polInfo[6];
							
							// A type that is not numeric throws NumberFormatException, which the
							// JSONException catch does not handle.
							int polTypeInt = Integer.parseInt(polType);
							// Only types 1, 2 and 3 get manage rows. The pay-bill row, payLine2
							// and the ebilling flag come from the first policy alone, and only if
							// it is one of these types.
							if(polTypeInt ==1 || polTypeInt == 2 || polTypeInt == 3)
							{
								if(i == 0)
								{
									polnum = ai.getPolicyNum(i);
									items.add(getString(R.string.menu_payBill));
									
									if(!nextPmtDate.equals("No payment due"))
									{
										payLine2 = nextPmtAmt + " Due " + nextPmtDate;
									}
									// An ebilling value of "0" on the first policy is what
									// triggers the prompt below.
									if(iseBillActive.equals("0"))
									{
										ebillingEnrolled = false;
									}
									else
									{
										ebillingEnrolled = true;
									}
								}
								polNums.add(ai.getPolicyNum(i));
								items.add(getString(R.string.menu_manageAuto));
								automobile = true;
							}
						}
						// Example: two type-1 policies give [payBill, manageAuto, manageAuto,
						// roadside, contact, addAnother]. Roadside needs at least one qualifying
						// policy; contact and add-another are always added.
						if(automobile)
							items.add(getString(R.string.menu_roadside));
						items.add(getString(R.string.menu_contact));
						items.add(getString(R.string.menu_addAnother));
						
						String[] itemArray = items.toArray(new String[items.size()]);
						setListAdapter(new MenuAdapter(itemArray));
						
						//Ask members to switch to ebilling
						if(!ebillingEnrolled)
						{
							// The prompter receives the first policy's number.
							EbillingPrompter.app_launched(context, polnum);
						}
					}
					else //if there is a message display it to the user
					{
						// Pressing OK finishes the activity, since Back is disabled on this
						// screen.
						new AlertDialog.Builder(context)
					    .setMessage(message)
					    .setPositiveButton("OK", new DialogInterface.OnClickListener()
					    	{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									finish();
								}
					    	})
					    	.show();
					}
				}
				catch (JSONException e)
				{
					// This alert is reached on any parse failure, including the case where a
					// failed connection had no cached response to fall back on.
					new AlertDialog.Builder(context)
				    .setMessage("Unable to login. Please make sure you have a data connection.")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener()
				    	{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								finish();
							}
				    	})
				    	.show();
					e.printStackTrace();
				}
				
			}
			else // Null result: something went wrong
			{
				new AlertDialog.Builder(context)
			    .setMessage("Unable to login. Please make sure you have a data connection.")
			    .setPositiveButton("OK", new DialogInterface.OnClickListener()
			    	{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							finish();
						}
			    	})
			    	.show();
			}
		}
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
    }
    
	@Override
    public void onStop()
    {
        super.onStop();
    }
    
	//Disable back button
	@Override
    public void onBackPressed()
    {

    }
}
