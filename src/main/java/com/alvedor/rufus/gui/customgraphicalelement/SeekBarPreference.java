package com.alvedor.rufus.gui.customgraphicalelement;

import android.content.Context;
import android.util.AttributeSet;

/*
 * Seek bar preference whose summary shows its current value: a summary like "%s s" given in the
 * preference XML is filled in by setFormattedSummary(), as SmartSummaryEditTextPreference does
 * for text.
 */
public class SeekBarPreference extends androidx.preference.SeekBarPreference {

	/**
	 * Captured once in every constructor, so each call formats from the original summary.
	 */
	private final CharSequence summaryFormat;

	public SeekBarPreference(Context context) {
		super(context);
		this.summaryFormat = getSummary();
	}

	public SeekBarPreference(Context context, AttributeSet attr) {
		super(context, attr);
		this.summaryFormat = getSummary();
	}

	public SeekBarPreference(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		this.summaryFormat = getSummary();
	}

	/**
	 * Formats the summary with the current value, e.g. a format "%s s" and the value 30 give
	 * "30 s". Without a summary in the XML nothing is shown.
	 */
	public void setFormattedSummary() {
		if (summaryFormat != null) {
			setSummary(String.format(summaryFormat.toString(), getValue()));
		}
	}

}
