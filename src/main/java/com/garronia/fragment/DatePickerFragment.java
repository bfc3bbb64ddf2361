package com.garronia.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker dialog opened on the "year", "month" (0-based) and "day" arguments; the chosen date
 * goes to the listener given with setCallBack.
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener ondateSet;

	/**
	 * The empty public constructor lets the system recreate the fragment. For the same reason, the
	 * date travels in the arguments.
	 */
	public DatePickerFragment() {
	}

	/**
	 * Must be set before show; it is not kept when the fragment is recreated.
	 */
	public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
		ondateSet = ondate;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The arguments must be set before show. A missing key reads as 0, and the month is passed
		// on 0-based.
		int year = args.getInt("year");
		int month = args.getInt("month");
		int day = args.getInt("day");
		return new DatePickerDialog(getActivity(), ondateSet, year, month, day);
	}
}
