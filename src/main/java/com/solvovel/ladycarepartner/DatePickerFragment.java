// A date dialog that reports "yyyy-MM-dd" to its activity.
package com.solvovel.ladycarepartner;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker opening on today's date. The chosen date goes to the hosting activity, which must
 * implement DateListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateListener {
        void returnDate(String date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * month counts from 0, so it is shown plus one; the text is zero-padded, e.g. "2024-03-05".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String date = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, day);
        ((DateListener) getActivity()).returnDate(date);
    }
}
