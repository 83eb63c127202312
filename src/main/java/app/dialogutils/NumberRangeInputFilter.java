/*
 * Android input filter that lets an edit through only when the resulting text parses as a number
 * between the two bounds, inclusive.
 */
package app.dialogutils;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeInputFilter implements InputFilter {
    private double minValue;
    private double maxValue;

    public NumberRangeInputFilter(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Accepts the bounds in either order: isInRange(10, 1, 5) is true.
     */
    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned destination, int dstart, int dend) {
        try {
            // Rebuilds the text after the edit by cutting out dstart..dend, then inserting source
            // at dstart; "12" with "5" inserted at 1 becomes "152".
            String startString = destination.toString().substring(0, dstart);
            String endString = destination.toString().substring(dend, destination.toString().length());
            String original = startString + endString;
            String new_s = original.substring(0, dstart) + source.toString() +
                    original.substring(dstart, original.length());
            double input = Double.parseDouble(new_s);
            if (isInRange(minValue, maxValue, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        // Returning an empty string rejects the edit, while null above keeps it. Text that fails
        // to parse, such as an emptied field or a lone minus sign, is rejected.
        return "";
    }
}
