/*
 * Tracks edits to one keyed preference value shown in an EditText, keeping the value it started
 * with, the current text and a changed flag. Focus changes attach and detach it as the field's
 * text listener, so only typing done while the field has focus updates value and sets changed.
 * Callers read those and can reset them through the setters.
 */
package com.alvedor.rufus.gui.customgraphicalelement;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class PreferenceTextWatcher implements View.OnFocusChangeListener, TextWatcher {

	/**
	 * Matches the exact, case-sensitive enum constant name, so "FLOAT" gives FLOAT while "float",
	 * an unknown name or null all give null.
	 */
	public static ValueType parseValueType(String strValueType) {
		if (strValueType == null) {
			return null;
		}
		if (strValueType.equals(ValueType.FLOAT.toString())) {
			return ValueType.FLOAT;
		}
		if (strValueType.equals(ValueType.INTEGER.toString())) {
			return ValueType.INTEGER;
		}
		if (strValueType.equals(ValueType.STRING.toString())) {
			return ValueType.STRING;
		}
		if (strValueType.equals(ValueType.BOOLEAN.toString())) {
			return ValueType.BOOLEAN;
		}
		return null;
	}

	private String key;

	private String value;
	private String originalValue;
	
	private boolean changed;
	

	public PreferenceTextWatcher(ValueType type, String key, String value) {
		this.key = key;
		this.value = value;
		this.originalValue = value;
		this.changed = false;
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// The changed flag is set only when the new text differs from the stored value; value must
		// be non-null here or equals throws.
		if (!value.equals(arg0.toString())) {
			this.value = arg0.toString();
			this.changed = true;
		}
	}
	
	public String getOriginalValue() {
		return originalValue;
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	public String getValue() {
		return value;
	}

	public void setUnit(String unit) {
	}
	
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}
	
	public void setTitle(String title) {
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean isChanged() {
		return this.changed;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cast means this listener must only be attached to EditText views. Gaining focus also
		// selects the whole text.
		EditText et = (EditText) v;
		if (hasFocus == false) {
			et.removeTextChangedListener(this);
		} else {
			et.addTextChangedListener(this);
			et.selectAll();
		}
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	/*
	 * All the types that are possible in the preference file.
	 */
	public enum ValueType {
		FLOAT, INTEGER, STRING, BOOLEAN;
	}

}
