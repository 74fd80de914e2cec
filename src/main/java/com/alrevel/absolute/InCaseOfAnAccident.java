package com.alrevel.absolute;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class InCaseOfAnAccident extends Activity
{
	private static final String TAG = "InCaseOfAnAccident";

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept so the menu handlers can use it for the package lookup and for building dialogs.
		context = this;
		ActionBar ab = getActionBar();
		ab.setTitle(getString(R.string.inCase));

		setContentView(R.layout.incaseofanaccident);

		Intent intent = getIntent();
		// If the extra is absent, polnum is null and string concatenation puts the literal text
		// "null" into both links below.
		String polnum = intent.getStringExtra("polnum");

		TextView text = (TextView) findViewById(R.id.line1);
		// line1 keeps its text from the layout, and the movement method only makes any links in it
		// tappable.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		text = (TextView) findViewById(R.id.line2);
		String line = "2.\t<a href=\"uig://ImageUpload?polnum=" + polnum + "\">"+this.getString(R.string.takePhotos)+"</a> " + this.getString(R.string.accidentScene);

		text.setText(Html.fromHtml(line));
		text.setMovementMethod(LinkMovementMethod.getInstance());

		text = (TextView) findViewById(R.id.line6);
		line = "6.\t<a href=\"uig://AutoClaim?polnum="+polnum+"\">"+ this.getString(R.string.submitAClaim)+"</a> " + this.getString(R.string.asSoon);

		text.setText(Html.fromHtml(line));
		text.setMovementMethod(LinkMovementMethod.getInstance());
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
			Utils.logout(this);
			
			Intent logoutIntent = new Intent(this, Login.class);
			// If Login is already in the back stack, CLEAR_TOP removes the activities above it, so
			// Back does not lead into the logged-in screens.
			logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(logoutIntent);
			finish();
			return true;
		}
		
		if (item.getItemId() == R.id.action_sendFeedback)
		{
			// This fallback text stays in the email body when the package lookup throws.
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
			// Each part is encoded on its own so that spaces and the two trailing newlines survive
			// inside the mailto URI.
			emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@insurer.example")
			        + "?subject=" + Uri.encode("Feedback from Absolute App for Android")
			        + "&body=" + Uri.encode("(Currently in " + getClass().getSimpleName() + " on "
	                        + Build.MANUFACTURER + " " + Build.MODEL + 
	                        ", version " + version + ")\n\n")));
			// This branch does not return, so control falls through the version check and ends in
			// the super call.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		
		if (item.getItemId() == R.id.action_version)
		{
			try 
			{
			    // If NameNotFoundException is thrown, no dialog appears.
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
		
		// Reached for the feedback and version items and for any other item.
		return super.onOptionsItemSelected(item);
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
}
