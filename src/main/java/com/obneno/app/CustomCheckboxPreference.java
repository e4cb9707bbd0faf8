/*
 * A checkbox preference whose title may wrap onto several lines; otherwise it behaves as the
 * support library CheckBoxPreference, and all four constructors pass straight through.
 */
package com.obneno.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		// The base binding runs first so the title is filled in before its line setting changes;
		// the null check covers layouts without that view.
		super.onBindViewHolder(holder);
		// Let long titles wrap instead of being cut off.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}
}
