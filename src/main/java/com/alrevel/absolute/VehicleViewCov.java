/*
 * Compound view showing one tab-indented vehicle line that opens VehDedCov for that vehicle when
 * tapped. setVehicle records the label, VIN and policy number in this view's list and sets a click
 * listener. The listener matches the tapped text back to a list entry and sends its three values
 * as the extras VehDedCov reads.
 */
package com.alrevel.absolute;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class VehicleViewCov extends RelativeLayout
{     
    private TextView mVehicleTextView; 
    /**
     * Each setVehicle call appends an entry that is never removed; on a click, the first entry
     * whose label equals the current text wins.
     */
    private ArrayList<String[]> vehList = new ArrayList<String[]>();
     
    public VehicleViewCov(final Context context)
    {
    	super(context);
        init(context);
    }
     
    public VehicleViewCov(final Context context, final AttributeSet attrs)
    {
    	super(context, attrs);
        init(context);
    }
     
    public VehicleViewCov(final Context context, final AttributeSet attrs, final int defStyle)
    {
    	super(context, attrs, defStyle);
        init(context);
    }
     
    public void setVehicle(String veh, String vin, String polnum)
    {
     mVehicleTextView.setText('\t'+ veh);
     String[] vehArray = new String[3];
     // Stored with the same leading tab as the displayed text so the equals check in the listener
     // matches; VehDedCov therefore receives the tab-prefixed label as veh.
     vehArray[0] = '\t' + veh;
     vehArray[1] = vin;
     vehArray[2] = polnum;
     vehList.add(vehArray);
     mVehicleTextView.setOnClickListener(new OnClickListener(){
    	 public void onClick(View v)
    	 {
    		 // v is the clicked TextView itself, looked up again by its id within this view.
    		 TextView tv = (TextView) findViewById(v.getId());
    		 String tVeh = (String) tv.getText();
    		 
    		 Iterator<String[]> it = vehList.iterator();
    		 while(it.hasNext())
    		 {
    			 String[] tVehArray = it.next();
    			 if(tVehArray[0].equals(tVeh))
    			 {
    				 Intent vehIntent = new Intent(v.getContext(), VehDedCov.class);
    				 vehIntent.putExtra("veh", tVehArray[0]);
    				 vehIntent.putExtra("vin", tVehArray[1]);
    				 vehIntent.putExtra("polnum", tVehArray[2]);
    				 v.getContext().startActivity(vehIntent);
    				 break;
    			 }
    		 }
    	 }
    });
    }
     
    private void init(final Context context)
    {
    	inflate(context, R.layout.vehiclecov, this);
        mVehicleTextView = (TextView) findViewById(R.id.content);
    }    
}
