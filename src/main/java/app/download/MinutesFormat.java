/*
 * Prints milliseconds as rounded minutes: 90000 gives 1.5, shown as 2, unless it matches
 * labelValue.
 */
package app.download;

public class MinutesFormat extends LabeledFormat {
	
	public MinutesFormat(String label,float labelValue) {
		super(label,labelValue);
	}
	
    @Override
    public String formatNumber(Number number) {
    	return String.valueOf(Math.round(number.longValue()/60000.0));
    }
}
