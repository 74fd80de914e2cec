/*
 * A compound row view that inflates a two-line layout. The first line shows a driver's name, and
 * the second line shows optional detail text or is removed from the layout when there is none.
 */
package com.alrevel.absolute;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DriverView extends RelativeLayout {

	private TextView mDriverTextView;
	private TextView mDriverTextView2;

	public DriverView(Context context) {
		super(context);
		init(context);
	}

	public DriverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DriverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * A non-null detail is written to the second line with a leading tab. A null detail sets that
	 * line to GONE, so it takes no space. An empty string still leaves the line visible.
	 */
	public void setDriver(String driver, String dl_data) {
		mDriverTextView.setText(driver);
		StringBuilder builder = new StringBuilder();
		if (dl_data != null) {
			builder.append('\t').append(dl_data);
			mDriverTextView2.setText(builder.toString());
		} else {
			mDriverTextView2.setVisibility(View.GONE);
		}
	}

	/**
	 * All three constructors route here, so both TextView fields are bound before setDriver can
	 * run.
	 */
	private void init(Context context) {
		inflate(context, R.layout.vehicle, this);
		mDriverTextView = (TextView) findViewById(R.id.content);
		mDriverTextView2 = (TextView) findViewById(R.id.content2);
	}

}
