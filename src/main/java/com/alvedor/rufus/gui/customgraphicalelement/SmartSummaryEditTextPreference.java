package com.alvedor.rufus.gui.customgraphicalelement;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/*
 * This class is used to customize the original summary getter getSummary() in a way that semantic variables like "%.s" present
 * in the summary an be substituted using the method formatSummary().
 */
public class SmartSummaryEditTextPreference extends EditTextPreference {

	/**
	 * Captured once in every constructor. Each formatSummary call then starts from the original
	 * format, not from an already formatted summary.
	 */
	private final CharSequence summaryFormat;

	public SmartSummaryEditTextPreference(Context context) {
		super(context);
		this.summaryFormat = getSummary();
	}

	public SmartSummaryEditTextPreference(Context context, AttributeSet attr) {
		super(context, attr);
		this.summaryFormat = getSummary();
	}

	public SmartSummaryEditTextPreference(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		this.summaryFormat = getSummary();
	}

	@Override
	public CharSequence getSummary() {
		return super.getSummary();
	}

	/**
	 * Formats with String.format, e.g. a format "%s km" and the argument "5" give "5 km". A format
	 * must be set, or toString fails on null.
	 */
	public void formatSummary(String summary) {
		super.setSummary(String.format(summaryFormat.toString(), summary));
	}

}
