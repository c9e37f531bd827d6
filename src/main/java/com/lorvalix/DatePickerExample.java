/*
 * A dialog fragment that shows a dark-themed date picker opened at today's date, and writes the
 * chosen date as yyyy-MM-dd into the hosting activity's EditText with id fechaf.
 */
package com.lorvalix;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

public class DatePickerExample extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private EditText fechaf;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dp = new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK, this, year, month, day);

		return dp;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// The field is looked up in the hosting activity when a date is picked, so that activity's
		// layout must contain fechaf.
		fechaf=(EditText)getActivity().findViewById(R.id.fechaf);
		// Picker months are zero-based. Adding one and padding month and day to two digits turns
		// month index 0 and day 7 into "01" and "07".
		month+=1;
		String cero = "";
		String cero1 = "";
		if (month<10) { cero = "0"; }
		if (day<10)   { cero1 = "0"; }

		String currentDateString = year + "-" + cero + month +"-"+ cero1 + day;

		fechaf.setText(currentDateString);

	}

}
