/*
 * Checks NumberRangeInputFilter on a real EditText built with (100, 1): appending a digit is kept
 * while the number stays in range ("5" becomes "50"). An append that would give 500 is dropped,
 * and so is a non-numeric character, so the field keeps "50".
 */
package app.dialogutils;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberRangeInputFilterTest {

    @Test
    public void keepsOnlyEditsThatStayInRange() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new NumberRangeInputFilter(100, 1)});
        field.setText("5");
        field.append("0");
        assertEquals("50", field.getText().toString());
        field.append("0");
        assertEquals("edit past the upper bound is dropped", "50", field.getText().toString());
        field.append("x");
        assertEquals("text that is no number is dropped", "50", field.getText().toString());
    }
}
