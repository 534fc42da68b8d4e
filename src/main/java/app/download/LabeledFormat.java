/*
 * Formats numbers for display, replacing values within 0.001 of labelValue by the label text and
 * printing others as truncated integers; subclasses change the number text by overriding
 * formatNumber.
 */
package app.download;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class LabeledFormat extends Format {
	
	protected String label;
	protected float labelValue;
	
	public LabeledFormat(String label,float labelValue){
		this.label=label;
		this.labelValue=labelValue;
	}
	
    protected String formatNumber(Number number) {
    	return String.valueOf(number.intValue());
    }
    
	public void setLabelValue(float labelValue) {
		this.labelValue = labelValue;
	}

	@Override
	public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
        Number number = (Number)object;
        // With labelValue 0, for example, 0.0005 prints the label and 12.7 prints 12.
        boolean isLabelValue = Math.abs(number.floatValue() - labelValue) < 0.001;
        buffer.append(isLabelValue ? label : formatNumber(number));
		return buffer;
	}

	@Override
	public Object parseObject(String source, ParsePosition position) {
		return null;
	}
    
}
