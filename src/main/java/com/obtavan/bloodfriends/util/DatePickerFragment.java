/*
 * Shows a Holo-light date picker dialog whose allowed range and starting date depend on the
 * fragment tag, then writes the chosen date into one of three text fields of the hosting activity.
 * With tag "datePicker", the range runs from 1 January seventy years ago to the same day eighteen
 * years ago. With any other tag, the upper bound is today. setCurrentDate must be called before
 * the dialog is created for a preset date to take effect; otherwise the picker starts at 1 January
 * eighteen years ago, or at today.
 */
package com.obtavan.bloodfriends.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtavan.bloodfriends.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Date currDate;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The initial date given here is replaced by updateDate in both branches below.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT, this, new Date().getYear() - 20, Calendar.JANUARY, 1);

        DatePicker dp = datePickerDialog.getDatePicker();

        Date minDate = new Date();
        // Date years count from 1900. If the current year is Y (getYear() returns Y - 1900),
        // subtracting 70 and setting January 1 gives a minimum of 1 January of Y - 70, at the
        // current time of day.
        minDate.setYear(minDate.getYear() - 70);
        minDate.setMonth(Calendar.JANUARY);
        minDate.setDate(1);
        dp.setMinDate(minDate.getTime());

        Date maxDate = new Date();
        // Same day and month as today, eighteen years back. Only the "datePicker" tag uses it as
        // the maximum.
        maxDate.setYear(maxDate.getYear() - 18);

        if ("datePicker".equals(getTag())) {

            dp.setMaxDate(maxDate.getTime());

            if (currDate == null) {
                // Adding 1900 turns the 1900-based year into the calendar year updateDate expects.
                // With year Y this selects 1 January of Y - 18, which is never later than the
                // maximum set above.
                dp.updateDate(new Date().getYear() - 18 + 1900, Calendar.JANUARY, 1);
            } else {
                // The preset Date's month is already 0-based, as updateDate expects; only its year
                // needs the 1900 offset.
                dp.updateDate(currDate.getYear() + 1900, currDate.getMonth(), currDate.getDate());
            }

        } else {
            Date today = new Date();
            // Other tags allow any date up to now, still no earlier than the seventy-year minimum.
            dp.setMaxDate(today.getTime());

            if (this.currDate == null) {
                dp.updateDate(today.getYear() + 1900, today.getMonth(), today.getDate());
            } else {
                dp.updateDate(this.currDate.getYear() + 1900, this.currDate.getMonth(), this.currDate.getDate());
            }
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        AutoCompleteTextView textView;
        // The tag picks the target field: "datePicker" writes R.id.dob, "datePicker2" writes
        // R.id.ldonationdate and "datePickerCovid" writes R.id.covidNegativeDate. Any other tag
        // returns without writing anything.
        if ("datePicker".equals(getTag())) {
            textView = getActivity().findViewById(R.id.dob);
        } else if ("datePicker2".equals(getTag())) {
            textView = getActivity().findViewById(R.id.ldonationdate);
        } else if ("datePickerCovid".equals(getTag())) {
            textView = getActivity().findViewById(R.id.covidNegativeDate);
        } else return;
        // month is 0-based, so one is added. Day 9, month 4, year Y becomes "9/5/Y", with no zero
        // padding.
        textView.setText(dayOfMonth + "/" + (month + 1) + "/" + year);
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog reads the value only
     * while building the picker.
     */
    public void setCurrentDate(Date d) {
        currDate = d;
    }
}
