/*
 * Shows a date picker seeded from its arguments and reports the chosen day as text.
 * registerListener must be called before the user picks, or the result is dropped.
 */
package com.telvotia.mobisales.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Date picker dialog opened on its "day", "month" (zero-based) and "year" arguments. The picked
 * date goes to the registered listener as MM/dd/yyyy.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface DatePickerFragmentListener {
		void returnDate(String date);
	}

	private DatePickerFragmentListener listener;

	public void registerListener(DatePickerFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments bundle must be set before the dialog is built; a missing key reads as 0.
		Bundle args = getArguments();
		return new DatePickerDialog(getActivity(), this, args.getInt("year"), args.getInt("month"),
				args.getInt("day"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Picker months are zero-based, hence month + 1. Month 0, day 7 gives "01/07/" followed by
		// the year padded to four digits.
		if (listener != null)
			listener.returnDate(String.format("%02d/%02d/%04d", month + 1, day, year));
	}
}
