/*
 * Compound view that inflates the vehicle layout into itself and shows one or two lines of vehicle
 * text. Every constructor calls init, so both TextViews exist before setVehicle is called.
 */
package com.alrevel.absolute;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VehicleView extends RelativeLayout
{     
    private TextView mVehicleTextView, mVehicleTextView2; 
     
    public VehicleView(final Context context)
    {
    	super(context);
        init(context);
    }
     
    public VehicleView(final Context context, final AttributeSet attrs)
    {
    	super(context, attrs);
        init(context);
    }
     
    public VehicleView(final Context context, final AttributeSet attrs, final int defStyle)
    {
    	super(context, attrs, defStyle);
        init(context);
    }
     
    /**
     * The second line is indented with a tab, and a null value hides it with GONE. Nothing makes
     * it visible again, so a later non-null call stays hidden.
     */
    public void setVehicle(String veh, String veh2)
    {
     mVehicleTextView.setText(veh);
     if(veh2 != null)
    	 mVehicleTextView2.setText('\t' + veh2);
     else
    	 mVehicleTextView2.setVisibility(GONE);
    }
     
    private void init(final Context context)
    {
    	inflate(context, R.layout.vehicle, this);
        mVehicleTextView = (TextView) findViewById(R.id.content);
        mVehicleTextView2 = (TextView) findViewById(R.id.content2);
    } 
}
